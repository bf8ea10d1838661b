/*
 * Replaces characters in a string using parallel lookup tables. Each table holds either two-byte
 * code units, which are compared in the string's UTF-16 byte form, or plain chars, which are
 * compared directly. Both convert methods match each input element against the source table and
 * write the element at the same index of the target table, so each pair of tables must line up
 * position by position. In the byte path, the endianness helper decides which byte of each pair
 * comes first.
 */
package kz.prilano.core.convertors;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

import kz.prilano.core.utils.EndiannessUtils;

public class CharacterEncodingConvertor {

    /**
     * Byte tables hold one code unit per two bytes, high byte first, so unit k sits at indexes 2k
     * and 2k+1. The two tables are used as a source and target pair with convert(String, byte[],
     * byte[]).
     */
    public final static byte[] tablePart1251k =
            {(byte) 0x04, (byte) 0xB0, (byte) 0x04, (byte) 0x92, (byte) 0x04, (byte) 0x93, (byte) 0x04, (byte) 0xE8, (byte) 0x04, (byte) 0xA2, (byte) 0x04, (byte) 0x9A, (byte) 0x04, (byte) 0xBA, (byte) 0x04, (byte) 0xAE, (byte) 0x04, (byte) 0xB1, (byte) 0x04, (byte) 0xE9, (byte) 0x04, (byte) 0xA3, (byte) 0x04, (byte) 0x9B, (byte) 0x04, (byte) 0xBB, (byte) 0x04, (byte) 0xAF, (byte) 0x04, (byte) 0x96, (byte) 0x04, (byte) 0xB2, (byte) 0x04, (byte) 0xB3, (byte) 0x04, (byte) 0x97, (byte) 0x04, (byte) 0xD8, (byte) 0x04, (byte) 0xD9};
    public final static byte[] tablePart1251 =
            {(byte) 0x04, (byte) 0x02, (byte) 0x04, (byte) 0x03, (byte) 0x04, (byte) 0x53, (byte) 0x04, (byte) 0x09, (byte) 0x04, (byte) 0x0A, (byte) 0x04, (byte) 0x0C, (byte) 0x04, (byte) 0x0B, (byte) 0x04, (byte) 0x0F, (byte) 0x04, (byte) 0x52, (byte) 0x04, (byte) 0x59, (byte) 0x04, (byte) 0x5A, (byte) 0x04, (byte) 0x5C, (byte) 0x04, (byte) 0x5B, (byte) 0x04, (byte) 0x5F, (byte) 0x04, (byte) 0x08, (byte) 0x04, (byte) 0x90, (byte) 0x04, (byte) 0x91, (byte) 0x04, (byte) 0x58, (byte) 0x04, (byte) 0x05, (byte) 0x04, (byte) 0x55};
    /**
     * Both char arrays have twenty entries and are matched by index, so entry k of one maps to
     * entry k of the other.
     */
    public static final char[] kazChars = {'\u04B0', '\u0492', '\u0493', '\u04E8', '\u04A2', '\u049A', '\u04BA', '\u04AE', '\u04B1', '\u04E9', '\u04A3', '\u049B', '\u04BB', '\u04AF', '\u0496', '\u04B2', '\u04B3', '\u0497', '\u04D8', '\u04D9'};
    public static final char[] rusChars = {'\u0402', '\u0403', '\u0453', '\u0409', '\u040A', '\u040C', '\u040B', '\u040F', '\u0452', '\u0459', '\u045A', '\u045C', '\u045B', '\u045F', '\u0408', '\u0490', '\u0491', '\u0458', '\u0405', '\u0455'};
    private EndiannessUtils endiannessUtils = new EndiannessUtils();

    /**
     * toTable must be at least as long as fromTable, because the index matched in fromTable is
     * read from toTable. An odd fromTable length ends in an ArrayIndexOutOfBoundsException,
     * because j+1 is read.
     */
    public String convert(String data, byte[] fromTable, byte[] toTable) throws UnsupportedEncodingException {
        if (fromTable == null) {
            throw new IllegalArgumentException("fromTable parameter must not be null");
        }
        if (toTable == null) {
            throw new IllegalArgumentException("toTable parameter must not be null");
        }
        // The UNICODE charset is UTF-16 with a byte-order mark, so the array starts with the mark
        // and then holds two bytes per code unit. The mark's pair also goes through the table
        // match.
        byte[] unicodeString = data.getBytes("UNICODE");
        ByteOrder byteOrder = null;
        for (int i = 0; i < unicodeString.length; i += 2) {
            if (i == 0) {
                // The byte order is read once, from the whole array, before the first pair is
                // checked, and is reused for every later pair.
                byteOrder = endiannessUtils.getEndianness(unicodeString);
            }
            // The inner loop does not stop at a match, so a replaced unit is checked against the
            // remaining table pairs and can be replaced again if a later source pair equals it.
            for (int j = 0; (j < fromTable.length); j += 2) {
                if (byteOrder.equals(ByteOrder.BIG_ENDIAN)) {
                    if ((unicodeString[i] == fromTable[j]) && (unicodeString[i + 1] == fromTable[j + 1])) {
                        unicodeString[i] = toTable[j];
                        unicodeString[i + 1] = toTable[j + 1];
                    }
                } else {
                    // If the order is neither big- nor little-endian, no unit is replaced.
                    if (byteOrder.equals(ByteOrder.LITTLE_ENDIAN)) {
                        // In little-endian order the low byte comes first, so each table pair is
                        // compared and written with its bytes swapped. For example, a source pair
                        // 0x12,0x34 matches string bytes 0x34,0x12.
                        if ((unicodeString[i] == fromTable[j + 1]) && (unicodeString[i + 1] == fromTable[j])) {
                            unicodeString[i] = toTable[j + 1];
                            unicodeString[i + 1] = toTable[j];
                        }
                    }
                }
            }
        }
        // Decoding with the same charset reads the byte-order mark back, so it does not appear in
        // the result.
        return new String(unicodeString, "UNICODE");
    }

    /**
     * Unlike the byte version, each char is replaced at most once: the first matching index in
     * fromChars wins, and toChars must be at least as long as fromChars.
     */
    public String convert(String data, char[] fromChars, char[] toChars) throws UnsupportedEncodingException {
        if (fromChars == null) {
            throw new IllegalArgumentException("fromChars parameter must not be null");
        }
        if (toChars == null) {
            throw new IllegalArgumentException("toChars parameter must not be null");
        }
        // Working on a copy leaves data unchanged. For example, with fromChars {'a','b'} and
        // toChars {'x','y'}, "abc" becomes "xyc".
        char[] chars = new char[data.length()];
        data.getChars(0, data.length(), chars, 0);
        for (int i = 0; i < chars.length; i++) {
            for (int j = 0; j < fromChars.length; j++) {
                if (chars[i] == fromChars[j]) {
                    chars[i] = toChars[j];
                    break;
                }
            }
        }
        return new String(chars);
    }
}
