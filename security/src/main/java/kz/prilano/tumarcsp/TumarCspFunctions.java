package kz.prilano.tumarcsp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

import kz.prilano.core.UtilCM;
import kz.prilano.jce.exception.CSPException;
import kz.prilano.tumarcsp.structure.CNT_PRIVATE_KEY;
import kz.prilano.tumarcsp.structure.CONTINFOEX;
import kz.prilano.tumarcsp.structure.PROFILE_URL;

/**
 * Static facade over the native TumarCSP library (TumarCSPJNA). Handles are Numbers: a handle the
 * CSP returns is read from a pointer-sized buffer in native byte order (Long on 64-bit, Integer on
 * 32-bit), and a handle given to the CSP becomes a Pointer, NULL for 0. A failed call throws
 * CSPException with the CSP's last error (provider parameter 55), except where a method says
 * otherwise. Data of variable size is read in two passes: the size with a NULL buffer, then the
 * data.
 */
public class TumarCspFunctions
{
	/** Provider parameter: build of the CSP as ASCII text such as "4, 0, 0, 1". */
	private static final int PP_TUMAR_BUILD = 200;
	/** Provider parameter (CONTINFOEX in/out): profile or URL with a new password or key serial. */
	private static final int PP_URL_TO_NEW_URL = 201;
	/** Provider parameter (CONTINFOEX in/out): the fields of a URL. */
	private static final int PP_URL_FIELDS = 202;
	/** Provider parameter (CONTINFOEX in/out): a URL built from the fields, nothing stored. */
	private static final int PP_CREATE_URL = 203;
	/** Provider parameter (PROFILE_URL, set): registers a profile name for a URL. */
	private static final int PP_PROFILE_URL = 204;

	private static final int PP_CNT_PRIVATE_KEY = 45;
	private static final int CRYPT_VERIFYCONTEXT = 0xF0000000;

	private static volatile TumarCSPJNA lib = null;
	private static volatile Throwable loadError = null;

	private TumarCspFunctions()
	{
	}

	/** One native call that takes an output buffer and its length. */
	private interface DataCall
	{
		boolean call(byte[] pbData, byte[] pdwDataLen);
	}

	/**
	 * Loads the library once; later calls return at once. A failure to load is kept and reported
	 * by {@link #checkLibBit()}, so a provider can be built without the CSP.
	 * @param libPath - path of the library, or null to let LibPathGetter find it
	 */
	public static synchronized void initialize(String libPath)
	{
		if (lib != null)
			return;
		String path = LibPathGetter.getLibPath(libPath);
		if (path == null)
		{
			loadError = new IllegalStateException("TumarCSP library path not found");
			return;
		}
		try
		{
			lib = Native.load(path, TumarCSPJNA.class);
			loadError = null;
		}
		catch (Throwable t)
		{
			loadError = t;
		}
	}

	/**
	 * Throws IllegalStateException, with the load failure as cause, if the library is not loaded.
	 */
	public static void checkLibBit()
	{
		if (lib == null)
			throw new IllegalStateException("TumarCSP library is not loaded", loadError);
	}

	private static TumarCSPJNA library()
	{
		checkLibBit();
		return lib;
	}

	private static Pointer toPointer(Number handle)
	{
		if (handle == null || handle.longValue() == 0)
			return null;
		return new Pointer(handle.longValue());
	}

	private static Pointer toPointer(long handle)
	{
		return handle == 0 ? null : new Pointer(handle);
	}

	private static byte[] newHandleBuffer()
	{
		return new byte[Native.POINTER_SIZE];
	}

	private static Number readHandle(byte[] buffer)
	{
		ByteBuffer bb = ByteBuffer.wrap(buffer).order(ByteOrder.nativeOrder());
		if (Native.POINTER_SIZE == 4)
			return Integer.valueOf(bb.getInt());
		return Long.valueOf(bb.getLong());
	}

	private static byte[] dword(int value)
	{
		return ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(value).array();
	}

	private static int readDword(byte[] buffer)
	{
		return ByteBuffer.wrap(buffer).order(ByteOrder.nativeOrder()).getInt();
	}

	private static CSPException error(Number hProv, String function)
	{
		return new CSPException(new ErrorResolver(hProv == null ? Integer.valueOf(0) : hProv), function + " failed");
	}

	/**
	 * Size pass, then data pass. Returns null if a pass fails, an empty array for no data.
	 */
	private static byte[] readData(DataCall call)
	{
		byte[] len = dword(0);
		if (!call.call(null, len))
			return null;
		int size = readDword(len);
		if (size <= 0)
			return new byte[0];
		byte[] data = new byte[size];
		len = dword(size);
		if (!call.call(data, len))
			return null;
		return copyWritten(data, readDword(len));
	}

	private static byte[] cString(String text)
	{
		return text == null ? null : DataConverter.getNullTerminatedArray(DataConverter.stringToByteArray(text));
	}

	/* ---------------------------------------------------------------- contexts */

	/**
	 * @param container - profile ("profile://name" or a bare name), URL, or "" for no container
	 * @return the context handle
	 */
	public static Number cpAcquireContext(String container, int flags)
	{
		return cpAcquireContext(container, flags, LibraryWrapper.PV_TABLE);
	}

	/**
	 * @param pv - function table address for pReserved, 0 for NULL ({@link LibraryWrapper#PV_TABLE})
	 */
	public static Number cpAcquireContext(String container, int flags, int pv)
	{
		byte[] phProv = newHandleBuffer();
		if (!library().CPAcquireContext(phProv, container, flags, toPointer(pv)))
			throw error(0, "CPAcquireContext");
		return readHandle(phProv);
	}

	/**
	 * Never throws; a 0 handle or an unloaded library is ignored.
	 */
	public static void cpReleaseContext(Number hProv, int flags)
	{
		TumarCSPJNA l = lib;
		if (l == null || hProv == null || hProv.longValue() == 0)
			return;
		try
		{
			l.CPReleaseContext(toPointer(hProv), flags);
		}
		catch (RuntimeException e)
		{
			// releasing is best effort
		}
	}

	/**
	 * Reads a provider parameter.
	 * @param sel - selector of the field wanted (enumerations 51/52: 0 code, 1 id, 4 OID, 5 name);
	 * sent in bits 16-31 of dwFlags
	 * @return the data, or null when the call fails (end of an enumeration, absent data)
	 */
	public static byte[] cpGetProvParamByte(Number hProv, final int param, int flags, int sel)
	{
		final TumarCSPJNA l = library();
		final Pointer h = toPointer(hProv);
		final int dwFlags = (flags & 0xFFFF) | (sel << 16);
		return readData(new DataCall()
		{
			public boolean call(byte[] pbData, byte[] pdwDataLen)
			{
				return l.CPGetProvParam(h, param, pbData, pdwDataLen, dwFlags);
			}
		});
	}

	/**
	 * Reads the next private key record of the container (parameter 45).
	 * @param flags - 1 for the first key, 0 for the next one
	 */
	public static CNT_PRIVATE_KEY cpGetCntPrivateKey(Number hProv, int flags)
	{
		CNT_PRIVATE_KEY key = new CNT_PRIVATE_KEY();
		if (!library().CPGetProvParam(toPointer(hProv), PP_CNT_PRIVATE_KEY, key, dword(key.size()), flags))
			throw error(hProv, "CPGetProvParam");
		return key;
	}

	public static void cpSetProvParam(Number hProv, int param, byte[] data, int flags)
	{
		if (!library().CPSetProvParam(toPointer(hProv), param,
				data == null ? null : DataConverter.getNullTerminatedArray(data), flags))
			throw error(hProv, "CPSetProvParam");
	}

	/**
	 * @return the build of the CSP as ASCII text such as "4, 0, 0, 1", or null when the library is
	 * not loaded or does not tell it
	 */
	public static byte[] cpGetTumarCspBuild()
	{
		TumarCSPJNA l = lib;
		if (l == null)
			return null;
		Number hProv = 0;
		try
		{
			hProv = cpAcquireContext("", CRYPT_VERIFYCONTEXT);
			byte[] build = cpGetProvParamByte(hProv, PP_TUMAR_BUILD, 0, 0);
			if (build == null)
				return null;
			return Arrays.copyOf(build, DataConverter.getSizeWithoutNulls(build, 0));
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			cpReleaseContext(hProv, 0);
		}
	}

	/* ---------------------------------------------------------------- keys */

	/**
	 * @param keySpec - 1 exchange key, 2 signature key
	 * @throws CSPException carrying the CSP's error, 0x8009000D when the container has no such key
	 */
	public static Number cpGetUserKey(Number hProv, int keySpec)
	{
		byte[] phKey = newHandleBuffer();
		if (!library().CPGetUserKey(toPointer(hProv), keySpec, phKey))
			throw error(hProv, "CPGetUserKey");
		return readHandle(phKey);
	}

	/**
	 * @return the value of a key parameter, an empty array when it has no data
	 */
	public static byte[] cpGetKeyParamData(Number hProv, Number hKey, final int param, final int flags)
	{
		final TumarCSPJNA l = library();
		final Pointer h = toPointer(hProv);
		final Pointer k = toPointer(hKey);
		byte[] data = readData(new DataCall()
		{
			public boolean call(byte[] pbData, byte[] pdwDataLen)
			{
				return l.CPGetKeyParam(h, k, param, pbData, pdwDataLen, flags);
			}
		});
		if (data == null)
			throw error(hProv, "CPGetKeyParam");
		return data;
	}

	/**
	 * @param data - passed with a zero byte after it: the call has no length, texts end there
	 */
	public static void cpSetKeyParam(Number hProv, Number hKey, int param, byte[] data, int flags)
	{
		if (!library().CPSetKeyParam(toPointer(hProv), toPointer(hKey), param,
				data == null ? null : DataConverter.getNullTerminatedArray(data), flags))
			throw error(hProv, "CPSetKeyParam");
	}

	/**
	 * Never throws; a 0 or null handle or an unloaded library is ignored.
	 */
	public static void cpDestroyKey(Number hProv, Number hKey)
	{
		TumarCSPJNA l = lib;
		if (l == null || hKey == null || hKey.longValue() == 0)
			return;
		try
		{
			l.CPDestroyKey(toPointer(hProv), toPointer(hKey));
		}
		catch (RuntimeException e)
		{
			// destroying is best effort
		}
	}

	public static Number cpGenKey(Number hProv, int algId, int flags)
	{
		byte[] phKey = newHandleBuffer();
		if (!library().CPGenKey(toPointer(hProv), algId, flags, phKey))
			throw error(hProv, "CPGenKey");
		return readHandle(phKey);
	}

	/**
	 * @param hPubKey - key that protects the blob, 0 for none
	 */
	public static Number cpImportKey(Number hProv, byte[] blob, int blobLength, Number hPubKey, int flags)
	{
		byte[] phKey = newHandleBuffer();
		Pointer hPub = toPointer(hPubKey);
		if (!library().CPImportKey(toPointer(hProv), blob, blobLength, hPub, flags, phKey))
			throw error(hProv, "CPImportKey");
		return readHandle(phKey);
	}

	/**
	 * Exports a key blob of the given type.
	 * @param hPubKey - key for the export, 0 for none
	 */
	public static byte[] cpExportKeyData(Number hProv, Number hKey, Number hPubKey, final int blobType, final int flags)
	{
		final TumarCSPJNA l = library();
		final Pointer h = toPointer(hProv);
		final Pointer k = toPointer(hKey);
		final Pointer pub = toPointer(hPubKey);
		byte[] data = readData(new DataCall()
		{
			public boolean call(byte[] pbData, byte[] pdwDataLen)
			{
				return l.CPExportKey(h, k, pub, blobType, flags, pbData, pdwDataLen);
			}
		});
		if (data == null)
			throw error(hProv, "CPExportKey");
		return data;
	}

	/**
	 * Exports a key blob with a data buffer in the place of the export key (type 51: the DER
	 * subject name of a PKCS#10 request).
	 */
	public static byte[] cpExportKeyData(Number hProv, Number hKey, final byte[] pubData, final int blobType, final int flags)
	{
		final TumarCSPJNA l = library();
		final Pointer h = toPointer(hProv);
		final Pointer k = toPointer(hKey);
		byte[] data = readData(new DataCall()
		{
			public boolean call(byte[] pbData, byte[] pdwDataLen)
			{
				return l.CPExportKey(h, k, pubData, blobType, flags, pbData, pdwDataLen);
			}
		});
		if (data == null)
			throw error(hProv, "CPExportKey");
		return data;
	}

	/**
	 * @return the size the CSP reports for the export (the size pass alone)
	 */
	public static int cpExportKeyDataSize(Number hProv, Number hKey, Number hPubKey, int blobType, int flags)
	{
		byte[] len = dword(0);
		if (!library().CPExportKey(toPointer(hProv), toPointer(hKey), toPointer(hPubKey), blobType, flags, (byte[]) null, len))
			throw error(hProv, "CPExportKey");
		return readDword(len);
	}

	/**
	 * Exports into a buffer of the given size in one pass.
	 * @return the bytes written
	 */
	public static byte[] cpExportKeyDataEx(Number hProv, Number hKey, Number hPubKey, int blobType, int flags, int size)
	{
		byte[] data = new byte[size];
		byte[] len = dword(size);
		if (!library().CPExportKey(toPointer(hProv), toPointer(hKey), toPointer(hPubKey), blobType, flags, data, len))
			throw error(hProv, "CPExportKey");
		return copyWritten(data, readDword(len));
	}

	private static byte[] copyWritten(byte[] buffer, int written)
	{
		if (written < 0 || written >= buffer.length)
			return buffer;
		return Arrays.copyOf(buffer, written);
	}

	/* ---------------------------------------------------------------- encryption */

	/**
	 * Encrypts length bytes of data in a buffer of bufLength bytes (at least length); if the CSP
	 * asks for a larger buffer the call is repeated once with it.
	 * @param fin - nonzero for the last block
	 * @return the encrypted data
	 */
	public static byte[] cpEncrypt(Number hProv, Number hKey, Number hHash, int fin, int flags, byte[] data,
			int length, int bufLength)
	{
		TumarCSPJNA l = library();
		int capacity = Math.max(length, bufLength);
		for (int attempt = 0; attempt < 2; attempt++)
		{
			byte[] buffer = new byte[capacity];
			if (data != null)
				System.arraycopy(data, 0, buffer, 0, Math.min(length, data.length));
			byte[] len = dword(length);
			if (l.CPEncrypt(toPointer(hProv), toPointer(hKey), toPointer(hHash), fin != 0, flags, buffer, len, capacity))
				return copyWritten(buffer, readDword(len));
			int needed = readDword(len);
			if (needed <= capacity)
				break;
			capacity = needed;
		}
		throw error(hProv, "CPEncrypt");
	}

	/**
	 * Decrypts length bytes of data in place of a copy.
	 * @return the decrypted data
	 */
	public static byte[] cpDecrypt(Number hProv, Number hKey, Number hHash, int fin, int flags, byte[] data,
			int length)
	{
		byte[] buffer = new byte[length];
		if (data != null)
			System.arraycopy(data, 0, buffer, 0, Math.min(length, data.length));
		byte[] len = dword(length);
		if (!library().CPDecrypt(toPointer(hProv), toPointer(hKey), toPointer(hHash), fin != 0, flags, buffer, len))
			throw error(hProv, "CPDecrypt");
		return copyWritten(buffer, readDword(len));
	}

	public static byte[] cpGenRandom(Number hProv, int length)
	{
		byte[] buffer = new byte[length];
		if (!library().CPGenRandom(toPointer(hProv), length, buffer))
			throw error(hProv, "CPGenRandom");
		return buffer;
	}

	/* ---------------------------------------------------------------- hashes and signatures */

	public static Number cpCreateHash(Number hProv, int algId, Number hKey, int flags)
	{
		byte[] phHash = newHandleBuffer();
		if (!library().CPCreateHash(toPointer(hProv), algId, toPointer(hKey), flags, phHash))
			throw error(hProv, "CPCreateHash");
		return readHandle(phHash);
	}

	public static void cpHashData(Number hProv, Number hHash, byte[] data, int length, int flags)
	{
		if (!library().CPHashData(toPointer(hProv), toPointer(hHash), data, length, flags))
			throw error(hProv, "CPHashData");
	}

	/**
	 * @param param - 2 gives the hash value
	 */
	public static byte[] cpGetHashParamData(Number hProv, Number hHash, final int param, final int flags)
	{
		final TumarCSPJNA l = library();
		final Pointer h = toPointer(hProv);
		final Pointer hh = toPointer(hHash);
		byte[] data = readData(new DataCall()
		{
			public boolean call(byte[] pbData, byte[] pdwDataLen)
			{
				return l.CPGetHashParam(h, hh, param, pbData, pdwDataLen, flags);
			}
		});
		if (data == null)
			throw error(hProv, "CPGetHashParam");
		return data;
	}

	public static void cpSetHashParam(Number hProv, Number hHash, int param, byte[] data, int flags)
	{
		if (!library().CPSetHashParam(toPointer(hProv), toPointer(hHash), param, data, flags))
			throw error(hProv, "CPSetHashParam");
	}

	/**
	 * Never throws; a 0 or null handle or an unloaded library is ignored.
	 */
	public static void cpDestroyHash(Number hProv, Number hHash)
	{
		TumarCSPJNA l = lib;
		if (l == null || hHash == null || hHash.longValue() == 0)
			return;
		try
		{
			l.CPDestroyHash(toPointer(hProv), toPointer(hHash));
		}
		catch (RuntimeException e)
		{
			// destroying is best effort
		}
	}

	/**
	 * Signs the hash with the container key of keySpec.
	 * @param description - sent as a zero-terminated Cp1251 string, null as NULL
	 * @return the signature
	 */
	public static byte[] cpSignHashData(Number hProv, Number hHash, final int keySpec, String description,
			final int flags)
	{
		final TumarCSPJNA l = library();
		final Pointer h = toPointer(hProv);
		final Pointer hh = toPointer(hHash);
		final byte[] desc = cString(description);
		byte[] signature = readData(new DataCall()
		{
			public boolean call(byte[] pbData, byte[] pdwDataLen)
			{
				return l.CPSignHash(h, hh, keySpec, desc, flags, pbData, pdwDataLen);
			}
		});
		if (signature == null)
			throw error(hProv, "CPSignHash");
		return signature;
	}

	/**
	 * @return 1 for a valid signature
	 * @throws CSPException when the signature does not verify or the call fails
	 */
	public static int cpVerifySignature(Number hProv, Number hHash, byte[] signature, int signatureLength,
			Number hPubKey, String description, int flags)
	{
		if (!library().CPVerifySignature(toPointer(hProv), toPointer(hHash), signature, signatureLength,
				toPointer(hPubKey), cString(description), flags))
			throw error(hProv, "CPVerifySignature");
		return 1;
	}

	/* ---------------------------------------------------------------- profiles and URLs */

	private static CONTINFOEX getContInfo(Number hProv, int param, CONTINFOEX info, int flags, String function)
	{
		if (!library().CPGetProvParam(toPointer(hProv), param, info, dword(info.size()), flags))
			throw error(hProv, function);
		return info;
	}

	/**
	 * Resolves a profile to its URL (or takes a URL) and puts a password or a key serial number in
	 * it; an empty or null value leaves that part of the URL as it is.
	 * @param urlOrProfile - URL, "profile://name" or a bare profile name
	 * @param mode - 0 value is a password, 1 value is a key serial number in hex
	 * @return the new URL
	 */
	public static String cpUrlToNewUrl(String urlOrProfile, String value, int mode, Number hProv)
	{
		if (mode != 0 && mode != 1)
			throw new IllegalArgumentException("Unknown URL mode: " + mode);
		CONTINFOEX info = new CONTINFOEX(urlOrProfile == null ? "" : urlOrProfile);
		if (value != null && value.trim().length() > 0)
		{
			if (mode == 0)
				info.setPass(DataConverter.stringToByteArray(value));
			else
				info.setSn(UtilCM.hex2array(value.trim()));
		}
		getContInfo(hProv, PP_URL_TO_NEW_URL, info, mode, "cpUrlToNewUrl");
		return StructUtil.getString(info.url);
	}

	/**
	 * Builds the URL of a key container from its fields; nothing is stored.
	 * @return the URL
	 */
	public static String cpCreateUrl(String name, String dev, String user, String pass, String param, String cont,
			int algExch, int algSign, Number hProv)
	{
		CONTINFOEX info = new CONTINFOEX(name, dev, user, pass, param, cont, algExch, algSign);
		getContInfo(hProv, PP_CREATE_URL, info, 0, "cpCreateUrl");
		return StructUtil.getString(info.url);
	}

	/**
	 * Builds the URL as {@link #cpCreateUrl} does and registers it in the CSP under the profile name.
	 * @return the URL of the profile
	 */
	public static String cpCreateProfile(String name, String dev, String user, String pass, String param, String cont,
			int algExch, int algSign, Number hProv)
	{
		String url = cpCreateUrl(name, dev, user, pass, param, cont, algExch, algSign, hProv);
		PROFILE_URL profileUrl = new PROFILE_URL(name, url);
		if (!library().CPSetProvParam(toPointer(hProv), PP_PROFILE_URL, profileUrl, 0))
			throw error(hProv, "cpCreateProfile");
		return url;
	}

	/**
	 * Reads one field of a URL (or of a profile's URL).
	 * @param type - 0 password, 1 key serial number (bytes), 2 name, 3 device, 4 user, 5 device
	 * parameter, 6 container type, 7 exchange and 8 signature algorithm, 9 serial number length (the
	 * three as 4-byte big-endian ints), 10 alternative device; the texts in Cp1251 without zeros
	 */
	public static byte[] cpGetDataFromUrl(Number hProv, String url, int type)
	{
		CONTINFOEX info = getContInfo(hProv, PP_URL_FIELDS, new CONTINFOEX(url == null ? "" : url), 0,
				"cpGetDataFromUrl");
		switch (type)
		{
			case 0:
				return text(info.pass);
			case 1:
				return Arrays.copyOf(info.sn, Math.max(0, Math.min(info.sn_size, info.sn.length)));
			case 2:
				return text(info.name);
			case 3:
				return text(info.dev);
			case 4:
				return text(info.user);
			case 5:
				return text(info.param);
			case 6:
				return text(info.cont);
			case 7:
				return UtilCM.intToByte(info.alg_exch, 1);
			case 8:
				return UtilCM.intToByte(info.alg_sign, 1);
			case 9:
				return UtilCM.intToByte(info.sn_size, 1);
			case 10:
				return text(info.alt_dev);
			default:
				throw new IllegalArgumentException("Unknown URL field type: " + type);
		}
	}

	private static byte[] text(byte[] field)
	{
		return Arrays.copyOf(field, DataConverter.getSizeWithoutNulls(field, 0));
	}
}
