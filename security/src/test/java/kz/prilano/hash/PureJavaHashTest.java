/*
 * Checks PureJavaHash against fixed digests of empty input and of abc, and against the GAMMA
 * provider's GOST3411 digest of the same bytes, so the pure Java code and the provider must agree.
 */
package kz.prilano.hash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;

import kz.prilano.core.UtilCM;
import kz.prilano.jce.provider.Csp;
import org.junit.Test;

/** GOST R 34.11-94 in pure Java (CryptoPro parameters). */
public class PureJavaHashTest {

    @Test
    public void hashesKnownAnswers() throws Exception {
        PureJavaHash hash = new PureJavaHash();
        assertEquals("981E5F3CA30C841487830F84FB433E13AC1101569B9C13584AC483234CD656C0",
                UtilCM.array2hex(hash.generateHashGost(new byte[0])));
        assertEquals("B285056DBF18D7392D7677369524DD14747459ED8143997E163B2986F92FD42C",
                UtilCM.array2hex(hash.generateHashGost("abc".getBytes("US-ASCII"))));
    }

    @Test
    public void equalsTheCspsGost3411() throws Exception {
        // Csp.install has to run before getInstance asks for the GAMMA provider.
        Csp.install();
        byte[] data = "message digest".getBytes("US-ASCII");
        assertArrayEquals(MessageDigest.getInstance("GOST3411", "GAMMA").digest(data),
                new PureJavaHash().generateHashGost(data));
    }
}
