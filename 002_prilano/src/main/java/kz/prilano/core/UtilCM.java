package kz.prilano.core;

import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class UtilCM {
    public final static String hexChars = "0123456789ABCDEF";

    /**
     * Only the low eight bits of i are used, so a sign-extended byte still works. For example,
     * (byte)0xAB is -85, and (-85 >> 4) & 0x0F is 0xA, which produces "AB".
     */
    static public String toHexByte(int i) {
        return "" + hexChars.charAt((i >> 4) & 0x0F) + hexChars.charAt(i & 0x0F);
    }

    public String getHexString(byte b[]) {
        String result = "";
        for (int i = 0; i < b.length; i++) {
            // Adding 0x100 forces three hex digits, so substring(1) keeps the leading zero: 0x0A
            // becomes "10a", then "0a". The output is lower case, unlike array2hex.
            result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
        }
        return result;
    }

    /**
     * Expects an even number of hex digits. An odd length throws on the last pair.
     */
    static public byte[] hex2array(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Преобразование массива байт в шестнадцатеричное представление
     */
    static public String array2hex(byte[] a) {
        String ret = new String();
        int i = 0;
        while (i < a.length) {
            ret += toHexByte(a[i++]);
        }
        return ret;
    }

    /**
     * Преобразование массива байт в шестнадцатеричное представление
     */
    static public String array2hex(byte[] a, int frst) {
        // frst must not exceed a.length. "..." is appended even when every byte was shown.
        String ret = new String();
        int i = 0;
        while (i < frst) {
            ret += toHexByte(a[i++]);
        }
        ret += "...";
        return ret;
    }

    /**
     * Преобразование четрырех байтов в целое число с увелением по BigEndian(i.e. 0x00 00 00 FF)
     *
     * @return int extended big endian
     */
    @Deprecated
    static public int byteToInt(byte[] x, int offset) {
        return byteToInt(x, offset, 1);
    }

    /**
     * Reads four bytes starting at offset: type 0 is little-endian and type 1 is big-endian. For
     * example, 00 00 01 02 gives 258 with type 1 and 0x02010000 with type 0. The top byte needs no
     * mask because shifting it by 24 drops its sign bits.
     */
    static public int byteToInt(byte[] x, int offset, int type) {
        switch (type) {
            case 0:
                return (int) x[offset++] & 0xFF | ((int) x[offset++] & 0xFF) << 8 | ((int) x[offset++] & 0xFF) << 16 | ((int) x[offset++] << 24);
            case 1:
                return ((int) x[offset++] << 24) | (((int) x[offset++] & 0xFF) << 16) | (((int) x[offset++] & 0xFF) << 8) | (int) x[offset++] & 0xFF;
            default:
                throw new IllegalArgumentException("Illegal type: " + type);
        }
    }

    /**
     * Преобразование целого числа в четыре байта с увеличением по BigEndian (i.e. 0xFF 00 00 00)
     *
     * @return byte[] extended big endian
     */
    @Deprecated
    static public byte[] intToByte(int x) {
        return intToByte(x, 1);
    }

    /**
     * Inverse of byteToInt with the same type codes. For example, 258 with type 1 gives 00 00 01
     * 02.
     */
    static public byte[] intToByte(int x, int type) {
        byte[] out = new byte[4];
        switch (type) {
            case 0:
                out[0] = (byte) (x);
                out[1] = (byte) (x >>> 8);
                out[2] = (byte) (x >>> 16);
                out[3] = (byte) (x >>> 24);
                return out;
            case 1:
                out[0] = (byte) (x >>> 24);
                out[1] = (byte) (x >>> 16);
                out[2] = (byte) (x >>> 8);
                out[3] = (byte) (x);
                return out;
            default:
                throw new IllegalArgumentException("Illegal type: " + type);
        }
    }

    /**
     * Формирование массива определенной длины из передаваемого массива
     */
    static public byte[] copyByte(byte[] x, int offset, int size) {
        byte[] out = new byte[size];
        System.arraycopy(x, offset, out, 0, size);
        return out;
    }

    static public byte[] inverseCopyByte(byte[] x, int offset, int size) {
        byte[] out = new byte[size];
        for (int i = 0; i < size; i++) {
            out[size - i - 1] = x[offset + i];
        }
        return out;
    }

    /**
     * Uses the same type codes as byteToInt: 0 returns the bytes reversed and 1 returns them in
     * order.
     */
    static public byte[] copyByte(byte[] x, int offset, int size, int type) {
        switch (type) {
            case 0:
                return inverseCopyByte(x, offset, size);
            case 1:
                return copyByte(x, offset, size);
            default:
                throw new IllegalArgumentException("Illegal type: " + type);
        }
    }

    @Deprecated
    static public String getFullProfileName(String profile, String passwd, int userMode) {
        return getUrl(profile, passwd, userMode);
    }

    /**
     * Получение полного профайла
     * (p12file=/sdcard/TumarCSP2/aaa.p12:savepwd=on:keytype=ex:password=root:prov=np)
     */
    static public String getUrl(String profile, String passwd, int userMode) {
        // Null or padded arguments become trimmed strings, so the native call never receives null.
        profile = profile == null ? "" : profile.trim();
        passwd = passwd == null ? "" : passwd.trim();
        //если в T_CryptContext указать пустую строку для пнрамера provider_name то будет выбран провайдер по умолчанию
        Number hProvLocal = TumarCspFunctions.cpAcquireContext("", 0xf0000000, LibraryWrapper.PV_TABLE);
        // The temporary provider handle is needed only for this conversion and is released before
        // returning.
        String url = TumarCspFunctions.cpUrlToNewUrl(profile, passwd, userMode, hProvLocal);
        TumarCspFunctions.cpReleaseContext(hProvLocal, 0);
        return url;
    }

}
