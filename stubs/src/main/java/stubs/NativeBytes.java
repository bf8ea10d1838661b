/*
 * The byte[] arguments of the JNI stand-ins stubs.pkcs.PkcsLibrary and stubs.plugin.Token: text
 * ends at the first zero, and handles and sizes are 4 or 8 bytes (the array's length) in native
 * byte order.
 */
package stubs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class NativeBytes {

    private NativeBytes() {
    }

    public static String text(byte[] zeroTerminated) {
        int n = 0;
        while (n < zeroTerminated.length && zeroTerminated[n] != 0)
            n++;
        return new String(zeroTerminated, 0, n, StandardCharsets.US_ASCII);
    }

    public static long handle(byte[] b) {
        ByteBuffer buf = ByteBuffer.wrap(b).order(ByteOrder.nativeOrder());
        return b.length == 8 ? buf.getLong() : buf.getInt();
    }

    public static void put(byte[] out, long value) {
        ByteBuffer buf = ByteBuffer.wrap(out).order(ByteOrder.nativeOrder());
        if (out.length == 8)
            buf.putLong(value);
        else
            buf.putInt((int) value);
    }
}
