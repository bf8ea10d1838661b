package kz.prilano.crypto;

/**
 * A signer working on a hash computed by the caller. Unlike BouncyCastle's DSA interface, the
 * signature travels as the byte string the signing backend produces (for GOST keys r and s
 * together, in the backend's byte order) rather than as a pair of integers.
 */
public interface DSA {
    /**
     * Must be called before generating or verifying. The params type each implementation accepts
     * is its own.
     *
     * @param forSigning true for signing, false for verification.
     * @param param the key and the settings the signer needs.
     */
    public void init(boolean forSigning, CipherParameters param);

    /**
     * sign the passed in hash.
     *
     * @param hash the hash of the message to be signed.
     * @return the encoded signature.
     */
    public byte[] generateSignature(byte[] hash);

    /**
     * verify the hash against the passed in signature.
     *
     * @param hash the hash of the message that was signed.
     * @param sig the signature as generateSignature returns it.
     * @return true if the signature is valid for the hash, false otherwise.
     */
    public boolean verifySignature(byte[] hash, byte[] sig);
}
