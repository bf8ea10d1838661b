/*
 * Stand-in for the native TumarCSP (part of stubs.tumarcsp, see TumarCsp): reads and writes the
 * caller's native buffers through JNA. DWORDs are 4 bytes and handles pointer-sized, both in native
 * byte order; an address of 0 is a NULL pointer.
 */
package stubs.tumarcsp;

import java.nio.charset.Charset;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.Pack;
import org.bouncycastle.util.Strings;
import org.bouncycastle.util.encoders.Hex;

final class Mem {

    static final Charset CP1251 = Charset.forName("Cp1251");

    static Pointer at(long address) {
        return new Pointer(address);
    }

    static int dword(long address) {
        return at(address).getInt(0);
    }

    static void setDword(long address, int value) {
        at(address).setInt(0, value);
    }

    static void setHandle(long address, long handle) {
        if (address == 0)
            throw CspException.of(CspException.ERROR_INVALID_PARAMETER, "NULL out-handle");
        if (Native.POINTER_SIZE == 8)
            at(address).setLong(0, handle);
        else
            at(address).setInt(0, (int) handle);
    }

    static byte[] bytes(long address, int length) {
        if (length <= 0)
            return new byte[0];
        if (address == 0)
            throw CspException.of(CspException.ERROR_INVALID_PARAMETER, "NULL data");
        return at(address).getByteArray(0, length);
    }

    static void write(long address, byte[] data) {
        at(address).write(0, data, 0, data.length);
    }

    /** Zero-terminated text, at most max bytes. */
    static byte[] cBytes(long address, int max) {
        if (address == 0)
            return new byte[0];
        Pointer p = at(address);
        int n = 0;
        while (n < max && p.getByte(n) != 0)
            n++;
        return p.getByteArray(0, n);
    }

    static String cString(long address, Charset charset) {
        return new String(cBytes(address, 1 << 16), charset);
    }

    static int beInt(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    static byte[] be(int v) {
        return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
    }

    static int leInt(byte[] b, int off) {
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16) | ((b[off + 3] & 0xFF) << 24);
    }

    static void putLe(byte[] b, int off, int v) {
        Pack.intToLittleEndian(v, b, off);
    }

    static byte[] reverse(byte[] b) {
        return Arrays.reverse(b);
    }

    /** Unsigned big-endian value in exactly len bytes. */
    static byte[] fixed(java.math.BigInteger v, int len) {
        return BigIntegers.asUnsignedByteArray(len, v);
    }

    static String hex(byte[] b) {
        return Strings.toUpperCase(Hex.toHexString(b));
    }

    static byte[] unhex(String s) {
        s = s.trim();
        return Hex.decode(s.length() % 2 != 0 ? "0" + s : s);
    }

    static byte[] concat(byte[]... parts) {
        return Arrays.concatenate(parts);
    }

    private Mem() {
    }
}
