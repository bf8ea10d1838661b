/*
 * Stand-in for the native TumarCSP (part of stubs.tumarcsp, see TumarCsp): key parameters.
 * Get: 1 IV (session keys), 7 algorithm id, 8 block and 9 key length in bits, 15 public key (PKCS#1
 * RSAPublicKey for RSA, the PUBLICKEYBLOB otherwise), 26 certificate, 52 serial number (of the key
 * in its container, else of its certificate), 68 CA certificate, 104/105 certificate validity
 * ("yyyyMMddHHmmssZ", UTC), 106 issuer and 107 subject name (Cp1251). Numbers are 4 bytes
 * big-endian. A certificate the key has not got reads as no data (size 0).
 * Set: 1 IV, 26 certificate, 68 CA certificate (DER; stored with a container key), 67 (after
 * CPGenKey; the key is already stored, nothing to do).
 */
package stubs.tumarcsp;

final class KeyParams {

    static boolean get(CspContext ctx, CspKey k, int param, long pData, long pLen) {
        byte[] v;
        switch (param) {
            case 1:
                if (k.type != CspKey.Type.SESSION)
                    throw CspException.of(CspException.NTE_BAD_TYPE, "no IV");
                v = k.iv.clone();
                break;
            case 7:
                v = Mem.be(k.algId);
                break;
            case 8:
                if (k.type != CspKey.Type.SESSION)
                    throw CspException.of(CspException.NTE_BAD_TYPE, "not a block cipher key");
                v = Mem.be(64);
                break;
            case 9:
                v = Mem.be(k.type == CspKey.Type.SESSION ? 256
                        : k.kind == Algs.Kind.RSA ? k.rsaPub.getModulus().bitLength() : 8 * k.coordLength());
                break;
            case 15:
                if (k.type == CspKey.Type.SESSION)
                    throw CspException.of(CspException.NTE_BAD_TYPE, "a session key has no public key");
                v = k.publicKeyParam();
                break;
            case 26:
                v = orEmpty(k.certificate());
                break;
            case 52:
                v = k.serial != null ? Mem.unhex(k.serial) : orEmpty(k.certField(52));
                break;
            case 68:
                v = orEmpty(k.caCertificate());
                break;
            case 104:
            case 105:
            case 106:
            case 107:
                v = orEmpty(k.certField(param));
                break;
            default:
                throw CspException.of(CspException.NTE_BAD_TYPE, "key parameter " + param);
        }
        TumarCsp.out(pData, pLen, v, false);
        return true;
    }

    static boolean set(CspContext ctx, CspKey k, int param, long pData) {
        switch (param) {
            case 1:
                if (k.type != CspKey.Type.SESSION)
                    throw CspException.of(CspException.NTE_BAD_TYPE, "no IV");
                k.iv = Mem.bytes(pData, 8);
                k.cipher = null;
                return true;
            case 26:
            case 68:
                k.setCertificate(der(pData), param == 68);
                return true;
            case 67:
                return true;
            default:
                throw CspException.of(CspException.NTE_BAD_TYPE, "key parameter " + param);
        }
    }

    private static byte[] orEmpty(byte[] b) {
        return b == null ? new byte[0] : b;
    }

    /** A DER certificate at the address; its own header tells its length (the call has no length). */
    private static byte[] der(long p) {
        if (p != 0 && Mem.bytes(p, 1)[0] != 0x30)
            throw CspException.of(CspException.NTE_BAD_DATA, "not a DER certificate");
        byte[] der = Cmp.der(p);
        try {
            org.bouncycastle.asn1.x509.Certificate.getInstance(der);
        } catch (RuntimeException e) {
            throw CspException.of(CspException.NTE_BAD_DATA, "not a certificate: " + e.getMessage());
        }
        return der;
    }

    private KeyParams() {
    }
}
