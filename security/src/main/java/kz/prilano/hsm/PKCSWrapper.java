/*
 * Wraps a native PKCS library reached through JNI. initialize must run first: it loads the JNI
 * library and then has native code load the PKCS library, after which the instance methods open a
 * provider context, export its public key, read or write a security token, sign a hash, and close
 * the context. Each public method turns strings into null-terminated ASCII bytes and turns the
 * provider handle into a byte array of pointer width, in LibraryWrapper.SUN_CPU_ENDIAN order. It
 * then calls the matching native method and throws PKCSWrapperException on any nonzero status.
 * Output buffers are fixed-size, with their capacity passed in and the written length read back,
 * and results return in raw Maps keyed by name.
 */
package kz.prilano.hsm;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import kz.prilano.core.UtilCM;
import kz.prilano.tumarcsp.DataConverter;
import kz.prilano.tumarcsp.LibraryWrapper;

public class PKCSWrapper {

    /**
     * Any property value other than "32" is treated as a 64-bit JVM.
     */
    private static final int SUN_ARCH_DATA_MODEL = System.getProperty("sun.arch.data.model").equals("32") ? 32 : 64;
    /**
     * Static load flags shared by all instances; only the synchronized initialize and deinitialize
     * change them.
     */
    private static boolean jniLibraryLoaded = false;
    private static boolean pkcsLibraryLoaded = false;

    /**
     * Gives 4 bytes on a 32-bit JVM and 8 on a 64-bit one, and picks int or long conversion for
     * every handle below.
     */
    private static final int HANDLE_SIZE = SUN_ARCH_DATA_MODEL / 8;

    private static native int pkcsOpenContext(byte[] phProv, byte[] pPin, int slotNumber, int keyAlg,
                                              int keySize, byte[] pContainer, int pinLength, byte[] pInfo, int pInfoLength);

    private static native int pkcsOpenContextEx(byte[] phProv, int ulSlotNumber, int keyAlg,
                                              int keySize, byte[] pPin, int pinLength, byte[] pContainer, int dwFlags);

    /**
     * Opens a context and returns a map whose "phProv" entry is an Integer on 32-bit or a Long on
     * 64-bit; pass that same Number to the other methods. The pin length passed is one less than
     * the converted array, so the trailing terminator byte is not counted.
     */
    public Map pkcsOpenContextEx(int ulSlotNumber, int keyAlg, int keySize,
                                byte[] pPin, String pContainer, int dwFlags) {
        byte[] pContainerBytes = null;
        byte[] pPinBytes = null;
        try {
            // The checked encoding exception is rethrown as an unchecked RuntimeException with
            // only a message.
            pContainerBytes = DataConverter.getNullTerminatedArray(pContainer.getBytes("ASCII"));
            pPinBytes = DataConverter.getNullTerminatedArray(pPin);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Cannot convert input parameters from String to byte[]");
        }
        // Empty handle-sized buffer that the native call fills with the new provider handle.
        byte[] phProvBytes = new byte[HANDLE_SIZE];
        int result = pkcsOpenContextEx(phProvBytes, ulSlotNumber, keyAlg, keySize, pPinBytes, pPinBytes.length - 1,
                pContainerBytes, dwFlags);
        if (result != 0) {
            throw new PKCSWrapperException("pkcsOpenContextEx error", result);
        }

        // Decodes the handle with the same width and byte order used to encode it in the other
        // methods.
        Number phProv = null;
        if (HANDLE_SIZE == 4) {
            phProv = UtilCM.byteToInt(phProvBytes, 0, LibraryWrapper.SUN_CPU_ENDIAN);
        } else {
            phProv = UtilCM.byteToLong(phProvBytes, 0, LibraryWrapper.SUN_CPU_ENDIAN);
        }

        Map resultMap = new HashMap();
        resultMap.put("phProv", phProv);

        return resultMap;
    }

    private static native int pkcsCloseContext(byte[] phProv);

    /**
     * Encodes the handle back to bytes (intValue on 32-bit, longValue on 64-bit). It returns null
     * on success, and failure is reported only by the exception.
     */
    public  Map pkcsCloseContext(Number phProv) {
        byte[] phProvBytes = null;

        if (HANDLE_SIZE == 4) {
            phProvBytes = UtilCM.intToByte(phProv.intValue(), LibraryWrapper.SUN_CPU_ENDIAN);
        } else {
            phProvBytes = UtilCM.longToByte(phProv.longValue(), LibraryWrapper.SUN_CPU_ENDIAN);
        }

        int result = pkcsCloseContext(phProvBytes);
        if (result != 0) {
            throw new PKCSWrapperException("pkcsCloseContext error", result);
        }

        return null;
    }

    private static native int pkcsCloseContextEx(byte[] phProv, int dwFlags);

    /**
     * Same handle encoding as pkcsCloseContext, with dwFlags passed through unchanged; returns
     * null on success.
     */
    public  Map pkcsCloseContextEx(Number phProv, int dwFlags) {
        byte[] phProvBytes = null;

        if (HANDLE_SIZE == 4) {
            phProvBytes = UtilCM.intToByte(phProv.intValue(), LibraryWrapper.SUN_CPU_ENDIAN);
        } else {
            phProvBytes = UtilCM.longToByte(phProv.longValue(), LibraryWrapper.SUN_CPU_ENDIAN);
        }

        int result = pkcsCloseContextEx(phProvBytes, dwFlags);
        if (result != 0) {
            throw new PKCSWrapperException("pkcsCloseContextEx error", result);
        }

        return null;
    }

    private static native int pkcsExportPublicKey(byte[] phProv, byte[]  keyBlob, byte[] blobSize);

    /**
     * Exports the public key into a 256-byte buffer. The returned "keyBlob" holds only as many
     * bytes as the native side reports writing.
     */
    public  Map pkcsExportPublicKey(Number phProv) {
        byte[] phProvBytes = null;

        if (HANDLE_SIZE == 4) {
            phProvBytes = UtilCM.intToByte(phProv.intValue(), LibraryWrapper.SUN_CPU_ENDIAN);
        } else {
            phProvBytes = UtilCM.longToByte(phProv.longValue(), LibraryWrapper.SUN_CPU_ENDIAN);
        }

        byte[] keyBlob = new byte[256];
        // The capacity is encoded as a long whatever HANDLE_SIZE is, so the native side reads and
        // rewrites it as an in/out size.
        Long blobSizeLong = 256L;
        byte[] blobSize = UtilCM.longToByte(blobSizeLong, LibraryWrapper.SUN_CPU_ENDIAN);
        int result = pkcsExportPublicKey(phProvBytes, keyBlob, blobSize);
        if (result != 0) {
            throw new PKCSWrapperException("pkcsExportPublicKey error", result);
        }

        Map resultMap = new HashMap();
        // Reads back the length the native call stored. For example, a reported 64 makes copyByte
        // keep the first 64 of the 256 bytes.
        blobSizeLong = UtilCM.byteToLong(blobSize, 0, LibraryWrapper.SUN_CPU_ENDIAN);
        keyBlob = UtilCM.copyByte(keyBlob, 0, blobSizeLong.intValue());

        resultMap.put("keyBlob", keyBlob);

        return resultMap;
    }

    private static native int pkcsGetSecurityToken(byte[] phProv, byte[] pContainer, byte[] pPassword, int ulFlags,
                                                  byte[] tokenBlob, byte[] blobSize);

    /**
     * Reads a security token for the container and password into a 1024-byte buffer. It returns it
     * under "tokenBlob", trimmed to the length written back through blobSize.
     */
    public  Map pkcsGetSecurityToken(Number phProv, String pContainer, String pPassword, int ulFlags) {
        byte[] pContainerBytes = null;
        byte[] pPasswordBytes = null;
        try {
            pContainerBytes = DataConverter.getNullTerminatedArray(pContainer.getBytes("ASCII"));
            pPasswordBytes = DataConverter.getNullTerminatedArray(pPassword.getBytes("ASCII"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Cannot convert input parameters from String to byte[]");
        }

        byte[] phProvBytes = null;

        if (HANDLE_SIZE == 4) {
            phProvBytes = UtilCM.intToByte(phProv.intValue(), LibraryWrapper.SUN_CPU_ENDIAN);
        } else {
            phProvBytes = UtilCM.longToByte(phProv.longValue(), LibraryWrapper.SUN_CPU_ENDIAN);
        }

        // Fixed capacity; the native side receives 1024 as the in/out size in blobSize.
        byte[] tokenBlob = new byte[1024];
        Long blobSizeLong = 1024L;
        byte[] blobSize = UtilCM.longToByte(blobSizeLong, LibraryWrapper.SUN_CPU_ENDIAN);

        int result = pkcsGetSecurityToken(phProvBytes, pContainerBytes, pPasswordBytes, ulFlags, tokenBlob, blobSize);
        if (result != 0) {
            throw new PKCSWrapperException("pkcsGetSecurityToken error", result);
        }

        Map resultMap = new HashMap();
        blobSizeLong = UtilCM.byteToLong(blobSize, 0, LibraryWrapper.SUN_CPU_ENDIAN);
        tokenBlob = UtilCM.copyByte(tokenBlob, 0, blobSizeLong.intValue());

        resultMap.put("tokenBlob", tokenBlob);

        return resultMap;
    }

    private static native int pkcsSetSecurityToken(byte[] phProv, byte[] pContainer, byte[] pPassword, byte[] tokenBlob,
                                                   int tokenBlobLength);

    /**
     * Writes the given token to the container. The whole tokenBlob array is sent with its full
     * length, and the method returns null on success.
     */
    public  Map pkcsSetSecurityToken(Number phProv, String pContainer, String pPassword, byte[] tokenBlob) {
        byte[] pContainerBytes = null;
        byte[] pPasswordBytes = null;
        try {
            pContainerBytes = DataConverter.getNullTerminatedArray(pContainer.getBytes("ASCII"));
            pPasswordBytes = DataConverter.getNullTerminatedArray(pPassword.getBytes("ASCII"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Cannot convert input parameters from String to byte[]");
        }

        byte[] phProvBytes = null;

        if (HANDLE_SIZE == 4) {
            phProvBytes = UtilCM.intToByte(phProv.intValue(), LibraryWrapper.SUN_CPU_ENDIAN);
        } else {
            phProvBytes = UtilCM.longToByte(phProv.longValue(), LibraryWrapper.SUN_CPU_ENDIAN);
        }

        int result = pkcsSetSecurityToken(phProvBytes, pContainerBytes, pPasswordBytes, tokenBlob, tokenBlob.length);
        if (result != 0) {
            throw new PKCSWrapperException("pkcsSetSecurityToken error", result);
        }

        return null;
    }

    private static native int pkcsSetSign(byte[] phProv, int keySpec, boolean bFlag, byte[] data, int dataByteLen,
                                  byte[] strSignature, byte[] sigLen);

    private static native int pkcsSetSignHash(byte[] phProv, byte[] szOID, byte[]  pHashValue,
                                              int pHashValueSize, byte[]  strSignature, byte[] sigLen);

    /**
     * Signs a precomputed hash under the given OID string. It returns the signature under
     * "strSig", trimmed from a 512-byte buffer to the length the native side reports.
     */
    public  Map pkcsSetSignHash(Number phProv, String szOID, byte[] pHashValue) {
        byte[] szOIDBytes = null;
        try {
            szOIDBytes = DataConverter.getNullTerminatedArray(szOID.getBytes("ASCII"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Cannot convert input parameters from String to byte[]");
        }

        byte[] phProvBytes = null;

        if (HANDLE_SIZE == 4) {
            phProvBytes = UtilCM.intToByte(phProv.intValue(), LibraryWrapper.SUN_CPU_ENDIAN);
        } else {
            phProvBytes = UtilCM.longToByte(phProv.longValue(), LibraryWrapper.SUN_CPU_ENDIAN);
        }

        byte[] strSig = new byte[512];
        Long sigSizeLong = 512L;
        byte[] sigSize = UtilCM.longToByte(sigSizeLong, LibraryWrapper.SUN_CPU_ENDIAN);

        // The hash is passed with its full array length, and the OID goes as null-terminated
        // ASCII.
        int result = pkcsSetSignHash(phProvBytes, szOIDBytes, pHashValue, pHashValue.length, strSig, sigSize);
        if (result != 0) {
            throw new PKCSWrapperException("pkcsSetSignHash error", result);
        }

        Map resultMap = new HashMap();
        sigSizeLong = UtilCM.byteToLong(sigSize, 0, LibraryWrapper.SUN_CPU_ENDIAN);
        strSig = UtilCM.copyByte(strSig, 0, sigSizeLong.intValue());

        resultMap.put("strSig", strSig);

        return resultMap;
    }

    private static native int pkcsLoadLib(byte[] pLibName);

    /**
     * Picks the "...32bit" or "...64bit" path keys by JVM width. It loads the JNI library first
     * because pkcsLoadLib is itself a native method in that library. Each step runs only once, and
     * later calls just print a notice.
     */
    public static synchronized void initialize(Map librariesNames) {

        String jniLibraryName = null;
        String pkcsLibraryName = null;
        if (SUN_ARCH_DATA_MODEL == 32) {
            jniLibraryName = (String) librariesNames.get("jniLibraryPath32bit");
            pkcsLibraryName = (String) librariesNames.get("pkcsLibraryPath32bit");
        } else {
            jniLibraryName = (String) librariesNames.get("jniLibraryPath64bit");
            pkcsLibraryName = (String) librariesNames.get("pkcsLibraryPath64bit");
        }

        if (!jniLibraryLoaded) {
            System.load(jniLibraryName);
            System.out.println("JNI library succesfully loaded");
            jniLibraryLoaded = true;
        } else {
            System.out.println("JNI library already loaded");
        }

        if (!pkcsLibraryLoaded) {
            byte[] pLibNameBytes = null;
            try {
                pLibNameBytes = DataConverter.getNullTerminatedArray(pkcsLibraryName.getBytes("ASCII"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            // On a nonzero result the flag stays false, so a later initialize retries loading the
            // PKCS library.
            int result = pkcsLoadLib(pLibNameBytes);
            if (result == 0) {
                pkcsLibraryLoaded = true;
                System.out.println("PKCS library succesfully loaded");
            } else {
                throw new PKCSWrapperException("PKCS library not loaded", result);
            }
        } else {
            System.out.println("PKCS library already loaded");
        }
    }

    private static native void pkcsUnloadLib();

    /**
     * Unloads only the PKCS library and clears its flag. jniLibraryLoaded stays true, so the next
     * initialize reloads just the PKCS library.
     */
    public static synchronized void deinitialize() {
        if (pkcsLibraryLoaded) {
            pkcsUnloadLib();
            pkcsLibraryLoaded = false;
            System.out.println("PKCS library succesfully unloaded");
        } else {
            System.out.println("PKCS library not loaded");
        }
    }

}
