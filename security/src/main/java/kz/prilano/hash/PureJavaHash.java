/*
 * Hashes a whole byte array with GOST3411Digest in one update-then-doFinal pass and returns the
 * 32-byte result.
 */
package kz.prilano.hash;

public class PureJavaHash {
    public byte[] generateHashGost(byte[] data) {
        byte[] hash = new byte[32];
        GOST3411Digest gost3411Digest = new GOST3411Digest();
        gost3411Digest.update(data, 0, data.length);
        gost3411Digest.doFinal(hash, 0);
        return hash;
    }
}
