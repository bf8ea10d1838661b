/*
 * Drives PluginWrapper through a full token session and through its error paths, loading the
 * native library from a path given as a system property. Each wrapper call answers with a map, and
 * the tests take the handle, keys, certificate, hash and signature out of it by name. The first
 * test checks the results with JDK crypto: it parses the public key as an X.509 EC key, compares
 * the hash with SHA-256 and verifies the signature with that key. Both tests open the same token
 * with the same PIN, so the first one must end with the PIN it started with.
 */
package kz.prilano.tumarcsp.plugin;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import kz.prilano.x509.X509V1CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

/** PluginWrapper on the token plugin stand-in (stubs/, README "Stand-ins"). */
public class PluginWrapperTest {

    private static final String TOKEN = "0001", PIN = "1234";
    private final PluginWrapper w = new PluginWrapper();

    @BeforeClass
    public static void load() {
        PluginWrapper.initialize(Collections.singletonMap("pluginLibraryPath64bit",
                System.getProperty("tokenplugin.64.library.path")));
    }

    @Test
    public void tokenOpenGenerateCertifyHashSignDeleteChangePinClose() throws Exception {
        Number h = (Number) w.tokenOpen(TOKEN, PIN, "libtoken.so", 0, 0).get("hTok");
        Map info = w.tokenGetInfo(h);
        assertEquals(TOKEN, info.get("label"));
        assertEquals(1L, info.get("ulSessionCount"));

        // The OID names the P-256 curve, and pkey is a DER SubjectPublicKeyInfo, which is why
        // X509EncodedKeySpec can parse it.
        byte[] pkey = (byte[]) w.tokenGenKey(h, "1.2.840.10045.3.1.7").get("pkey");
        PublicKey pub = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(pkey));
        assertEquals(1L, w.tokenKeysCount(h).get("count"));
        Map key = w.tokenGetKeyInfo(h, 0);
        String label = (String) key.get("label");
        assertArrayEquals(pkey, (byte[]) key.get("pkey"));
        assertEquals("1.2.840.10045.3.1.7", key.get("oid"));
        // A key that has no certificate reports an empty array, not null.
        assertEquals(0, ((byte[]) key.get("crt")).length);

        byte[] crt = certificate(pub);
        w.tokenSetCert(h, label, crt);
        key = w.tokenGetKeyInfo(h, 0);
        assertArrayEquals(crt, (byte[]) key.get("crt"));
        assertEquals(1L, key.get("state"));

        byte[] data = "data to sign".getBytes("US-ASCII");
        byte[] hash = (byte[]) w.tokenHashData(h, 0x250 /* CKM_SHA256 */, data).get("hash");
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), hash);
        byte[] sign = (byte[]) w.tokenSignHash(h, label, hash).get("sign");
        // The token's signature is r and s concatenated, so the verifier takes the P1363 form
        // rather than DER.
        Signature v = Signature.getInstance("SHA256withECDSAinP1363Format");
        v.initVerify(pub);
        v.update(data);
        assertTrue(v.verify(sign));

        w.tokenDelCert(h, label);
        w.tokenDelKey(h, label);
        assertEquals(0L, w.tokenKeysCount(h).get("count"));
        w.tokenChangePin(h, "56789");
        w.tokenClose(h);

        expectError("a0", () -> w.tokenOpen(TOKEN, PIN, "libtoken.so", 0, 0)); // the old PIN is gone
        h = (Number) w.tokenOpen(TOKEN, "56789", "libtoken.so", 0, 0).get("hTok");
        // Setting the PIN back lets the other test open the token with PIN whichever order the
        // tests run in.
        w.tokenChangePin(h, PIN);
        w.tokenClose(h);
    }

    @Test
    public void tokenRefusesUnknownLabelsShortPinsAndClosedSessions() {
        Number h = (Number) w.tokenOpen(TOKEN, PIN, "libtoken.so", 0, 0).get("hTok");
        expectError("60", () -> w.tokenSignHash(h, "NO-SUCH-KEY", new byte[32]));
        expectError("82", () -> w.tokenDelCert(h, "NO-SUCH-CERT"));
        expectError("a2", () -> w.tokenChangePin(h, "12"));
        w.tokenClose(h);
        // A handle used after tokenClose is refused.
        expectError("b3", () -> w.tokenKeysCount(h));
    }

    private static void expectError(String code, Runnable call) {
        try {
            call.run();
            // fail throws an AssertionError, which is not a RuntimeException, so it passes the
            // catch below instead of counting as the expected error.
            fail("error " + code + " expected");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith(" error: " + code));
        }
    }

    /** A certificate for the token's key, issued by a software CA key. */
    private static byte[] certificate(PublicKey pub) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        X509V1CertificateGenerator c = new X509V1CertificateGenerator();
        c.setSerialNumber(BigInteger.ONE);
        c.setIssuerDN(new X500Principal("CN=CA"));
        c.setSubjectDN(new X500Principal("CN=Token user"));
        c.setNotBefore(new Date());
        c.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        c.setPublicKey(pub);
        c.setSignatureAlgorithm("SHA256WITHECDSA");
        // The issuing key is generated here and then dropped, so only the encoded bytes matter to
        // the round trip through the token.
        return c.generate(g.generateKeyPair().getPrivate()).getEncoded();
    }
}
