package kz.prilano.tumarcsp;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

import kz.prilano.core.UtilCM;

/**
 * Reads certificate fields in the forms the CSP side uses. A serial number comes as format 0, an
 * upper-case hex string of its DER INTEGER octets (the form of KeyParams' serial list, so the two
 * compare equal), or format 1, those octets as a byte array.
 */
public class CertificateFieldsResolver {

    public static final int FORMAT_HEX = 0;
    public static final int FORMAT_BYTES = 1;

    public Object getSerialNumber(X509Certificate certificate, Integer format) {
        return getSerialNumber(certificate.getSerialNumber(), format);
    }

    /**
     * The octets are BigInteger.toByteArray(), which is also the content of the DER INTEGER: a
     * serial whose top bit is set keeps its leading 00, e.g. 0x80 gives "0080".
     */
    public Object getSerialNumber(BigInteger serialNumber, Integer format) {
        byte[] octets = serialNumber.toByteArray();
        switch (format) {
            case FORMAT_HEX:
                return UtilCM.array2hex(octets);
            case FORMAT_BYTES:
                return octets;
            default:
                throw new IllegalArgumentException("Illegal format: " + format);
        }
    }
}
