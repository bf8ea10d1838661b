/*
 * Bridges Java callers to a native PKCS#11 library through JNI: each public lowercase method
 * converts its arguments into the byte layouts the native side expects, calls a private static
 * native counterpart, and throws PKCS11WrapperException with the native return code whenever that
 * code is non-zero. Session, object and key handles travel as byte arrays of HANDLE_SIZE bytes in
 * the CPU's byte order, and handles written back by the native side are decoded into Integer or
 * Long. Output parameters are returned in HashMaps under fixed string keys. The static initialize
 * must load the native library before any wrapper method runs. Calls then follow the usual PKCS#11
 * order: initialize, list slots, open a session, log in, work on objects, log out, close,
 * finalize.
 */
package kz.prilano.hsm;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import kz.prilano.core.UtilCM;
import kz.prilano.tumarcsp.DataConverter;
import kz.prilano.tumarcsp.LibraryWrapper;

/**
 * Instances hold no fields of their own, so every instance shares the one loaded native library
 * and the static state below.
 */
public class PKCS11Wrapper
{
	/**
	 * Any value of the system property other than "32" is treated as a 64-bit JVM, and the choice
	 * drives both the handle size and which library path initialize reads.
	 */
	private static final int SUN_ARCH_DATA_MODEL = System.getProperty("sun.arch.data.model").equals("32") ? 32 : 64;
	/**
	 * Set once by initialize and never cleared, so a second initialize call does not reload the
	 * library.
	 */
	private static boolean jniPkcs11LibraryLoaded = false;
	/**
	 * Width in bytes of a native handle or count: 32 / 8 = 4 on a 32-bit JVM and 64 / 8 = 8
	 * otherwise. Every handle conversion branches on this value.
	 */
	private static final int HANDLE_SIZE = PKCS11Wrapper.SUN_ARCH_DATA_MODEL / 8;

	/**
	 * The CKF_ flags belong to separate namespaces, which is why CKF_OS_LOCKING_OK and
	 * CKF_RW_SESSION share the value 2. Initialization flags go to c_Initialize, and session flags
	 * are ORed for c_OpenSession, for example CKF_RW_SESSION | CKF_SERIAL_SESSION = 6.
	 */
	public static final int CKF_LIBRARY_CANT_CREATE_OS_THREADS = 1;
	public static final int CKF_OS_LOCKING_OK = 2;
	public static final int CKF_RW_SESSION = 2;
	public static final int CKF_SERIAL_SESSION = 4;
	public static final int CKU_SO = 0;
	public static final int CKU_USER = 1;
	public static final int CKU_CONTEXT_SPECIFIC = 2;
	public static final int CKO_DATA = 0;
	public static final int CKO_CERTIFICATE = 1;
	public static final int CKO_PUBLIC_KEY = 2;
	public static final int CKO_PRIVATE_KEY = 3;
	public static final int CKO_SECRET_KEY = 4;
	public static final int CKO_HW_FEATURE = 5;
	public static final int CKO_DOMAIN_PARAMETERS = 6;
	public static final int CKO_MECHANISM = 7;
	/**
	 * -2147483648 is the bit pattern 0x80000000 held in a signed int, so this value and every
	 * vendor-specific constant derived above it are negative in Java.
	 */
	public static final int CKK_VENDOR_DEFINED = -2147483648;
	public static final int CKA_VENDOR_DEFINED = -2147483648;
	public static final int CKM_VENDOR_DEFINED = -2147483648;
	public static final int CKK_CERTEX_DEFINED = -1912602624;
	public static final int CKK_CERTEX_GOST_28147_89 = -1912602623;
	public static final int CKK_CERTEX_RDS = -1912602622;
	public static final int CKA_CERTEX_DEFINED = -1912602624;
	public static final int CKA_CERTEX_RDS_TYPE = -1912602607;
	public static final int CKM_CERTEX_DEFINED = -1912602624;
	public static final int CKM_CERTEX_GOST_28147_89_KEY_GEN = -1912602624;
	public static final int CKM_CERTEX_GOST_28147_89 = -1912602623;
	public static final int CKM_CERTEX_GOST_28147_89_MAC = -1912602622;
	public static final int CKM_CERTEX_GOSTR3411 = -1912602614;
	public static final int CKM_CERTEX_GOSTR3410_2001_KEY_PAIR_GEN = -1912602613;
	public static final int CKM_CERTEX_GOSTR3410_2001 = -1912602612;
	public static final int CKM_CERTEX_GOSTR3411_94_GOSTR3410_2001 = -1912602611;
	public static final int CKM_CERTEX_DES_X919_MAC = -1912602620;
	public static final int CKM_CERTEX_DES_X919_MAC_GENERAL = -1912602619;
	public static final int CALG_GR3410EC_A = 21;
	public static final int CALG_GR3410EC_B = 22;
	public static final int CALG_GR3410EC_C = 23;
	public static final int CKM_CERTEX_GOSTR3411_2012_32 = -1912602608;
	public static final int CKM_CERTEX_GOSTR3411_2012_64 = -1912602607;
	public static final int CKM_CERTEX_GOSTR3410_2012_KEY_PAIR_GEN = -1912602606;
	public static final int CKM_CERTEX_GOSTR3410_2012 = -1912602605;
	public static final int CKM_CERTEX_GOSTR3411_GOSTR3410_2012 = -1912602604;
	public static final int CKM_CERTEX_GOSTR3411_2012_GOSTR3410_2001 = -1912602603;
	public static final int CKM_CALG_GR3410EC_512_A = 36;
	public static final int CKM_CALG_GR3410EC_512_B = 37;
	public static final int CKK_GENERIC_SECRET = 16;
	public static final int CKK_DES3 = 21;
	public static final int CKM_DES3_KEY_GEN = 305;
	public static final int CKM_DES3_CBC_ENCRYPT_DATA = 4355;

	/**
	 * All natives return the PKCS#11 return value, where 0 means success. Each wrapper turns any
	 * other value into an exception.
	 */
	private static native int C_Initialize(int flags);

	public void c_Initialize(int flags)
	{
		int result = C_Initialize(flags);

		if (result != 0)
		{
			throw new PKCS11WrapperException("C_Initialize error", result);
		}
	}

	private static native int C_Finalize();

	public void c_Finalize()
	{
		int result = C_Finalize();

		if (result != 0)
		{
			throw new PKCS11WrapperException("C_Finalize error", result);
		}
	}

	private static native int C_GetSlotList(boolean tokenPresent, long[] pSlotList, byte[] pulCount);

	/**
	 * Returns the map key "pSlotList" holding only the slots the native side reported. The native
	 * side fills a fixed buffer of 32 entries and writes the actual count into a handle-sized byte
	 * array.
	 */
	public Map<Object, Object> c_GetSlotList(boolean tokenPresent)
	{
		long[] pSlotList = new long[32];
		Number pulCountNumber = null;
		// The count is an in/out value sized like a handle, so it is encoded at 4 or 8 bytes to
		// match the native width before the call.
		byte[] pulCount = null;
		if (HANDLE_SIZE == 4)
		{
			pulCountNumber = 0;
			pulCount = UtilCM.intToByte(pulCountNumber.intValue(), LibraryWrapper.SUN_CPU_ENDIAN);
		}
		else
		{
			pulCountNumber = 0L;
			pulCount = UtilCM.longToByte(pulCountNumber.longValue(), LibraryWrapper.SUN_CPU_ENDIAN);
		}

		int result = C_GetSlotList(tokenPresent, pSlotList, pulCount);

		if (result != 0)
		{
			throw new PKCS11WrapperException("C_GetSlotList error", result);
		}
		else
		{
			// Only the first count entries are meaningful. If the native side reports 3, a
			// 3-element array is built from pSlotList[0..2] and the rest of the 32-slot buffer is
			// dropped.
			long[] pSlotListResult = null;
			if (HANDLE_SIZE == 4)
			{
				pulCountNumber = UtilCM.byteToInt(pulCount, 0, LibraryWrapper.SUN_CPU_ENDIAN);
				pSlotListResult = new long[pulCountNumber.intValue()];
				System.arraycopy(pSlotList, 0, pSlotListResult, 0, pulCountNumber.intValue());
			}
			else
			{
				pulCountNumber = UtilCM.byteToLong(pulCount, 0, LibraryWrapper.SUN_CPU_ENDIAN);
				pSlotListResult = new long[pulCountNumber.intValue()];
				System.arraycopy(pSlotList, 0, pSlotListResult, 0, pulCountNumber.intValue());
			}

			Map<Object, Object> resultMap = new HashMap<Object, Object>();
			resultMap.put("pSlotList", pSlotListResult);

			return resultMap;
		}
	}

	private static native int C_GetSlotInfo(int slotID, CkSlotInfo pInfo);

	/**
	 * The caller supplies pInfo and the native side fills it in place, so nothing is returned.
	 */
	public void c_GetSlotInfo(int slotID, CkSlotInfo pInfo)
	{
		int result = C_GetSlotInfo(slotID, pInfo);

		if (result != 0)
		{
			throw new PKCS11WrapperException("C_GetSlotInfo error", result);
		}
	}

	private static native int C_GetTokenInfo(int slotID, CkTokenInfo pInfo);

	public void c_GetTokenInfo(int slotID, CkTokenInfo pInfo)
	{
		int result = C_GetTokenInfo(slotID, pInfo);

		if (result != 0)
		{
			throw new PKCS11WrapperException("c_GetTokenInfo error", result);
		}
	}

	private static native int C_OpenSession(int slotID, int flags, byte[] phSessionBytes);

	/**
	 * Returns the new session handle under "phSession" as an Integer on 32-bit JVMs or a Long on
	 * 64-bit ones. Later calls accept any Number and narrow it with intValue or longValue to
	 * match.
	 */
	public Map<Object, Object> c_OpenSession(int slotID, int flags)
	{
		byte[] phSessionBytes = new byte[HANDLE_SIZE];
		int result = C_OpenSession(slotID, flags, phSessionBytes);

		if (result != 0)
		{
			throw new PKCS11WrapperException("C_OpenSession error", result);
		}
		else
		{
			Number phSession = null;

			if (HANDLE_SIZE == 4)
			{
				phSession = UtilCM.byteToInt(phSessionBytes, 0, LibraryWrapper.SUN_CPU_ENDIAN);
			}
			else
			{
				phSession = UtilCM.byteToLong(phSessionBytes, 0, LibraryWrapper.SUN_CPU_ENDIAN);
			}

			Map<Object, Object> resultMap = new HashMap<Object, Object>();
			resultMap.put("phSession", phSession);

			return resultMap;
		}
	}

	private static native int C_CloseSession(byte[] hSessionBytes);

	/**
	 * hSession must be non-null; it is encoded to the native handle width before the call.
	 */
	public void c_CloseSession(Number hSession)
	{
		byte[] hSessionBytes = null;

		if (HANDLE_SIZE == 4)
		{
			hSessionBytes = UtilCM.intToByte(hSession.intValue(), LibraryWrapper.SUN_CPU_ENDIAN);
		}
		else
		{
			hSessionBytes = UtilCM.longToByte(hSession.longValue(), LibraryWrapper.SUN_CPU_ENDIAN);
		}

		int result = C_CloseSession(hSessionBytes);

		if (result != 0)
		{
			throw new PKCS11WrapperException("C_CloseSession error", result);
		}
	}

	private static native int C_GetSessionInfo(byte[] hSessionBytes, long[] pinfo);

	/**
	 * The four native output words are copied to named keys. "result" is always 0 in the returned
	 * map, because any other value throws first.
	 */
	public Map<Object, Object> c_GetSessionInfo(Number session)
	{
		byte[] hSessionBytes = null;

		if (HANDLE_SIZE == 4)
		{
			hSessionBytes = UtilCM.intToByte(session.intValue(), LibraryWrapper.SUN_CPU_ENDIAN);
		}
		else
		{
			hSessionBytes = UtilCM.longToByte(session.longValue(), LibraryWrapper.SUN_CPU_ENDIAN);
		}

		long[] pinfo = new long[4];

		int result = C_GetSessionInfo(hSessionBytes, pinfo);
		if (result != 0)
		{
			throw new PKCS11WrapperException("C_GetSessionInfo error", result);
		}
		else
		{
			Map<Object, Object> resultMap = new HashMap<Object, Object>();

			resultMap.put("result", result);
			resultMap.put("slotID", pinfo[0]);
			resultMap.put("state", pinfo[1]);
			resultMap.put("flags", pinfo[2]);
			resultMap.put("ulDeviceError", pinfo[3]);

			return resultMap;
		}
	}

	private static native int C_Login(byte[] hSessionBytes, int userType, byte[] pPinBytes, int pPinLength);

	/**
	 * The PIN is passed as raw ASCII bytes with an explicit length and no null terminator, unlike
	 * the labels that later methods send. A null pPin fails with a NullPointerException before any
	 * native call.
	 */
	public void c_Login(Number hSession, int userType, String pPin)
	{
		byte[] pPinBytes = null;
		try
		{
			// getBytes with a charset name throws the checked UnsupportedEncodingException, which
			// is rewrapped as an unchecked exception here and in the label conversions below.
			pPinBytes = pPin.getBytes("ASCII");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException("Cannot convert input parameters from String to byte[]");
		}

		byte[] hSessionBytes = null;

		if (HANDLE_SIZE == 4)
		{
			hSessionBytes = UtilCM.intToByte(hSession.intValue(), LibraryWrapper.SUN_CPU_ENDIAN);
		}
		else
		{
			hSessionBytes = UtilCM.longToByte(hSession.longValue(), LibraryWrapper.SUN_CPU_ENDIAN);
		}

		int result = C_Login(hSessionBytes, userType, pPinBytes, pPinBytes.length);

		if (result != 0)
		{
			throw new PKCS11WrapperException("C_Login error", result);
		}
	}

	private static native int C_Logout(byte[] hSessionBytes);

	public void c_Logout(Number hSession)
	{
		byte[] hSessionBytes = null;

		if (HANDLE_SIZE == 4)
		{
			hSessionBytes = UtilCM.intToByte(hSession.intValue(), LibraryWrapper.SUN_CPU_ENDIAN);
		}
		else
		{
			hSessionBytes = UtilCM.longToByte(hSession.longValue(), LibraryWrapper.SUN_CPU_ENDIAN);
		}

		int result = C_Logout(hSessionBytes);

		if (result != 0)
		{
			throw new PKCS11WrapperException("C_Logout error", result);
		}
	}

	private static native int C_DestroyObject(byte[] hSessionBytes, byte[] hObjectBytes);

	/**
	 * Both the session and the object handle are encoded at the same width, so the two must come
	 * from the same native library run.
	 */
	public void c_DestroyObject(Number hSession, Number hObject)
	{
		byte[] hSessionBytes = null;
		byte[] hObjectBytes = null;

		if (HANDLE_SIZE == 4)
		{
			hSessionBytes = UtilCM.intToByte(hSession.intValue(), LibraryWrapper.SUN_CPU_ENDIAN);
			hObjectBytes = UtilCM.intToByte(hObject.intValue(), LibraryWrapper.SUN_CPU_ENDIAN);
		}
		else
		{
			hSessionBytes = UtilCM.longToByte(hSession.longValue(), LibraryWrapper.SUN_CPU_ENDIAN);
			hObjectBytes = UtilCM.longToByte(hObject.longValue(), LibraryWrapper.SUN_CPU_ENDIAN);
		}

		int result = C_DestroyObject(hSessionBytes, hObjectBytes);

		if (result != 0)
		{
			throw new PKCS11WrapperException("C_DestroyObject error", result);
		}
	}

	private static native int C_FindObjectsInit(byte[] hSessionBytes, int ckaClass, boolean ckaPrivate, byte[] ckaLabelValueBytes);

	/**
	 * Starts an object search filtered on class, private flag and label. The label is sent as
	 * ASCII followed by a terminating null byte because the native side receives no length for it.
	 * c_FindObjectsInit, c_FindObjects and c_FindObjectsFinal must be called in that order on the
	 * same session.
	 */
	public void c_FindObjectsInit(Number hSession, int ckaClass, boolean ckaPrivate, String ckaLabelValue)
	{
		byte[] ckaLabelValueBytes = null;
		try
		{
			ckaLabelValueBytes = DataConverter.getNullTerminatedArray(ckaLabelValue.getBytes("ASCII"));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException("Cannot convert input parameters from String to byte[]");
		}

		byte[] hSessionBytes = null;

		if (HANDLE_SIZE == 4)
		{
			hSessionBytes = UtilCM.intToByte(hSession.intValue(), LibraryWrapper.SUN_CPU_ENDIAN);
		}
		else
		{
			hSessionBytes = UtilCM.longToByte(hSession.longValue(), LibraryWrapper.SUN_CPU_ENDIAN);
		}

		int result = C_FindObjectsInit(hSessionBytes, ckaClass, ckaPrivate, ckaLabelValueBytes);

		if (result != 0)
		{
			throw new PKCS11WrapperException("C_FindObjectsInit error", result);
		}
	}

	private static native int C_FindObjects(byte[] hSessionBytes, byte[] phObjectBytes);

	/**
	 * Each call asks the native side for a single handle, written into a buffer of HANDLE_SIZE
	 * bytes and returned under "phObject". Callers wanting several objects call this method
	 * repeatedly between the init and final calls.
	 */
	public Map<Object, Object> c_FindObjects(Number hSession)
	{
		byte[] hSessionBytes = null;

		if (HANDLE_SIZE == 4)
		{
			hSessionBytes = UtilCM.intToByte(hSession.intValue(), LibraryWrapper.SUN_CPU_ENDIAN);
		}
		else
		{
			hSessionBytes = UtilCM.longToByte(hSession.longValue(), LibraryWrapper.SUN_CPU_ENDIAN);
		}

		byte[] phObjectBytes = new byte[HANDLE_SIZE];
		int result = C_FindObjects(hSessionBytes, phObjectBytes);

		if (result != 0)
		{
			throw new PKCS11WrapperException("C_FindObjects error", result);
		}
		else
		{
			Number phObject = null;

			if (HANDLE_SIZE == 4)
			{
				phObject = UtilCM.byteToInt(phObjectBytes, 0, LibraryWrapper.SUN_CPU_ENDIAN);
			}
			else
			{
				phObject = UtilCM.byteToLong(phObjectBytes, 0, LibraryWrapper.SUN_CPU_ENDIAN);
			}

			Map<Object, Object> resultMap = new HashMap<Object, Object>();
			resultMap.put("phObject", phObject);

			return resultMap;
		}
	}

	private static native int C_FindObjectsFinal(byte[] hSessionBytes);

	/**
	 * Ends the search begun by c_FindObjectsInit; the session has to reach this call before
	 * another search can start on it.
	 */
	public void c_FindObjectsFinal(Number hSession)
	{
		byte[] hSessionBytes = null;

		if (HANDLE_SIZE == 4)
		{
			hSessionBytes = UtilCM.intToByte(hSession.intValue(), LibraryWrapper.SUN_CPU_ENDIAN);
		}
		else
		{
			hSessionBytes = UtilCM.longToByte(hSession.longValue(), LibraryWrapper.SUN_CPU_ENDIAN);
		}

		int result = C_FindObjectsFinal(hSessionBytes);

		if (result != 0)
		{
			throw new PKCS11WrapperException("C_FindObjectsFinal error", result);
		}
	}

	private static native int C_SignInit(byte[] hSessionBytes, int mechanism, byte[] hKeyBytes);

	/**
	 * Prepares the session for c_Sign with the given mechanism and key handle; c_Sign is
	 * meaningful only after this succeeds on the same session.
	 */
	public void c_SignInit(Number hSession, int mechanism, Number hKey)
	{
		byte[] hSessionBytes = null;
		byte[] hKeyBytes = null;

		if (HANDLE_SIZE == 4)
		{
			hSessionBytes = UtilCM.intToByte(hSession.intValue(), LibraryWrapper.SUN_CPU_ENDIAN);
			hKeyBytes = UtilCM.intToByte(hKey.intValue(), LibraryWrapper.SUN_CPU_ENDIAN);
		}
		else
		{
			hSessionBytes = UtilCM.longToByte(hSession.longValue(), LibraryWrapper.SUN_CPU_ENDIAN);
			hKeyBytes = UtilCM.longToByte(hKey.longValue(), LibraryWrapper.SUN_CPU_ENDIAN);
		}

		int result = C_SignInit(hSessionBytes, mechanism, hKeyBytes);

		if (result != 0)
		{
			throw new PKCS11WrapperException("C_SignInit error", result);
		}
	}

	private static native int C_Sign(byte[] hSessionBytes, byte[] pData, int pDataLength, byte[] pSignature, byte[] pulSignatureLen);

	/**
	 * Signs pData in a single call and returns the signature under "pSignature". The native side
	 * receives a 1024-byte output buffer and an in/out length.
	 */
	public Map<Object, Object> c_Sign(Number hSession, byte[] pData)
	{
		byte[] hSessionBytes = null;

		if (HANDLE_SIZE == 4)
		{
			hSessionBytes = UtilCM.intToByte(hSession.intValue(), LibraryWrapper.SUN_CPU_ENDIAN);
		}
		else
		{
			hSessionBytes = UtilCM.longToByte(hSession.longValue(), LibraryWrapper.SUN_CPU_ENDIAN);
		}

		byte[] pSignature = new byte[1024];
		// The length goes in as the buffer capacity, 1024, and comes back as the signature's
		// actual size. It is encoded with longToByte and read back with byteToLong.
		Long pulSignatureLenLong = 1024L;
		byte[] pulSignatureLen = UtilCM.longToByte(pulSignatureLenLong.longValue(), LibraryWrapper.SUN_CPU_ENDIAN);

		int result = C_Sign(hSessionBytes, pData, pData.length, pSignature, pulSignatureLen);

		if (result != 0)
		{
			throw new PKCS11WrapperException("C_Sign error", result);
		}
		else
		{
			Map<Object, Object> resultMap = new HashMap<Object, Object>();

			pulSignatureLenLong = UtilCM.byteToLong(pulSignatureLen, 0, LibraryWrapper.SUN_CPU_ENDIAN);
			// The output is trimmed to the reported length. A returned length of 64 yields a new
			// 64-byte array taken from the start of the 1024-byte buffer.
			pSignature = UtilCM.copyByte(pSignature, 0, pulSignatureLenLong.intValue());

			resultMap.put("pSignature", pSignature);

			return resultMap;
		}
	}

	private static native int C_VerifyInit(byte[] hSessionBytes, int mechanism, byte[] hKeyBytes);

	/**
	 * Must succeed on the session before c_Verify, mirroring the c_SignInit then c_Sign pairing.
	 */
	public void c_VerifyInit(Number hSession, int mechanism, Number hKey)
	{
		byte[] hSessionBytes = null;
		byte[] hKeyBytes = null;

		if (HANDLE_SIZE == 4)
		{
			hSessionBytes = UtilCM.intToByte(hSession.intValue(), LibraryWrapper.SUN_CPU_ENDIAN);
			hKeyBytes = UtilCM.intToByte(hKey.intValue(), LibraryWrapper.SUN_CPU_ENDIAN);
		}
		else
		{
			hSessionBytes = UtilCM.longToByte(hSession.longValue(), LibraryWrapper.SUN_CPU_ENDIAN);
			hKeyBytes = UtilCM.longToByte(hKey.longValue(), LibraryWrapper.SUN_CPU_ENDIAN);
		}

		int result = C_VerifyInit(hSessionBytes, mechanism, hKeyBytes);

		if (result != 0)
		{
			throw new PKCS11WrapperException("C_VerifyInit error", result);
		}
	}

	private static native int C_Verify(byte[] hSessionBytes, byte[] pData, int pDataLength, byte[] pSignature, int pSignatureLength);

	/**
	 * Has no return value, so the only outcome a caller sees is whether an exception is thrown.
	 * Any non-zero native result, whatever its reason, surfaces as PKCS11WrapperException.
	 */
	public void c_Verify(Number hSession, byte[] pData, byte[] pSignature)
	{
		byte[] hSessionBytes = null;

		if (HANDLE_SIZE == 4)
		{
			hSessionBytes = UtilCM.intToByte(hSession.intValue(), LibraryWrapper.SUN_CPU_ENDIAN);
		}
		else
		{
			hSessionBytes = UtilCM.longToByte(hSession.longValue(), LibraryWrapper.SUN_CPU_ENDIAN);
		}

		int result = C_Verify(hSessionBytes, pData, pData.length, pSignature, pSignature.length);

		if (result != 0)
		{
			throw new PKCS11WrapperException("C_Verify error", result);
		}
	}

	private static native int C_GenerateKey(byte[] hSessionBytes, int mechanism, byte[] ckaLabelValueBytes, int ckaKeyTypeValue, byte[] phKeyBytes);

	/**
	 * Creates a key with the given mechanism, null-terminated ASCII label and key type. The native
	 * side writes the new key's handle into a handle-sized buffer, which is returned under
	 * "phKey".
	 */
	public Map<Object, Object> c_GenerateKey(Number hSession, int mechanism, String ckaLabelValue, int ckaKeyTypeValue)
	{
		byte[] ckaLabelValueBytes = null;
		try
		{
			ckaLabelValueBytes = DataConverter.getNullTerminatedArray(ckaLabelValue.getBytes("ASCII"));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException("Cannot convert input parameters from String to byte[]");
		}

		byte[] hSessionBytes = null;

		if (HANDLE_SIZE == 4)
		{
			hSessionBytes = UtilCM.intToByte(hSession.intValue(), LibraryWrapper.SUN_CPU_ENDIAN);
		}
		else
		{
			hSessionBytes = UtilCM.longToByte(hSession.longValue(), LibraryWrapper.SUN_CPU_ENDIAN);
		}

		byte[] phKeyBytes = new byte[HANDLE_SIZE];

		int result = C_GenerateKey(hSessionBytes, mechanism, ckaLabelValueBytes, ckaKeyTypeValue, phKeyBytes);

		if (result != 0)
		{
			throw new PKCS11WrapperException("C_GenerateKey error", result);
		}
		else
		{
			Number phKey = null;

			if (HANDLE_SIZE == 4)
			{
				phKey = UtilCM.byteToInt(phKeyBytes, 0, LibraryWrapper.SUN_CPU_ENDIAN);
			}
			else
			{
				phKey = UtilCM.byteToLong(phKeyBytes, 0, LibraryWrapper.SUN_CPU_ENDIAN);
			}

			Map<Object, Object> resultMap = new HashMap<Object, Object>();
			resultMap.put("phKey", phKey);

			return resultMap;
		}
	}

	private static native int rcsp_ConnectInfo(int ind, byte[] phOrder, byte[] phHost, byte[] phPort);

	/**
	 * Queries connection details for entry ind. Unlike the handle methods, order and port are
	 * always read as 4-byte ints whatever HANDLE_SIZE is. The host comes back in a fixed 520-byte
	 * buffer and is turned into a String by DataConverter.
	 */
	public Map<Object, Object> c_rcsp_ConnectInfo(int ind)
	{
		byte[] phOrder = new byte[4];
		byte[] phHost = new byte[520];
		byte[] phPort = new byte[4];

		int result = rcsp_ConnectInfo(ind, phOrder, phHost, phPort);

		if (result != 0)
		{
			throw new PKCS11WrapperException("rcsp_ConnectInfo error", result);
		}
		else
		{
			Map<Object, Object> resultMap = new HashMap<Object, Object>();
			resultMap.put("order", UtilCM.byteToInt(phOrder, 0, LibraryWrapper.SUN_CPU_ENDIAN));
			resultMap.put("host", DataConverter.byteArrayToString(phHost));
			resultMap.put("port", UtilCM.byteToInt(phPort, 0, LibraryWrapper.SUN_CPU_ENDIAN));

			return resultMap;
		}
	}

	private static native int C_DeriveKey(byte[] hSessionBytes, int mechanism, byte[] hBaseKeyBytes, byte[] ckaLabelValueBytes, int ckaKeyTypeValue, byte[] phKeyBytes);

	/**
	 * Derives a new key from hBaseKey on the session, labelled and typed like c_GenerateKey. The
	 * new key's handle is returned under "phKey" at the native handle width.
	 */
	public Map<Object, Object> c_DeriveKey(Number hSession, int mechanism, Number hBaseKey, String ckaLabelValue, int ckaKeyTypeValue)
	{
		byte[] ckaLabelValueBytes = null;
		try
		{
			ckaLabelValueBytes = DataConverter.getNullTerminatedArray(ckaLabelValue.getBytes("ASCII"));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException("Cannot convert input parameters from String to byte[]");
		}

		byte[] hSessionBytes = null;
		byte[] hBaseKeyBytes = null;

		if (HANDLE_SIZE == 4)
		{
			hSessionBytes = UtilCM.intToByte(hSession.intValue(), LibraryWrapper.SUN_CPU_ENDIAN);
			hBaseKeyBytes = UtilCM.intToByte(hBaseKey.intValue(), LibraryWrapper.SUN_CPU_ENDIAN);
		}
		else
		{
			hSessionBytes = UtilCM.longToByte(hSession.longValue(), LibraryWrapper.SUN_CPU_ENDIAN);
			hBaseKeyBytes = UtilCM.longToByte(hBaseKey.longValue(), LibraryWrapper.SUN_CPU_ENDIAN);
		}

		byte[] phKeyBytes = new byte[HANDLE_SIZE];

		int result = C_DeriveKey(hSessionBytes, mechanism, hBaseKeyBytes, ckaLabelValueBytes, ckaKeyTypeValue, phKeyBytes);

		if (result != 0)
		{
			throw new PKCS11WrapperException("C_DeriveKey error", result);
		}
		else
		{
			Number phKey = null;

			if (HANDLE_SIZE == 4)
			{
				phKey = UtilCM.byteToInt(phKeyBytes, 0, LibraryWrapper.SUN_CPU_ENDIAN);
			}
			else
			{
				phKey = UtilCM.byteToLong(phKeyBytes, 0, LibraryWrapper.SUN_CPU_ENDIAN);
			}

			Map<Object, Object> resultMap = new HashMap<Object, Object>();
			resultMap.put("phKey", phKey);

			return resultMap;
		}
	}

	/**
	 * Must run before any wrapper method, since calling a native method whose library is not
	 * loaded fails with UnsatisfiedLinkError. The map must hold a path string under
	 * "jniPkcs11LibraryPath32bit" or "jniPkcs11LibraryPath64bit", whichever matches the JVM's data
	 * model.
	 */
	public static synchronized void initialize(Map librariesNames)
	{
		String jniPkcs11LibraryName = null;
		// The path is looked up on every call, even when the library is already loaded, but it is
		// used only on the first successful load.
		if (SUN_ARCH_DATA_MODEL == 32)
		{
			jniPkcs11LibraryName = (String) librariesNames.get("jniPkcs11LibraryPath32bit");
		}
		else
		{
			jniPkcs11LibraryName = (String) librariesNames.get("jniPkcs11LibraryPath64bit");
		}

		// The method is static synchronized, so concurrent callers cannot both see false and load
		// the library twice. If System.load throws, the flag stays false and a later call retries
		// the load.
		if (jniPkcs11LibraryLoaded == false)
		{
			System.load(jniPkcs11LibraryName);
			System.out.println("JNI PKCS11 library succesfully loaded");
			jniPkcs11LibraryLoaded = true;
		}
		else
		{
			System.out.println("JNI library already loaded");
		}
	}

	/**
	 * Has no body, so it neither unloads the library nor resets jniPkcs11LibraryLoaded.
	 */
	public static synchronized void deinitialize()
	{

	}
}
