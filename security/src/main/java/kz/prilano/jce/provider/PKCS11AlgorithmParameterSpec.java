/*
 * Carries the settings read by PKCS11KeyPairGenerator.initialize: the PIN, the key label, the RSA
 * modulus size and whether the pair may also encrypt and decrypt.
 */
package kz.prilano.jce.provider;

import java.security.spec.AlgorithmParameterSpec;

public class PKCS11AlgorithmParameterSpec implements AlgorithmParameterSpec {

    /**
     * keyType codes accepted by the constructor: 3, 4 and 5 map to 1024-, 1536- and 2048-bit
     * moduli.
     */
    public static final int TYPE_RSA_KEY_1024 = 3;
    public static final int TYPE_RSA_KEY_1536 = 4;
    public static final int TYPE_RSA_KEY_2048 = 5;

    private char[] pass;
    private String keyLabel;
    private int keySize;
    private boolean isKeyExchange;

    public PKCS11AlgorithmParameterSpec(char[] pass, String keyLabel, int keyType, boolean isKeyExchange) {
        // The PIN array is stored as given, and getPass returns that same array.
        this.pass = pass;
        this.keyLabel = keyLabel;
        this.isKeyExchange = isKeyExchange;
        switch (keyType) {
            case TYPE_RSA_KEY_1024:
                this.keySize = 1024;
                break;
            case TYPE_RSA_KEY_1536:
                this.keySize = 1536;
                break;
            case TYPE_RSA_KEY_2048:
                this.keySize = 2048;
                break;
            default:
                // Any other keyType is rejected, including a bit count such as 2048 passed
                // directly.
                throw new IllegalArgumentException("Wrong keyType");
        }
    }

    public char[] getPass() {
        return pass;
    }

    public String getKeyLabel() {
        return keyLabel;
    }

    public int getKeySize() {
        return keySize;
    }

    public boolean isKeyExchange() {
        return isKeyExchange;
    }
}
