package kz.prilano.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import com.sun.jna.Native;

import kz.prilano.asn1.ASN1InputStream;
import kz.prilano.asn1.x509.X509CertificateStructure;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;
import kz.prilano.x509.X509InstanceGetter;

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
                return x[offset++] & 0xFF | (x[offset++] & 0xFF) << 8 | (x[offset++] & 0xFF) << 16 | (x[offset++] << 24);
            case 1:
                return (x[offset++] << 24) | ((x[offset++] & 0xFF) << 16) | ((x[offset++] & 0xFF) << 8) | x[offset++] & 0xFF;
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

    /**
     * Returns a new array holding a followed by b. A null argument counts as an empty array.
     */
    static public byte[] concat(byte[] a, byte[] b) {
        if (a == null) {
            a = new byte[0];
        }
        if (b == null) {
            b = new byte[0];
        }
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * Writes a native handle (CSP key or context) as pointer-sized bytes, the form a CSP parameter
     * that refers to another handle expects: four bytes on a 32-bit process and eight on a 64-bit
     * one, in the byte order given by type (same codes as byteToInt).
     */
    static public byte[] addressToByte(Number address, int type) {
        if (Native.POINTER_SIZE == 8) {
            return longToByte(address.longValue(), type);
        }
        return intToByte(address.intValue(), type);
    }

    /**
     * Reads eight bytes starting at offset, with the type codes of byteToInt: 0 is little-endian
     * and 1 is big-endian.
     */
    static public long byteToLong(byte[] x, int offset, int type) {
        long ret = 0;
        switch (type) {
            case 0:
                for (int i = 7; i >= 0; i--) {
                    ret = (ret << 8) | ((long) x[offset + i] & 0xFF);
                }
                return ret;
            case 1:
                for (int i = 0; i < 8; i++) {
                    ret = (ret << 8) | ((long) x[offset + i] & 0xFF);
                }
                return ret;
            default:
                throw new IllegalArgumentException("Illegal type: " + type);
        }
    }

    /**
     * Inverse of byteToLong: eight bytes in the order given by type.
     */
    static public byte[] longToByte(long x, int type) {
        byte[] out = new byte[8];
        switch (type) {
            case 0:
                for (int i = 0; i < 8; i++) {
                    out[i] = (byte) (x >>> (8 * i));
                }
                return out;
            case 1:
                for (int i = 0; i < 8; i++) {
                    out[7 - i] = (byte) (x >>> (8 * i));
                }
                return out;
            default:
                throw new IllegalArgumentException("Illegal type: " + type);
        }
    }

    /**
     * Reads two bytes starting at offset as a signed short, with the type codes of byteToInt. For
     * example, 01 02 gives 258 with type 1 and 0x0201 with type 0.
     */
    static public short byteToShort(byte[] x, int offset, int type) {
        switch (type) {
            case 0:
                return (short) ((x[offset] & 0xFF) | ((x[offset + 1] & 0xFF) << 8));
            case 1:
                return (short) (((x[offset] & 0xFF) << 8) | (x[offset + 1] & 0xFF));
            default:
                throw new IllegalArgumentException("Illegal type: " + type);
        }
    }

    /**
     * Same as byteToShort, but the two bytes are read as unsigned (0..65535), as sizes need: FF F0
     * with type 1 gives 65520, not -16.
     */
    static public int byteToShortInt(byte[] x, int offset, int type) {
        return byteToShort(x, offset, type) & 0xFFFF;
    }

    /**
     * Inverse of byteToShort: two bytes in the order given by type.
     */
    static public byte[] shortToByte(short x, int type) {
        byte[] out = new byte[2];
        switch (type) {
            case 0:
                out[0] = (byte) (x);
                out[1] = (byte) (x >>> 8);
                return out;
            case 1:
                out[0] = (byte) (x >>> 8);
                out[1] = (byte) (x);
                return out;
            default:
                throw new IllegalArgumentException("Illegal type: " + type);
        }
    }

    /**
     * Splits x into two equal halves (X|Y of a public key, r|s of a signature) and, with type 0,
     * reverses the bytes within each half, keeping the halves in place: little-endian halves become
     * big-endian and back. Type 1 returns an unchanged copy, as copyByte does. The length must be
     * even.
     */
    static public byte[] reverseParts(byte[] x, int type) {
        if (x.length % 2 != 0) {
            throw new IllegalArgumentException("Odd length: " + x.length);
        }
        int half = x.length / 2;
        return concat(copyByte(x, 0, half, type), copyByte(x, half, half, type));
    }

    /**
     * Returns the DER certificate at the start of blob (trailing bytes, such as the padding of a
     * card file, are cut off), or null when blob does not begin with an X.509 certificate; callers
     * then treat the data as gzip-compressed.
     */
    static public byte[] getCertificateBlob(byte[] blob) {
        if (blob == null) {
            return null;
        }
        int len = derElementLength(blob, 0);
        if (len < 0) {
            return null;
        }
        byte[] der = copyByte(blob, 0, len);
        ASN1InputStream in = new ASN1InputStream(der);
        try {
            X509CertificateStructure.getInstance(in.readObject());
            return der;
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            // Parser errors on a SEQUENCE that is not a certificate (cast, missing field).
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing to release for an in-memory stream
            }
        }
    }

    /**
     * Reads the certificates of a blob holding DER elements one after another, each either a
     * certificate or a PKCS#7 structure with certificates (parsed by the "X.509" factory of
     * provider "GAMMA"). Reading stops at the first byte that does not start a complete DER
     * SEQUENCE, so zero padding after the last element is ignored.
     *
     * @throws CertificateException if the blob holds no such element or an element does not parse
     */
    static public List<Certificate> getCertificatesBlob(byte[] blob) throws CertificateException, NoSuchProviderException {
        List<Certificate> certs = new ArrayList<Certificate>();
        int offset = 0;
        int len;
        while (blob != null && (len = derElementLength(blob, offset)) > 0) {
            byte[] element = copyByte(blob, offset, len);
            if (getCertificateBlob(element) != null) {
                certs.add(X509InstanceGetter.getX509CertificateInstance(element));
            } else {
                CertificateFactory cf = CertificateFactory.getInstance("X.509", "GAMMA");
                certs.addAll(cf.generateCertificates(new ByteArrayInputStream(element)));
            }
            offset += len;
        }
        if (offset == 0) {
            throw new CertificateException("No certificate found in blob");
        }
        return certs;
    }

    /**
     * Total length (tag, length octets and contents) of the DER SEQUENCE starting at offset, or -1
     * when there is none or it runs past the end of x. Only definite lengths up to four length
     * octets are accepted.
     */
    static private int derElementLength(byte[] x, int offset) {
        if (offset + 2 > x.length || x[offset] != 0x30) {
            return -1;
        }
        int first = x[offset + 1] & 0xFF;
        int header = 2;
        long contents;
        if (first < 0x80) {
            contents = first;
        } else {
            int n = first & 0x7F;
            if (n == 0 || n > 4 || offset + 2 + n > x.length) {
                return -1;
            }
            contents = 0;
            for (int i = 0; i < n; i++) {
                contents = (contents << 8) | (x[offset + 2 + i] & 0xFF);
            }
            header += n;
        }
        long total = header + contents;
        if (offset + total > x.length) {
            return -1;
        }
        return (int) total;
    }

    /**
     * Makes a fresh random CKA_ID (20 bytes, the size of a SHA-1 key identifier) that links the
     * public and private objects of a generated PKCS#11 key pair.
     */
    static public byte[] makeIDKey() {
        byte[] id = new byte[20];
        new SecureRandom().nextBytes(id);
        return id;
    }

}
