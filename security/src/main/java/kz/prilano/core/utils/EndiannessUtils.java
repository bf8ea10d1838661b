package kz.prilano.core.utils;

import java.nio.ByteOrder;

public class EndiannessUtils {
    /**
     * This method get byte order mask of java.nio.ByteOrder
     * and return endinanness
     */
    public ByteOrder getEndianness(byte[] bytes) {
        // Needs at least two bytes. FE FF means big-endian and FF FE means little-endian; anything
        // else throws.
        if (bytes[0] == (byte) 0xFE && bytes[1] == (byte) 0xFF) {
            return ByteOrder.BIG_ENDIAN;
        } else if (bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xFE) {
            return ByteOrder.LITTLE_ENDIAN;
        }
        throw new IllegalArgumentException("Bytes not contains byte order mask");
    }

    /**
     * This method change endianness of the bytes array.
     * Good for swap 16-bits words,
     * e.g. 314F2D29 will transform into 4F31292D
     */
    public byte[] changeEndianness(byte[] array) {
        if (array == null) return null;
        byte[] result = new byte[array.length];
        // Swaps each byte pair into a new array. The length must be even, because an odd length
        // throws on the last byte.
        for (int i = 0; i < array.length; i += 2) {
            result[i + 1] = array[i];
            result[i] = array[i + 1];
        }
        return result;
    }
}
