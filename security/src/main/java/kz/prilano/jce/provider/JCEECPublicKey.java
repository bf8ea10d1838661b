package kz.prilano.jce.provider;

import java.security.PublicKey;

import kz.prilano.asn1.ASN1InputStream;
import kz.prilano.asn1.DERObject;
import kz.prilano.asn1.x509.SubjectPublicKeyInfo;

/**
 * Public key as the provider keeps it: the encoded bytes exactly as they came (a
 * SubjectPublicKeyInfo for GOST keys, the key blob or the bare key for others) and the OID of the
 * key's algorithm or parameter set. The bytes go to the CSP unchanged (cpImportKey), so no
 * re-encoding happens here.
 */
public class JCEECPublicKey implements PublicKey {

    private final byte[] data;

    private final String oid;

    private final String format;

    /**
     * @param data the encoded key, kept as given
     * @param oid the algorithm OID of the key, returned by getAlgorithm
     */
    public JCEECPublicKey(byte[] data, String oid) {
        this.data = data;
        this.oid = oid;
        this.format = isSubjectPublicKeyInfo(data) ? "X.509" : "RAW";
    }

    /**
     * Returns the OID given at construction, not an algorithm name.
     */
    @Override
    public String getAlgorithm() {
        return oid;
    }

    /**
     * "X.509" when the bytes are one DER SubjectPublicKeyInfo, otherwise "RAW".
     */
    @Override
    public String getFormat() {
        return format;
    }

    @Override
    public byte[] getEncoded() {
        return data == null ? null : data.clone();
    }

    private static boolean isSubjectPublicKeyInfo(byte[] data) {
        if (data == null || data.length == 0) {
            return false;
        }
        try {
            ASN1InputStream in = new ASN1InputStream(data);
            DERObject obj = in.readObject();
            // Trailing bytes after the structure mean the data is something else.
            if (obj == null || in.readObject() != null) {
                return false;
            }
            SubjectPublicKeyInfo.getInstance(obj);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
