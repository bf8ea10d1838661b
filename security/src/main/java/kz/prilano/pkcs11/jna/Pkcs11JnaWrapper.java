/*
 * Static facade over a PKCS#11 native library loaded through JNA, turning Java longs, arrays and
 * char PINs into the native types each C_ function takes. One of the initialize overloads must run
 * first: it loads the library into the shared instance field, records the token label and init
 * arguments, and calls C_Initialize, and every other method dereferences that instance. Most
 * wrappers pass the native return code to checkResult, which throws Pkcs11Exception on any
 * non-zero value. Signing, verifying, digesting, encrypting and decrypting follow the library's
 * session order of an Init call, then either one single-part call or Update calls ended by Final.
 */
package kz.prilano.pkcs11.jna;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Platform;
import com.sun.jna.ptr.NativeLongByReference;

import java.util.HashMap;
import java.util.Map;

import kz.prilano.core.UtilCM;

public class Pkcs11JnaWrapper {
    /**
     * Block size used to size encryption output buffers and the single buffer handed to
     * C_EncryptFinal and C_DecryptFinal.
     */
    private final static int AES_BLOCK_LENGTH_BYTES = 16;
    private final static boolean DEFAULT_USE_NULL_TERMINATE = true;

    /**
     * Set by the four-argument initialize only after C_Initialize succeeds; package-private, so
     * other classes in this package can read it.
     */
    static boolean useNullTerminate;
    /**
     * Null until initialize runs; every wrapper method calls through it, so calling any of them
     * earlier throws NullPointerException.
     */
    private static Pkcs11 instance;
    private static String tokenLabel;
    /**
     * Kept so that reset can call C_Initialize again with the same arguments given to the last
     * completed initialize.
     */
    private static CK_C_INITIALIZE_ARGS initArgs;

    public static String getTokenLabel() {
        return Pkcs11JnaWrapper.tokenLabel;
    }

    /**
     * Loads the library as the Pkcs11 interface, passing JNA an "open-flags" option of 0 on
     * Windows and 1 on other platforms.
     */
    static Pkcs11 getInstance(String libName) {
        Map options = new HashMap();
        int flag = (Platform.isWindows()) ? 0 : 1;
        options.put("open-flags", flag);
        return (Pkcs11) Native.load(libName, Pkcs11.class, options);
    }

    /**
     * Uses null init args and the default of true for null termination.
     */
    public static void initialize(String libraryName, String tokenLabel)
            throws Pkcs11Exception {
        initialize(libraryName, tokenLabel, null);
    }

    /**
     * Passes null init args to the four-argument overload.
     */
    public static void initialize(String libraryName, String tokenLabel, boolean useNullTerminate)
            throws Pkcs11Exception {
        initialize(libraryName, tokenLabel, null, useNullTerminate);
    }

    public static void initialize(String libraryName, String tokenLabel, CK_C_INITIALIZE_ARGS initArgs) {
        initialize(libraryName, tokenLabel, initArgs, DEFAULT_USE_NULL_TERMINATE);
    }

    /**
     * Needs a prior initialize, since both steps go through instance. Any exception from
     * C_Finalize is swallowed and its return code is not checked, so only the new C_Initialize can
     * make reset fail.
     */
    public static void reset() {
        // finalize first so that C_Initialize does not fail as already initialized
        try {
            instance.C_Finalize(null);
        } catch (Exception ignored) {

        }

        checkResult(instance.C_Initialize(initArgs));
    }

    /**
     * Both strings are checked before anything is loaded, so a null or empty argument throws
     * IllegalArgumentException and leaves all static state as it was.
     */
    public static void initialize(String libraryName, String tokenLabel, CK_C_INITIALIZE_ARGS initArgs,
                                   boolean useNullTerminate) throws Pkcs11Exception {
        if ((libraryName == null) || (libraryName.length() == 0)) {
            throw new IllegalArgumentException("Incorrect library name:" + libraryName);
        }

        if ((tokenLabel == null) || (tokenLabel.length() == 0)) {
            throw new IllegalArgumentException("Incorrect token label:" + tokenLabel);
        }

        // The library and label are replaced before C_Initialize runs; if that call throws,
        // useNullTerminate and initArgs keep their previous values while instance and tokenLabel
        // are already new.
        instance = getInstance(libraryName);

        Pkcs11JnaWrapper.tokenLabel = tokenLabel;

        checkResult(instance.C_Initialize(initArgs));

        Pkcs11JnaWrapper.useNullTerminate = useNullTerminate;
        Pkcs11JnaWrapper.initArgs = initArgs;
    }

    /**
     * Two-call pattern: the first call passes a null list to learn the count, and the second call
     * fills an array of exactly that size (none when there is no slot). If the slot count grows
     * between the calls, the second call fails and throws.
     */
    public static long[] C_GetSlotList(boolean tokenPresent) throws Pkcs11Exception {
        NativeLongByReference count = new NativeLongByReference();
        checkResult(instance.C_GetSlotList(tokenPresent ? (byte) 1 : (byte) 0, null, count));

        // A count of zero returns an empty array at once, because the second call would have no
        // array to fill.
        int countValue = count.getValue().intValue();
        if (countValue == 0) {
            return new long[0];
        }
        NativeLong[] list = new NativeLong[countValue];
        checkResult(instance.C_GetSlotList(tokenPresent ? (byte) 1 : (byte) 0, list, count));

        return getLongArray(list);
    }

    public static SlotInfo C_GetSlotInfo(long slotID) throws Pkcs11Exception {
        CK_SLOT_INFO.ByReference slotInfo = new CK_SLOT_INFO.ByReference();
        checkResult(instance.C_GetSlotInfo(new NativeLong(slotID), slotInfo));
        return new SlotInfo(slotInfo);
    }

    public static TokenInfo C_GetTokenInfo(long slotID) throws Pkcs11Exception {
        CK_TOKEN_INFO.ByReference tokenInfo = new CK_TOKEN_INFO.ByReference();
        checkResult(instance.C_GetTokenInfo(new NativeLong(slotID), tokenInfo));
        return new TokenInfo(tokenInfo);
    }

    /**
     * pApplication and Notify are ignored and null is passed for both; the returned long is the
     * session handle written by the library.
     */
    public static long C_OpenSession(long slotID, long flags, Object pApplication, Object Notify) throws Pkcs11Exception {
        NativeLongByReference session = new NativeLongByReference();
        checkResult(instance.C_OpenSession(new NativeLong(slotID), new NativeLong(flags), null, null, session));

        return session.getValue().longValue();
    }

    public static void C_CloseSession(long hSession) throws Pkcs11Exception {
        checkResult(instance.C_CloseSession(new NativeLong(hSession)));
    }

    /**
     * The return code of C_Finalize is not checked here.
     */
    public static void close() {
        instance.C_Finalize(null);
    }

    /**
     * The PIN goes out as bytes in the platform default charset, but the length passed is
     * pPin.length, the char count; the two match only when each char encodes to one byte.
     */
    public static void C_Login(long hSession, long userType, char[] pPin) throws Pkcs11Exception {
        byte[] pin = new String(pPin).getBytes();
        checkResult(instance.C_Login(new NativeLong(hSession), new NativeLong(userType), pin, new NativeLong(pPin.length)));
    }

    public static void C_InitPIN(long hSession, char[] pPin) throws Pkcs11Exception {
        byte[] pin = new String(pPin).getBytes();
        checkResult(instance.C_InitPIN(new NativeLong(hSession), pin, new NativeLong(pPin.length)));
    }

    public static void C_SetPIN(long hSession, char[] oldPin, char[] newPin) throws Pkcs11Exception {
        byte[] oldPinBytes = new String(oldPin).getBytes();
        byte[] newPinBytes = new String(newPin).getBytes();

        checkResult(instance.C_SetPIN(new NativeLong(hSession), oldPinBytes, new NativeLong(oldPin.length),
                newPinBytes, new NativeLong(newPin.length)));
    }

    /**
     * The label bytes are passed with no length argument, and the PIN length is again the char
     * count.
     */
    public static void C_InitToken(long slotID, char[] pin, char[] label) throws Pkcs11Exception {
        byte[] pinBytes = new String(pin).getBytes();
        byte[] labelBytes = new String(label).getBytes();

        checkResult(instance.C_InitToken(new NativeLong(slotID), pinBytes, new NativeLong(pin.length), labelBytes));
    }

    public static void C_Logout(long hSession) throws Pkcs11Exception {
        checkResult(instance.C_Logout(new NativeLong(hSession)));
    }

    /**
     * Only the first element reaches native code as a pointer, with the array length as the count,
     * so the elements must lie in one contiguous block as JNA Structure.toArray produces; an empty
     * array throws ArrayIndexOutOfBoundsException.
     */
    public static void C_FindObjectsInit(long hSession, CK_ATTRIBUTE[] pTemplate) throws Pkcs11Exception {
        checkResult(instance.C_FindObjectsInit(
                new NativeLong(hSession), pTemplate[0], new NativeLong(pTemplate.length)));
    }

    /**
     * Returns only the handles the library reports: with ulMaxObjectCount 10 and a reported count
     * of 3, the result is a long[3] taken from the front of the buffer.
     */
    public static long[] C_FindObjects(long hSession, int ulMaxObjectCount) throws Pkcs11Exception {
        NativeLong[] objects = new NativeLong[ulMaxObjectCount];
        NativeLongByReference count = new NativeLongByReference();
        checkResult(instance.C_FindObjects(new NativeLong(hSession), objects, new NativeLong(ulMaxObjectCount), count));
        return getLongArray(objects, count.getValue().intValue());
    }

    public static void C_FindObjectsFinal(long hSession) throws Pkcs11Exception {
        checkResult(instance.C_FindObjectsFinal(new NativeLong(hSession)));
    }

    /**
     * The first call runs before allocateMemory is invoked on each attribute and the second after
     * it, matching the PKCS#11 pattern where one call reports value lengths and a later call
     * copies the values into the same template.
     */
    public static void C_GetAttributeValue(long hSession, long hObject, CK_ATTRIBUTE[] pTemplate) throws Pkcs11Exception {
        checkResult(instance.C_GetAttributeValue(new NativeLong(hSession), new NativeLong(hObject),
                pTemplate[0], new NativeLong(pTemplate.length)));

        for (CK_ATTRIBUTE template: pTemplate) {
            template.allocateMemory();
        }

        checkResult(instance.C_GetAttributeValue(new NativeLong(hSession), new NativeLong(hObject),
                pTemplate[0], new NativeLong(pTemplate.length)));
    }

    /**
     * Returns a two-element array: index 0 is the public key handle and index 1 the private key
     * handle.
     */
    public static long[] C_GenerateKeyPair(long hSession, CK_MECHANISM pMechanism, CK_ATTRIBUTE[] pPublicKeyTemplate,
                                           CK_ATTRIBUTE[] pPrivateKeyTemplate) throws Pkcs11Exception {
        NativeLongByReference phPublicKey = new NativeLongByReference();
        NativeLongByReference phPrivateKey = new NativeLongByReference();

        checkResult(instance.C_GenerateKeyPair(
                new NativeLong(hSession),
                pMechanism,
                pPublicKeyTemplate[0],
                new NativeLong(pPublicKeyTemplate.length),
                pPrivateKeyTemplate[0],
                new NativeLong(pPrivateKeyTemplate.length),
                phPublicKey,
                phPrivateKey));

        return new long[]{phPublicKey.getValue().longValue(), phPrivateKey.getValue().longValue()};
    }

    public static long C_GenerateKey(long hSession, CK_MECHANISM pMechanism, CK_ATTRIBUTE[] pKeyTemplate)
            throws Pkcs11Exception {
        NativeLongByReference phKey = new NativeLongByReference();
        checkResult(instance.C_GenerateKey(
                new NativeLong(hSession),
                pMechanism,
                pKeyTemplate[0],
                new NativeLong(pKeyTemplate.length),
                phKey));

        return phKey.getValue().longValue();
    }

    /**
     * The buffer and the in/out length both start at keySize; the returned array is not trimmed to
     * the length the library writes back, so any bytes past that length stay zero.
     */
    public static byte[] C_WrapKey(long hSession, long mechanismId, long hWrappingKey, long hKeyToBeWrapped, int keySize) throws Pkcs11Exception {
        NativeLongByReference phKeySize = new NativeLongByReference();
        phKeySize.setValue(new NativeLong(keySize));
        byte[] wrappedKey = new byte[keySize];

        checkResult(instance.C_WrapKey(
                new NativeLong(hSession),
                new CK_MECHANISM(mechanismId),
                new NativeLong(hWrappingKey),
                new NativeLong(hKeyToBeWrapped),
                wrappedKey,
                phKeySize));

        return wrappedKey;
    }

    /**
     * Only a mechanism id is accepted, so the CK_MECHANISM is built from that id alone; the
     * template follows the same first-element-plus-count convention as the other template calls.
     */
    public static long C_UnwrapKey(long hSession, long mechanismId, long hUnwrappingKey, byte[] wrappedKey, CK_ATTRIBUTE[] pKeyTemplate) throws Pkcs11Exception {
        NativeLongByReference phKey = new NativeLongByReference();

        checkResult(instance.C_UnwrapKey(
                new NativeLong(hSession),
                new CK_MECHANISM(mechanismId),
                new NativeLong(hUnwrappingKey),
                wrappedKey,
                new NativeLong(wrappedKey.length),
                pKeyTemplate[0],
                new NativeLong(pKeyTemplate.length),
                phKey));

        return phKey.getValue().longValue();
    }

    public static long C_CreateObject(long hSession, CK_ATTRIBUTE[] pTemplate) throws Pkcs11Exception {
        NativeLongByReference phObject = new NativeLongByReference();

        checkResult(instance.C_CreateObject(
                new NativeLong(hSession),
                pTemplate[0],
                new NativeLong(pTemplate.length),
                phObject));

        return phObject.getValue().longValue();
    }

    public static void C_DestroyObject(long hSession, long hObject) throws Pkcs11Exception {
        checkResult(instance.C_DestroyObject(
                new NativeLong(hSession),
                new NativeLong(hObject)));
    }

    public static void C_SignInit(long hSession, long mechanismId, long hKey) throws Pkcs11Exception {
        checkResult(instance.C_SignInit(new NativeLong(hSession), new CK_MECHANISM(mechanismId), new NativeLong(hKey)));
    }

    /**
     * publicKeyLength sizes the buffer and the in/out length; if the library reports any other
     * length, a plain Exception is thrown instead of returning a shorter or padded array.
     */
    public static byte[] C_Sign(long hSession, byte[] dataPart, int publicKeyLength) throws Exception {
        NativeLongByReference signLen = new NativeLongByReference();
        signLen.setValue(new NativeLong(publicKeyLength));
        byte[] res = new byte[publicKeyLength];

        checkResult(instance.C_Sign(new NativeLong(hSession), dataPart, new NativeLong(dataPart.length), res, signLen));
        if (publicKeyLength != signLen.getValue().intValue()) {
            throw new Exception("wrong signature length");
        }

        return res;
    }

    public static void C_SignUpdate(long hSession, byte[] dataPart) throws Pkcs11Exception {
        checkResult(instance.C_SignUpdate(
                new NativeLong(hSession),
                dataPart,
                new NativeLong(dataPart.length)));
    }

    /**
     * Same length check as C_Sign, made after all parts have been passed through C_SignUpdate.
     */
    public static byte[] C_SignFinal(long hSession, int publicKeyLength) throws Exception {
        NativeLongByReference signLen = new NativeLongByReference();
        signLen.setValue(new NativeLong(publicKeyLength));
        byte[] res = new byte[publicKeyLength];

        checkResult(instance.C_SignFinal(
                new NativeLong(hSession),
                res,
                signLen));

        if (publicKeyLength != signLen.getValue().intValue()) {
            throw new Exception("wrong signature length");
        }

        return res;
    }


    public static void C_VerifyInit(long hSession, long mechanismId, long hKey) throws Pkcs11Exception {
        checkResult(instance.C_VerifyInit(
                new NativeLong(hSession),
                new CK_MECHANISM(mechanismId),
                new NativeLong(hKey)));
    }

    /**
     * There are three outcomes: 0 returns true, the invalid-signature code returns false, and any
     * other code throws through checkResult.
     */
    public static boolean C_Verify(long hSession, byte[] dataPart, byte[] signature) throws Pkcs11Exception {
        NativeLong res = instance.C_Verify(
                new NativeLong(hSession),
                dataPart,
                new NativeLong(dataPart.length),
                signature,
                new NativeLong(signature.length));

        // 192 (0xC0) is CKR_SIGNATURE_INVALID
        if (res.longValue() == 192L) {
            return false;
        } else {
            checkResult(res);
            return true;
        }
    }

    public static void C_VerifyUpdate(long hSession, byte[] dataPart) throws Pkcs11Exception {
        checkResult(instance.C_VerifyUpdate(
                new NativeLong(hSession),
                dataPart,
                new NativeLong(dataPart.length)));
    }

    /**
     * Same three outcomes as C_Verify, for a signature over data fed through C_VerifyUpdate.
     */
    public static boolean C_VerifyFinal(long hSession, byte[] signature) throws Pkcs11Exception {
        NativeLong res = instance.C_VerifyFinal(
                new NativeLong(hSession),
                signature,
                new NativeLong(signature.length));

        // 192 (0xC0) is CKR_SIGNATURE_INVALID
        if (res.longValue() == 192L) {
            return false;
        } else {
            checkResult(res);
            return true;
        }
    }

    public static void C_DigestInit(long hSession, long mechanismId) throws Pkcs11Exception {
        checkResult(instance.C_DigestInit(new NativeLong(hSession), new CK_MECHANISM(mechanismId)));
    }

    public static void C_DigestUpdate(long hSession, byte[] dataPart) throws Pkcs11Exception {
        checkResult(instance.C_DigestUpdate(new NativeLong(hSession), dataPart, new NativeLong(dataPart.length)));
    }

    /**
     * The digest array keeps digestLength bytes even when the library writes back a smaller
     * length.
     */
    public static byte[] C_DigestFinal(long hSession, int digestLength) throws Exception {
        NativeLongByReference len = new NativeLongByReference();
        len.setValue(new NativeLong(digestLength));
        byte[] digest = new byte[digestLength];

        checkResult(instance.C_DigestFinal(new NativeLong(hSession), digest, len));

        return digest;
    }

    public static void C_EncryptInit(long hSession, long mechanismId, long hKey) throws Pkcs11Exception {
        checkResult(instance.C_EncryptInit(new NativeLong(hSession), new CK_MECHANISM(mechanismId), new NativeLong(hKey)));
    }

    public static void C_EncryptInit(long hSession, CK_MECHANISM mechanism, long hKey) throws Pkcs11Exception {
        checkResult(instance.C_EncryptInit(new NativeLong(hSession), mechanism, new NativeLong(hKey)));
    }

    /**
     * The buffer is the input length rounded up to whole blocks without extra padding, so 20 input
     * bytes give 32 and 32 give 32; the result is trimmed to the length the library reports.
     */
    public static byte[] C_EncryptUpdate(long hSession, byte[] dataPart) throws Pkcs11Exception {
        NativeLongByReference len = new NativeLongByReference();

        byte[] res = getEncryptResultArray(dataPart.length, false);
        len.setValue(new NativeLong(res.length));

        checkResult(instance.C_EncryptUpdate(
                new NativeLong(hSession),
                dataPart,
                new NativeLong(dataPart.length),
                res,
                len));

        return trimResultArray(res, len.getValue().intValue());
    }

    /**
     * A null result, or one whose length is already equal to or below newSize, comes back
     * unchanged; only a longer array is cut down, for example a 32-byte buffer with a reported
     * length of 16 becomes the first 16 bytes.
     */
    private static byte[] trimResultArray(byte[] result, int newSize) {
        if (result == null ||
                (result.length == newSize) ||
                (result.length < newSize)) {
            return result;
        }

        return UtilCM.copyByte(result, 0, newSize);
    }

    /**
     * One block is the space offered for the last output; with a reported length of 0 the result
     * is an empty array.
     */
    public static byte[] C_EncryptFinal(long hSession) throws Pkcs11Exception {
        NativeLongByReference len = new NativeLongByReference();
        byte[] res = new byte[AES_BLOCK_LENGTH_BYTES];
        len.setValue(new NativeLong(res.length));
        checkResult(instance.C_EncryptFinal(new NativeLong(hSession), res, len));

        return trimResultArray(res, len.getValue().intValue());
    }

    /**
     * With padding the size is always at least one block larger than the whole blocks of input: 20
     * gives 32, 32 gives 48 and 0 gives 16. Without padding the input is only rounded up: 20 gives
     * 32, 32 stays 32 and 0 gives 0.
     */
    private static byte[] getEncryptResultArray(int inputArrayLength, boolean withPadding) {
        int add;
        int length;

        if (withPadding) {
            length = (inputArrayLength / AES_BLOCK_LENGTH_BYTES + 1) * AES_BLOCK_LENGTH_BYTES;
        } else {
            add = inputArrayLength % AES_BLOCK_LENGTH_BYTES;
            length = inputArrayLength  - add;
            length = length + ((add > 0) ? AES_BLOCK_LENGTH_BYTES : 0);
        }

        return new byte[length];
    }

    /**
     * withPadding only changes how large the output buffer is made; the padding itself depends on
     * the mechanism chosen in C_EncryptInit.
     */
    public static byte[] C_Encrypt(long hSession, byte[] data, boolean withPadding) throws Pkcs11Exception {
        NativeLongByReference len = new NativeLongByReference();
        byte[] res = getEncryptResultArray(data.length, withPadding);
        len.setValue(new NativeLong(res.length));

        checkResult(instance.C_Encrypt(new NativeLong(hSession), data, new NativeLong(data.length), res, len));

        return trimResultArray(res, len.getValue().intValue());
    }

    public static void C_DecryptInit(long hSession, long mechanismId, long hKey) throws Pkcs11Exception {
        checkResult(instance.C_DecryptInit(new NativeLong(hSession), new CK_MECHANISM(mechanismId), new NativeLong(hKey)));
    }

    public static void C_DecryptInit(long hSession, CK_MECHANISM mechanism, long hKey) throws Pkcs11Exception {
        checkResult(instance.C_DecryptInit(new NativeLong(hSession), mechanism, new NativeLong(hKey)));
    }

    /**
     * Output space equals the input length, and the result is trimmed to the length the library
     * reports.
     */
    public static byte[] C_DecryptUpdate(long hSession, byte[] dataPart) throws Pkcs11Exception {
        NativeLongByReference len = new NativeLongByReference();
        byte[] res = new byte[dataPart.length];
        len.setValue(new NativeLong(res.length));

        checkResult(instance.C_DecryptUpdate(new NativeLong(hSession), dataPart, new NativeLong(dataPart.length), res, len));

        return trimResultArray(res, len.getValue().intValue());
    }

    /**
     * Offers one block for the remaining plaintext, trimmed to the reported length.
     */
    public static byte[] C_DecryptFinal(long hSession) throws Pkcs11Exception {
        NativeLongByReference len = new NativeLongByReference();
        byte[] res = new byte[AES_BLOCK_LENGTH_BYTES];
        len.setValue(new NativeLong(res.length));
        checkResult(instance.C_DecryptFinal(new NativeLong(hSession), res, len));

        return trimResultArray(res, len.getValue().intValue());
    }

    /**
     * The output buffer matches the ciphertext length, which is at least as large as the plaintext
     * for block modes, and is then trimmed.
     */
    public static byte[] C_Decrypt(long hSession, byte[] data) throws Pkcs11Exception {
        NativeLongByReference len = new NativeLongByReference();
        byte[] res = new byte[data.length];
        len.setValue(new NativeLong(res.length));
        checkResult(instance.C_Decrypt(new NativeLong(hSession), data, new NativeLong(data.length), res, len));

        return trimResultArray(res, len.getValue().intValue());
    }

    /**
     * The library fills all length bytes of the new array.
     */
    public static byte[] C_GenerateRandom(long hSession, int length) throws Pkcs11Exception {
        byte[] res = new byte[length];
        checkResult(instance.C_GenerateRandom(new NativeLong(hSession), res, new NativeLong(length)));

        return res;
    }

    public static void C_SetAttributeValue(long hSession, long hKey, CK_ATTRIBUTE[] pKeyTemplate) throws Pkcs11Exception {
        checkResult(instance.C_SetAttributeValue(
                new NativeLong(hSession),
                new NativeLong(hKey),
                pKeyTemplate[0],
                new NativeLong(pKeyTemplate.length)));
    }

    /**
     * Any non-zero return becomes a Pkcs11Exception carrying that code.
     */
    private static void checkResult(NativeLong res) throws Pkcs11Exception {
        // 0 is CKR_OK
        if (res.longValue() != 0L) {
            throw new Pkcs11Exception(res.longValue());
        }
    }

    /**
     * Converts every element, so all entries must be non-null.
     */
    private static long[] getLongArray(Number[] array) {
        long[] longArray = new long[array.length];

        for (int i = 0; i < array.length; i++) {
            longArray[i] = array[i].longValue();
        }

        return longArray;
    }

    /**
     * Converts only the first count entries; count must not exceed array.length, or indexing
     * throws.
     */
    private static long[] getLongArray(Number[] array, int count) {
        long[] longArray = new long[count];

        for (int i = 0; i < count; i++) {
            longArray[i] = array[i].longValue();
        }

        return longArray;
    }
}
