package kz.prilano.jce.provider;

import java.security.PublicKey;

/**
 * RSA public key of a PKCS#11 token key pair, held as its value on the token: the CKA_MODULUS
 * bytes (big-endian). The exponent is PKCS11Utils.publicExponent, the one the token keys are
 * generated with.
 */
public class PKCS11PublicKey implements PublicKey {

    private static final long serialVersionUID = -2957139120460264536L;

    private final byte[] value;

    /**
     * @param value the modulus, as PKCS11Utils.getPublicKeyValue reads it; stored as given
     */
    public PKCS11PublicKey(byte[] value) {
        this.value = value;
    }

    @Override
    public String getAlgorithm() {
        return "RSA";
    }

    /**
     * Not an X.509 SubjectPublicKeyInfo: the bare modulus.
     */
    @Override
    public String getFormat() {
        return "RAW";
    }

    /**
     * Returns the modulus as given to the constructor; PKCS11Utils.getPublicKey and
     * createPublicKey take this value back to the token.
     */
    @Override
    public byte[] getEncoded() {
        return value;
    }
}
