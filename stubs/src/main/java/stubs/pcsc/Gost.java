/*
 * Stand-in for the GOST 34.310 (GOST R 34.10-2001) engine of the stand-in tokens (part of the
 * PC/SC stand-in, see PcscProvider): key pairs on the CryptoPro A curve, which both token key
 * algorithms (01 "param A" and 04 "param A EX") use, and signatures computed with BouncyCastle.
 * Byte orders are those the library expects of a card: the public key is X|Y, each 32 bytes
 * big-endian (CreatePublicKeyHelper reverses each half into the CSP's key blob), and a signature
 * is in the TumarCSP stand-in's own layout (cspSignature), which the token classes pass on as
 * they need.
 */
package stubs.pcsc;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECGOST3410Signer;
import org.bouncycastle.util.BigIntegers;

final class Gost {

    private static final ECDomainParameters CURVE_A = new ECDomainParameters(
            ECGOST3410NamedCurves.getByOIDX9(CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_A));
    private static final SecureRandom RANDOM = new SecureRandom();

    private Gost() {
    }

    static AsymmetricCipherKeyPair generate() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(CURVE_A, RANDOM));
        return generator.generateKeyPair();
    }

    /** X|Y, each 32 bytes big-endian. */
    static byte[] publicKey(AsymmetricCipherKeyPair pair) {
        byte[] point = ((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false);
        return Arrays.copyOfRange(point, 1, point.length);
    }

    /** Signs the 32-byte hash value read as the CSP stand-in reads it (a little-endian number). */
    static byte[] sign(AsymmetricCipherKeyPair pair, byte[] hash) {
        ECGOST3410Signer signer = new ECGOST3410Signer();
        signer.init(true, new ParametersWithRandom(pair.getPrivate(), RANDOM));
        BigInteger[] rs = signer.generateSignature(hash);
        return cspSignature(rs[0], rs[1]);
    }

    /** The CSP stand-in's signature layout: r|s, each 32 bytes little-endian. */
    static byte[] cspSignature(BigInteger r, BigInteger s) {
        return reverseHalves(StubCard.concat(BigIntegers.asUnsignedByteArray(32, r), BigIntegers.asUnsignedByteArray(32, s)));
    }

    /** Each half reversed (the JaCarta's order; the library's UtilCM.reverseParts undoes it). */
    static byte[] reverseHalves(byte[] x) {
        byte[] ret = new byte[x.length];
        int half = x.length / 2;
        for (int i = 0; i < half; i++) {
            ret[i] = x[half - 1 - i];
            ret[half + i] = x[x.length - 1 - i];
        }
        return ret;
    }
}
