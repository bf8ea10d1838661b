/*
 * Stand-in for the native TumarCSP (part of stubs.tumarcsp, see TumarCsp): reads and writes the
 * caller's native buffers through JNA. DWORDs are 4 bytes and handles pointer-sized, both in native
 * byte order; an address of 0 is a NULL pointer.
 */
package stubs.tumarcsp;

import java.nio.charset.Charset;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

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
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >>> 8);
        b[off + 2] = (byte) (v >>> 16);
        b[off + 3] = (byte) (v >>> 24);
    }

    static byte[] reverse(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++)
            r[i] = b[b.length - 1 - i];
        return r;
    }

    /** Unsigned big-endian value in exactly len bytes. */
    static byte[] fixed(java.math.BigInteger v, int len) {
        byte[] raw = v.toByteArray();
        byte[] out = new byte[len];
        int copy = Math.min(raw.length, len);
        System.arraycopy(raw, raw.length - copy, out, len - copy, copy);
        return out;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02X", x & 0xFF));
        return sb.toString();
    }

    static byte[] unhex(String s) {
        s = s.trim();
        if (s.length() % 2 != 0)
            s = "0" + s;
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++)
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return out;
    }

    static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts)
            n += p.length;
        byte[] out = new byte[n];
        int o = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, o, p.length);
            o += p.length;
        }
        return out;
    }

    private Mem() {
    }
}
