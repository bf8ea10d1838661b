/*
 * Multiplies a curve point by scalar k, optionally reusing precomputed data.
 */
package kz.prilano.hsm.crypto.software.ec;

import java.math.BigInteger;

interface ECMultiplier {

    ECPoint multiply(ECPoint p, BigInteger k, PreCompInfo preCompInfo);
}
