package kz.prilano.tumarcsp;

import java.nio.ByteOrder;

/**
 * Constants shared by the TumarCSP callers: the byte order of this CPU as a UtilCM type code, the
 * function table argument of CPAcquireContext and the JNA name of the library on Android.
 */
public final class LibraryWrapper
{
	/**
	 * UtilCM type code of the native byte order: 0 (little-endian) when sun.cpu.endian is
	 * "little", otherwise 1 (big-endian). Without the property the order of the running JVM decides.
	 */
	public static final int SUN_CPU_ENDIAN = getCpuEndian();

	/**
	 * Value of the reserved function table argument (pVTable) of CPAcquireContext; 0 is sent as a
	 * NULL pointer.
	 */
	public static final int PV_TABLE = 0;

	/**
	 * JNA library name used on Android, where the library is found by name (libcptumar_r.so)
	 * rather than by path.
	 */
	public static final String LIBRARY_NAME = "cptumar_r";

	private LibraryWrapper()
	{
	}

	private static int getCpuEndian()
	{
		String endian = System.getProperty("sun.cpu.endian");
		if (endian == null)
			return ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? 0 : 1;
		return "little".equalsIgnoreCase(endian.trim()) ? 0 : 1;
	}
}
