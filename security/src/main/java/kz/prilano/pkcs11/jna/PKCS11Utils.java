package kz.prilano.pkcs11.jna;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Token-level helpers over Pkcs11JnaWrapper for the PKCS#11 classes of the provider: opening a
 * logged-in session on the token named by Pkcs11JnaWrapper.initialize, finding objects by label or
 * value, RSA public key values and signing. All handles are raw CK_ULONG values; 0 is
 * CK_INVALID_HANDLE. Failures of the library come out as the unchecked Pkcs11Exception.
 */
public class PKCS11Utils {

    /**
     * CKA_PUBLIC_EXPONENT of the RSA keys generated and created here: 65537, big-endian. A public
     * key is handed around as its modulus only, so this exponent is assumed when such a value is
     * turned back into a token object.
     */
    public static final byte[] publicExponent = new byte[]{0x01, 0x00, 0x01};

    /**
     * How many handles one C_FindObjects call asks for.
     */
    private static final int FIND_BATCH = 64;

    private PKCS11Utils() {
    }

    /**
     * Opens a read/write session (flags 6 = CKF_SERIAL_SESSION | CKF_RW_SESSION) on the slot whose
     * token label equals the one given to Pkcs11JnaWrapper.initialize, and logs in as CKU_USER
     * with the PIN. A null PIN leaves the session public (enough for digests and public keys).
     * Login state is shared by all sessions of the application, so CKR_USER_ALREADY_LOGGED_IN
     * counts as success.
     *
     * @return the session handle; close it with closeSession
     */
    public static long connect(char[] pin) {
        long slotId = findSlot(Pkcs11JnaWrapper.getTokenLabel());
        long session = Pkcs11JnaWrapper.C_OpenSession(slotId, 6L, null, null);

        if (pin != null) {
            try {
                Pkcs11JnaWrapper.C_Login(session, 1L, pin); // CKU_USER
            } catch (Pkcs11Exception e) {
                // 0x100 is CKR_USER_ALREADY_LOGGED_IN
                if (e.getCode() != 0x100L) {
                    try {
                        Pkcs11JnaWrapper.C_CloseSession(session);
                    } catch (Exception ignored) {
                    }
                    throw e;
                }
            }
        }

        return session;
    }

    /**
     * Closing a session does not log out the other sessions of the application. 0 (no session)
     * is skipped, so finalizers can call this after an explicit close.
     */
    public static void closeSession(long session) {
        if (session != 0) {
            Pkcs11JnaWrapper.C_CloseSession(session);
        }
    }

    /**
     * Only slots with a token present are searched.
     */
    private static long findSlot(String tokenLabel) {
        long[] slots = Pkcs11JnaWrapper.C_GetSlotList(true);
        for (long slot : slots) {
            if (tokenLabel.equals(Pkcs11JnaWrapper.C_GetTokenInfo(slot).getLabel())) {
                return slot;
            }
        }

        // 0xE0 is CKR_TOKEN_NOT_PRESENT
        throw new Pkcs11Exception(0xE0L, "no token labelled " + tokenLabel);
    }

    /**
     * @param cko object class, e.g. 3 = CKO_PRIVATE_KEY
     * @return true when an object of that class with that CKA_LABEL is visible in the session
     */
    public static boolean isEntryExists(long session, String label, long cko) {
        return findObjects(session, cko, label).length > 0;
    }

    /**
     * @return the CKA_MODULUS of an RSA key (public or private), which is what this package calls
     * the public key value; its length is the signature length
     */
    public static byte[] getPublicKeyValue(long session, long hKey) {
        return getAttributeValue(session, hKey, 288L); // CKA_MODULUS
    }

    /**
     * @param publicKeyValue the modulus, as getPublicKeyValue returns it
     * @return the handle of a public key object with that modulus, or 0 if there is none
     */
    public static long getPublicKey(long session, byte[] publicKeyValue) {
        CK_ATTRIBUTE[] template = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE.ByReference().toArray(2);
        template[0].setAttr(0L, 2L); // CKA_CLASS = CKO_PUBLIC_KEY
        template[1].setAttr(288L, publicKeyValue); // CKA_MODULUS

        return firstOrZero(findObjects(session, template));
    }

    /**
     * @return the handle of a public key object with that CKA_LABEL, or 0 if there is none
     */
    public static long getPublicKey(long session, String keyLabel) {
        return firstOrZero(findObjects(session, 2L, keyLabel)); // CKO_PUBLIC_KEY
    }

    /**
     * @return the handle of a private key object with that CKA_LABEL, or 0 if there is none
     */
    public static long getPrivateKeyId(long session, String keyLabel) {
        return firstOrZero(findObjects(session, 3L, keyLabel)); // CKO_PRIVATE_KEY
    }

    /**
     * Creates a session (not token) RSA public key object from a modulus, with the exponent
     * publicExponent, able to encrypt, wrap and verify. It disappears with the session; destroy it
     * earlier with C_DestroyObject.
     *
     * @return the new object's handle
     */
    public static long createPublicKey(long session, byte[] publicKeyValue) {
        CK_ATTRIBUTE[] template = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE.ByReference().toArray(8);
        template[0].setAttr(0L, 2L); // CKA_CLASS = CKO_PUBLIC_KEY
        template[1].setAttr(256L, 0L); // CKA_KEY_TYPE = CKK_RSA
        template[2].setAttr(1L, false); // CKA_TOKEN
        template[3].setAttr(260L, true); // CKA_ENCRYPT
        template[4].setAttr(262L, true); // CKA_WRAP
        template[5].setAttr(266L, true); // CKA_VERIFY
        template[6].setAttr(288L, publicKeyValue); // CKA_MODULUS
        template[7].setAttr(290L, publicExponent); // CKA_PUBLIC_EXPONENT

        return Pkcs11JnaWrapper.C_CreateObject(session, template);
    }

    /**
     * One-part signature: C_SignInit with the mechanism, then C_Sign. For hash-and-sign mechanisms
     * (e.g. 0x40 CKM_SHA256_RSA_PKCS) data is the message itself.
     *
     * @param sigLen the exact signature length (the modulus length for RSA)
     */
    public static byte[] sign(long session, long hKey, byte[] data, long mech, int sigLen) throws Exception {
        Pkcs11JnaWrapper.C_SignInit(session, mech, hKey);
        return Pkcs11JnaWrapper.C_Sign(session, data, sigLen);
    }

    /**
     * @param cko object class, e.g. 3 = CKO_PRIVATE_KEY, 1 = CKO_CERTIFICATE
     * @return the CKA_LABEL of every object of that class visible in the session, in the order the
     * library finds them; objects without a label give ""
     */
    public static List<String> getLabels(long session, long cko) {
        CK_ATTRIBUTE[] template = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE.ByReference().toArray(1);
        template[0].setAttr(0L, cko); // CKA_CLASS

        long[] objects = findObjects(session, template);
        List<String> labels = new ArrayList<String>(objects.length);
        for (long object : objects) {
            labels.add(getLabel(session, object));
        }

        return labels;
    }

    /**
     * The label is read as stored: trailing NULs (one is written when Pkcs11JnaWrapper uses null
     * termination) are dropped, and the bytes are decoded with the platform default charset, as
     * CK_ATTRIBUTE encodes them.
     */
    public static String getLabel(long session, long hObject) {
        byte[] label = getAttributeValue(session, hObject, 3L); // CKA_LABEL
        int len = label.length;
        while (len > 0 && label[len - 1] == 0) {
            len--;
        }

        return new String(label, 0, len, Charset.defaultCharset());
    }

    /**
     * @param cko object class
     * @return the handles of all objects of that class with that CKA_LABEL
     */
    public static long[] findObjects(long session, long cko, String label) {
        CK_ATTRIBUTE[] template = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE.ByReference().toArray(2);
        template[0].setAttr(0L, cko); // CKA_CLASS
        template[1].setAttr(3L, label); // CKA_LABEL

        return findObjects(session, template);
    }

    /**
     * Runs a whole search: C_FindObjectsInit, C_FindObjects until it returns nothing, and always
     * C_FindObjectsFinal, so the session is free for the next search.
     */
    public static long[] findObjects(long session, CK_ATTRIBUTE[] template) {
        List<Long> found = new ArrayList<Long>();

        Pkcs11JnaWrapper.C_FindObjectsInit(session, template);
        try {
            long[] batch;
            do {
                batch = Pkcs11JnaWrapper.C_FindObjects(session, FIND_BATCH);
                for (long handle : batch) {
                    found.add(Long.valueOf(handle));
                }
            } while (batch.length == FIND_BATCH);
        } finally {
            Pkcs11JnaWrapper.C_FindObjectsFinal(session);
        }

        long[] result = new long[found.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = found.get(i).longValue();
        }

        return result;
    }

    /**
     * Reads one attribute as bytes (two-pass: length, then value).
     *
     * @param type attribute type, e.g. 0x11 = CKA_VALUE
     */
    public static byte[] getAttributeValue(long session, long hObject, long type) {
        CK_ATTRIBUTE[] template = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE.ByReference().toArray(1);
        template[0].setAttr(type);
        Pkcs11JnaWrapper.C_GetAttributeValue(session, hObject, template);

        if (template[0].ulValueLen.intValue() == 0) {
            return new byte[0];
        }

        return template[0].getByteArray();
    }

    private static long firstOrZero(long[] handles) {
        return (handles.length > 0) ? handles[0] : 0L;
    }
}
