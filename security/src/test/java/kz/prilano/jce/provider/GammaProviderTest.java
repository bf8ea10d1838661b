/*
 * Exercises the GAMMA provider end to end: its algorithm table, digests, key pair generation into
 * file profiles, signatures, key factories and cert stores, a GOST 28147 session cipher, and
 * concurrent public key conversion. Csp installs the provider once for the class. Each test makes
 * its own profile under a distinct name, so no two tests share a container. Results are checked by
 * round trips (sign then verify, encrypt then decrypt) and, for the SHA digests, against the JDK's
 * own implementations.
 */
package kz.prilano.jce.provider;

import static kz.prilano.jce.provider.Csp.*;
import static org.junit.Assert.*;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kz.prilano.core.GammaGOST3410PublicKey;
import kz.prilano.crypto.chiper.GammaGOST28147;
import kz.prilano.jce.exception.CSPException;
import kz.prilano.tumarcsp.AlgParamUtil;
import kz.prilano.tumarcsp.TumarCspFunctions;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.junit.BeforeClass;
import org.junit.Test;

/** The GAMMA provider over the TumarCSP stand-in (README "Stand-ins"). */
public class GammaProviderTest {

    /**
     * Tests hash and sign DATA; a signature over it must then fail over "Data to sign", which
     * differs only in the case of one letter.
     */
    private static final byte[] DATA = "data to sign".getBytes();

    @BeforeClass
    public static void installProvider() {
        install();
    }

    @Test
    public void providerInstallsWithoutLicence() {
        assertTrue(Security.getProvider("GAMMA") instanceof GammaTechProvider);
        assertFalse(GammaTechProvider.isHaveLicense());
        assertEquals("4.0.0.1", GammaTechProvider.getTumarCspBuild());
        AlgParamUtil util = GammaTechProvider.getAlgUtil();
        // Each ProviderAlgs constant's oid, looked up in the CSP table, must give its alg number.
        // The int cast unboxes the value, so an oid missing from the map fails with
        // NullPointerException rather than an assertion.
        for (ProviderAlgs a : ProviderAlgs.values())
            assertEquals(a.name(), a.alg, (int) util.getAlgKey().get(a.oid));
    }

    @Test
    public void digestsByNameAliasAndOid() throws Exception {
        // Each row lists one digest's names, aliases and OIDs, and every entry in a row must
        // produce the same hash. sizes gives the byte length per row: 32 for the GOST 34.11
        // variants, SHA-256 and 2012-256, 20 for SHA-1 and 64 for 2012-512.
        String[][] names = {{"GOST3411", "GOST", "GOST-3411", "1.3.6.1.4.1.6801.1.2.1", "1.2.398.3.10.1.3.1"},
            {"GOSTR3411", "1.2.643.2.2.9"}, {"TUMAR", "1.3.6.1.4.1.6801.1.1.1"}, {"SHA1", "sha1"}, {"SHA256"},
            {"GOST3411-2012-256", "GOST2012256", "1.2.398.3.10.1.3.2.1"},
            {"GOST3411-2012-512", "GOST2012512", "1.2.398.3.10.1.3.2.2", "1.2.643.7.1.1.2.3"}};
        int[] sizes = {32, 32, 32, 20, 32, 32, 64};
        for (int i = 0; i < names.length; i++) {
            byte[] first = null;
            for (String n : names[i]) {
                MessageDigest md = MessageDigest.getInstance(n, "GAMMA");
                // DATA is fed in two pieces (4 bytes, then the rest) and compared with a one-shot
                // digest(DATA), which checks that updates accumulate. digest() resets the engine,
                // so the one-shot call starts clean.
                md.update(DATA, 0, 4);
                md.update(DATA, 4, DATA.length - 4);
                byte[] h = md.digest();
                assertEquals(n, sizes[i], h.length);
                assertArrayEquals(n, h, md.digest(DATA));
                // first holds the previous name's hash, so equality is chained through the whole
                // row; for the first name, h is compared with itself.
                assertArrayEquals(n, first == null ? h : first, h);
                first = h;
                // For the 2012 digests, getAlgorithm must return exactly the name that was asked
                // for.
                if (n.startsWith("GOST3411-2012"))
                    assertEquals(n, md.getAlgorithm());
            }
        }
        // a failed CSP hash call (here: the digest's handles closed) is reported, not left out of the hash
        MessageDigest md = MessageDigest.getInstance("GOST3411", "GAMMA");
        ((AutoCloseable) md).close();
        // Both the array update and the single-byte update must throw CSPException after close.
        // The fail call raises an AssertionError, which this catch does not swallow.
        for (Runnable update : new Runnable[] {() -> md.update(DATA), () -> md.update((byte) 1)}) {
            try {
                update.run();
                fail("update after close");
            } catch (CSPException expected) {
            }
        }
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(DATA), MessageDigest.getInstance("SHA1", "GAMMA").digest(DATA));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA), MessageDigest.getInstance("SHA256", "GAMMA").digest(DATA));
        MessageDigest gost = MessageDigest.getInstance("GOST3411", "GAMMA");
        // Two different one-byte inputs must give different GOST hashes, which rules out a
        // constant result.
        assertFalse(Arrays.equals(gost.digest("a".getBytes()), gost.digest("b".getBytes())));
    }

    @Test
    public void generatesGostAndRsaKeyPairsIntoAProfile() throws Exception {
        String p = profile("job5");
        KeyPair ec = generate(p, 0xAA4C, 0);
        // With export flags 0 neither SPKI flag is set, so the algorithm comes back as an OID
        // string and the encoding is the CSP blob.
        assertEquals("1.3.6.1.4.1.6801.1.5.17", ec.getPublic().getAlgorithm());
        assertEquals(16 + 128, ec.getPublic().getEncoded().length); // blob header and X||Y

        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "GAMMA");
        ((JDKKeyPairGenerator.RSA) g).setProfName(p, PASS); // RSA 2048 unless initialize names another
        KeyPair rsa = g.generateKeyPair();
        // GAMMA's RSA public key encodes as a PKCS#1 RSAPublicKey (modulus and exponent only), so
        // it parses directly with RSAPublicKey.getInstance.
        assertEquals(2048, RSAPublicKey.getInstance(rsa.getPublic().getEncoded()).getModulus().bitLength());
    }

    @Test
    public void signsAndVerifiesByKeyAndCertificate() throws Exception {
        String p = profile("job6");
        KeyPair gost = generate(p, 0xAA3A, KZ_SPKI);
        KeyPair t256 = generate(p, 0x2A4A, CRYPTOPRO_SPKI);
        KeyPair t512 = generate(p, 0xAA4C, CRYPTOPRO_SPKI);
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "GAMMA");
        g.initialize(0xA452);
        ((JDKKeyPairGenerator.RSA) g).setProfName(p, PASS);
        KeyPair rsa = g.generateKeyPair();
        // That bare PKCS#1 key is wrapped in a SubjectPublicKeyInfo with rsaEncryption and NULL
        // parameters before it can go into a certificate.
        byte[] rsaSpki = new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption,
                DERNull.INSTANCE), rsa.getPublic().getEncoded()).getEncoded();

        X509Certificate gostCert = cert("gost", gost.getPublic().getEncoded(), gost.getPrivate(), "KZWITHGOST34310", "1.2.398.3.10.1.1.1.2");
        X509Certificate t256Cert = cert("t256", t256.getPublic().getEncoded(), t256.getPrivate(), "GOST2012256withECGOST3410", "1.2.643.7.1.1.3.2");
        X509Certificate t512Cert = cert("t512", t512.getPublic().getEncoded(), t512.getPrivate(), "GOST2012512withECGOST3410", "1.2.643.7.1.1.3.3");
        X509Certificate rsaCert = cert("rsa", rsaSpki, rsa.getPrivate(), "SHA256withRSA", "1.2.840.113549.1.1.11");
        // Each case gives a signature name, the key pair it uses and the certificate holding its
        // public key. The four GOST 34.310 names share one key and one certificate.
        Object[][] cases = {{"ECGOST34310", gost, gostCert}, {"KZWITHGOST34310", gost, gostCert}, {"TUMAR", gost, gostCert},
            {"CRYPTOPRO", gost, gostCert}, {"GOST2012256withECGOST3410", t256, t256Cert},
            {"GOST2012512withECGOST3410", t512, t512Cert}, {"RSA", rsa, rsaCert}, {"SHA256withRSA", rsa, rsaCert}};
        for (Object[] c : cases) {
            String name = (String) c[0];
            Signature s = Signature.getInstance(name, "GAMMA");
            s.initSign(((KeyPair) c[1]).getPrivate());
            s.update(DATA);
            byte[] sig = s.sign();
            // One Signature object is reused for every step; each initSign or initVerify starts it
            // afresh.
            s.initVerify(((KeyPair) c[1]).getPublic());
            s.update(DATA);
            assertTrue(name, s.verify(sig));
            s.initVerify((X509Certificate) c[2]);
            s.update(DATA);
            assertTrue(name, s.verify(sig));
            s.initVerify((X509Certificate) c[2]);
            s.update("Data to sign".getBytes());
            assertFalse(name, s.verify(sig));
        }
    }

    @Test
    public void keyFactoriesCertificatesAndCertStores() throws Exception {
        String p = profile("job8");
        // kp is the key under test. gostCert below generates a second key into the same profile,
        // and that key's certificate serves only the certificate checks and the cert store.
        KeyPair kp = generate(p, 0xAA3A, CRYPTOPRO_SPKI);
        X509Certificate cert = gostCert(p, "job8");
        assertTrue(cert.getPublicKey() instanceof JCEECPublicKey);
        cert.verify(cert.getPublicKey()); // its GOST signature, through GAMMA

        Signature s = Signature.getInstance("CRYPTOPRO", "GAMMA");
        s.initSign(kp.getPrivate());
        s.update(DATA);
        byte[] sig = s.sign();
        // kp was exported with CRYPTOPRO_SPKI, so its encoding is a SubjectPublicKeyInfo. Either
        // key factory must rebuild from it a public key that verifies the CRYPTOPRO signature.
        for (String name : new String[] {"ECGOST34310", "CRYPTOPRO"}) {
            PublicKey pub = KeyFactory.getInstance(name, "GAMMA").generatePublic(new X509EncodedKeySpec(kp.getPublic().getEncoded()));
            s.initVerify(pub);
            s.update(DATA);
            assertTrue(name, s.verify(sig));
        }

        // The collection store holds only cert, so a subject selector must return exactly that
        // one-element list.
        CertStore store = CertStore.getInstance("Collection", new CollectionCertStoreParameters(Collections.singleton(cert)), "GAMMA");
        X509CertSelector sel = new X509CertSelector();
        sel.setSubject(cert.getSubjectX500Principal());
        assertEquals(Collections.singletonList(cert), store.getCertificates(sel));
        // This only checks that GAMMA provides the PKIX validator and builder, not that they
        // validate anything.
        assertEquals("GAMMA", CertPathValidator.getInstance("PKIX", "GAMMA").getProvider().getName());
        assertEquals("GAMMA", CertPathBuilder.getInstance("PKIX", "GAMMA").getProvider().getName());
    }

    @Test
    public void gost28147SessionCipherRoundTripsAndReachesTheRecipient() throws Exception {
        String p = profile("job9");
        X509Certificate recipient = gostCert(p, "job9");
        byte[] msg = "The quick brown fox jumps over the lazy dog".getBytes();
        GammaGOST28147 sender = new GammaGOST28147();
        // The sender's context is acquired with an empty container name, so it needs no profile;
        // the session key lives only in this context.
        sender.setHProv(TumarCspFunctions.cpAcquireContext("", 0xF0000000));
        sender.genSesKey(0x661E);
        byte[] enc = sender.doEncrypt(msg);
        assertFalse(Arrays.equals(msg, enc));
        assertArrayEquals(msg, sender.doDecrypt(enc));

        // getSessionKey exports the session key for the recipient's public key. The receiver runs
        // on the profile holding the matching private key, imports the key with setSessionKey, and
        // must decrypt the sender's ciphertext.
        byte[] sessionKey = sender.getSessionKey(recipient.getPublicKey());
        GammaGOST28147 receiver = new GammaGOST28147();
        receiver.setHProv(TumarCspFunctions.cpAcquireContext("profile://" + p, 64));
        receiver.setSessionKey(sessionKey, recipient.getPublicKey().getEncoded());
        assertArrayEquals(msg, receiver.doDecrypt(enc));
    }

    @Test
    public void gammaPublicKeysConvertedInTwoThreadsAtOnce() throws Exception {
        // the 512-bit key conversion that verifySignature makes, for two keys of different algorithms at once
        byte[][] keys = {new byte[128], new byte[64]};
        // The two inputs are a 128-byte all-zero key and a 64-byte key of 7s, paired by index with
        // algs.
        Arrays.fill(keys[1], (byte) 7);
        int[] algs = {0xAA4C, 0xAA3A};
        ExecutorService pool = Executors.newFixedThreadPool(2);
        List<Future<Boolean>> results = new ArrayList<Future<Boolean>>();
        for (int t = 0; t < 2; t++) {
            // Each key is DER-wrapped as an OCTET STRING before conversion.
            byte[] octets = new DEROctetString(keys[t]).getEncoded();
            int alg = algs[t];
            // expected is computed on the test thread before submitting. Each worker repeats the
            // conversion 20000 times and returns false at the first differing result, so
            // interference between the two threads shows up as a mismatch.
            byte[] expected = GammaGOST3410PublicKey.convertToGammaPublicKey(octets, alg);
            results.add(pool.submit(() -> {
                for (int i = 0; i < 20000; i++)
                    if (!Arrays.equals(expected, GammaGOST3410PublicKey.convertToGammaPublicKey(octets, alg)))
                        return false;
                return true;
            }));
        }
        // shutdown still lets the submitted tasks finish. get() blocks, and rethrows any exception
        // from a worker as ExecutionException.
        pool.shutdown();
        for (Future<Boolean> r : results)
            assertTrue(r.get());
    }
}
