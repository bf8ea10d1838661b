package kz.prilano.jce.provider;

import java.security.PrivateKey;

/**
 * RSA private key kept on a PKCS#11 token. Only the reference is held: the key's CKA_LABEL, the
 * user PIN that opens a session to use it, and its length in bytes (the modulus length, which is
 * also the signature length). Nothing on the token is opened or checked here.
 */
public class PKCS11PrivateKey implements PrivateKey {

    private static final long serialVersionUID = 6204716365405934327L;

    private final String label;
    /**
     * The caller's array is stored as given, not copied.
     */
    private final char[] pin;
    private final int length;

    public PKCS11PrivateKey(String label, char[] pin, int len) {
        this.label = label;
        this.pin = pin;
        this.length = len;
    }

    public String getLabel() {
        return label;
    }

    public char[] getPin() {
        return pin;
    }

    /**
     * @return the modulus length in bytes, e.g. 256 for a 2048-bit key
     */
    public int getLength() {
        return length;
    }

    @Override
    public String getAlgorithm() {
        return "RSA";
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        // No key material leaves the token.
        return new byte[0];
    }
}
