/*
 * Stand-in for the native TumarCSP (part of stubs.tumarcsp, see TumarCsp): key parameters.
 * Get: 7 algorithm id, 15 public key (PKCS#1 RSAPublicKey for RSA, the PUBLICKEYBLOB otherwise),
 * 26 certificate, 52 serial number (of the key in its container, else of its certificate), 68 CA
 * certificate, 104/105 certificate validity ("yyyyMMddHHmmssZ", UTC), 106 issuer and 107 subject
 * name (Cp1251). Numbers are 4 bytes big-endian. A certificate the key has not got reads as no
 * data (size 0).
 * Set: 26 certificate, 68 CA certificate (DER; stored with a container key), 67 (after CPGenKey;
 * the key is already stored, nothing to do).
 */
package stubs.tumarcsp;

final class KeyParams {

    static boolean get(CspKey k, int param, long pData, long pLen) {
        byte[] v;
        switch (param) {
            case 7:
                v = Mem.be(k.algId);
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
        TumarCsp.out(pData, pLen, v);
        return true;
    }

    static boolean set(CspKey k, int param, long pData) {
        switch (param) {
            case 26:
            case 68:
                k.setCertificate(Cmp.der(pData), param == 68);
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

    private KeyParams() {
    }
}
