/*
 * Verifies an elliptic-curve signature over a precomputed hash in GOST style, for the "gost"
 * choice of SignatureVerifier. verify passes its inputs through verifyVariants to verifyGost.
 * verifyGost reorders the bytes of the key, hash and signature and builds the curve and base point
 * from fixed constants. It then range-checks r and s and accepts when the x-coordinate of z1·G +
 * z2·Q, reduced modulo the order, equals r.
 */
package kz.prilano.hsm.crypto.software;

import java.math.BigInteger;

import kz.prilano.core.UtilCM;
import kz.prilano.hsm.crypto.software.ec.ECAlgorithms;
import kz.prilano.hsm.crypto.software.ec.ECConstants;
import kz.prilano.hsm.crypto.software.ec.ECCurve;
import kz.prilano.hsm.crypto.software.ec.ECFieldElement;
import kz.prilano.hsm.crypto.software.ec.ECPoint;
import kz.prilano.hsm.crypto.software.param.ECDomainParameters;
import kz.prilano.hsm.crypto.software.param.ECElipticCurveParametr;
import kz.prilano.hsm.crypto.software.param.ECPublicKeyParameters;

public class GostSignatureVerifier extends SignatureVerifier {

    private boolean verifyGost(byte[] publicKey, byte[] hash, byte[] sign) {
        boolean ret = false;
        try {
            /* Подготовка */

            publicKey = UtilCM.reverseParts(publicKey, 0);
            // Takes 32 bytes of the hash from offset 0; the reordering matters because BigInteger
            // below reads bytes big-endian.
            hash = UtilCM.inverseCopyByte(hash, 0, 32);
            sign = UtilCM.reverseParts(sign, 0);

            // The key is split into equal halves, X then Y; a 64-byte key gives 32 bytes each, and
            // an odd length drops the last byte.
            byte px[] = UtilCM.copyByte(publicKey, 0, publicKey.length / 2);
            byte py[] = UtilCM.copyByte(publicKey, publicKey.length / 2, publicKey.length / 2);

            // rBytes holds r and sBytes holds s, following the r|s layout.
            byte rBytes[] = UtilCM.copyByte(sign, 0, sign.length / 2);
            byte sBytes[] = UtilCM.copyByte(sign, sign.length / 2, sign.length / 2);

            BigInteger mod_p = new BigInteger(1, ECElipticCurveParametr.param_a_p);
            ECCurve.Fp curve = new ECCurve.Fp(mod_p, // p
                    new BigInteger(1, ECElipticCurveParametr.param_a_a), // a
                    new BigInteger(1, ECElipticCurveParametr.param_a_b));  // b

            ECDomainParameters params = new ECDomainParameters(curve,
                    new ECPoint.Fp(curve,
                    new ECFieldElement.Fp(mod_p, new BigInteger(1, ECElipticCurveParametr.param_a_x)), // x
                    new ECFieldElement.Fp(mod_p, new BigInteger(1, ECElipticCurveParametr.param_a_y))), // y
                    new BigInteger(1, ECElipticCurveParametr.param_a_q)); // q

            ECPublicKeyParameters pubKey = new ECPublicKeyParameters(
                    new ECPoint.Fp(curve,
                    new ECFieldElement.Fp(mod_p, new BigInteger(1, px)), // x
                    new ECFieldElement.Fp(mod_p, new BigInteger(1, py))), // y

                    params);

            BigInteger r = new BigInteger(1, rBytes);
            BigInteger s = new BigInteger(1, sBytes);
            BigInteger e = new BigInteger(1, hash);

            // n is the order q given to the domain parameters above; r and s must each lie in [1,
            // n-1].
            BigInteger n = pubKey.getParameters().getN();

            
            if ((r.compareTo(ECConstants.ONE) < 0) || (r.compareTo(n) >= 0)) {
                // Out-of-range values throw rather than return false, so the caller sees a
                // RuntimeException from the catch below.
                throw new Exception("Sign not verify");
            }

            if ((s.compareTo(ECConstants.ONE) < 0) || (s.compareTo(n) >= 0)) {
                throw new Exception("Sign not verify");
            }

            // v = e^-1 mod n; modInverse throws ArithmeticException when e and n share a factor,
            // such as e = 0, and this also ends as a RuntimeException.
            BigInteger v = e.modInverse(n);

            BigInteger z1 = s.multiply(v).mod(n);
            // (n - r)·v mod n equals -r·v mod n kept non-negative; for example n = 7, r = 3, v = 5
            // gives 4·5 mod 7 = 6.
            BigInteger z2 = (n.subtract(r)).multiply(v).mod(n);

            ECPoint G = pubKey.getParameters().getG(); // P
            ECPoint Q = pubKey.getQ();

            // Combines z1·G and z2·Q into one point; its x-coordinate mod n is the candidate R.
            ECPoint point = ECAlgorithms.sumOfTwoMultiplies(G, z1, Q, z2);
            
            BigInteger R = point.getX().toBigInteger().mod(n);
            
            point.getY().toBigInteger().mod(n);

            
            if (R.equals(r)) {
                ret = true;
               
            } else {
                ret = false;
               
            }
        } catch (Exception e) {
            // Every failure, including range checks and arithmetic errors, surfaces as a
            // RuntimeException; false is returned only when R differs from r.
            throw new RuntimeException("Error on GOST signature verifying: " + e.getMessage());
        }
        return ret;
    }

    private boolean verifyVariants(byte[] publicKey, byte[] hash, byte[] sign) {
        return verifyGost(publicKey, hash, sign);
    }

    /**
     *
     * @param publicKey публичный ключ в формате X|Y
     * @param hash Предподсчитанный hash
     * @param sign Подпись в формате r|s
     * @return true, если подпись верна
     */
    @Override
    public boolean verify(byte[] publicKey, byte[] hash, byte[] sign) {
        // The public key is X|Y and sign is r|s, in the byte order the reordering steps in
        // verifyGost expect.
        return verifyVariants(publicKey, hash, sign);
    }
}
