/*
 * Exercises the GAMMA provider's token key stores, key pair generators and GOST signatures on the
 * JaCarta, SafeNet, KazToken and eToken readers, all unlocked with PIN 12345678. generate casts
 * the generator returned for an algorithm name to its token class, then binds it to a reader, key
 * name and PIN before generating. certificate hand-builds a DER certificate with zero-filled key
 * and signature, so only its size and key usage vary. load opens a key store by passing the reader
 * name as the input stream. Each test uses its own key name.
 */
package kz.prilano.crypto.pcsc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import javax.smartcardio.TerminalFactory;

import kz.prilano.asn1.ASN1EncodableVector;
import kz.prilano.asn1.DERBitString;
import kz.prilano.asn1.DERInteger;
import kz.prilano.asn1.DERObjectIdentifier;
import kz.prilano.asn1.DERSequence;
import kz.prilano.asn1.x509.AlgorithmIdentifier;
import kz.prilano.asn1.x509.KeyUsage;
import kz.prilano.asn1.x509.SubjectPublicKeyInfo;
import kz.prilano.asn1.x509.Time;
import kz.prilano.asn1.x509.V3TBSCertificateGenerator;
import kz.prilano.asn1.x509.X509Extensions;
import kz.prilano.asn1.x509.X509ExtensionsGenerator;
import kz.prilano.asn1.x509.X509Name;
import kz.prilano.crypto.pcsc.kztoken.KzTokenMapKeyFile;
import kz.prilano.jce.exception.JCEHardwareException;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.jce.provider.JDKTokenKeyPairGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Key stores, key generation and signatures on the stand-in tokens (stubs.pcsc; PIN
 * 12345678), with the GAMMA provider over the TumarCSP stand-in.
 */
public class TokenTest {

    /**
     * Every generator and key store in this class is opened with this PIN; 00000000 serves as the
     * wrong one.
     */
    private static final String PIN = "12345678";
    private static final byte[] DATA = "token data".getBytes();

    @BeforeClass
    public static void installProvider() {
        // addProvider would return -1 for a provider that is already installed; the check skips
        // the call in that case.
        if (Security.getProvider("GAMMA") == null) {
            Security.addProvider(new GammaTechProvider());
        }
    }

    /** Makes key name on the token in reader through KeyPairGenerator alg, with key type 1 or 2. */
    private static KeyPair generate(String alg, String reader, String name, int type) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance(alg, "GAMMA");
        // Each token family has its own generator class with the same two setters and no common
        // type, so the object is cast to its class. Anything else is cast to the eToken generator,
        // and an unexpected class fails with ClassCastException.
        if (g instanceof JDKTokenKeyPairGenerator.JaCartaGenerator) {
            ((JDKTokenKeyPairGenerator.JaCartaGenerator) g).setReaderName(reader, name, PIN);
            ((JDKTokenKeyPairGenerator.JaCartaGenerator) g).setParametr(type, false);
        } else if (g instanceof JDKTokenKeyPairGenerator.SafeNetGenerator) {
            ((JDKTokenKeyPairGenerator.SafeNetGenerator) g).setReaderName(reader, name, PIN);
            ((JDKTokenKeyPairGenerator.SafeNetGenerator) g).setParametr(type, false);
        } else if (g instanceof JDKTokenKeyPairGenerator.KAZTokenGenerator) {
            ((JDKTokenKeyPairGenerator.KAZTokenGenerator) g).setReaderName(reader, name, PIN);
            ((JDKTokenKeyPairGenerator.KAZTokenGenerator) g).setParametr(type, false);
        } else {
            ((JDKTokenKeyPairGenerator.eTokenGenerator) g).setReaderName(reader, name, PIN);
            ((JDKTokenKeyPairGenerator.eTokenGenerator) g).setParametr(type, false);
        }
        return g.generateKeyPair();
    }

    /** A certificate with key usage keyUsage (none for 0); signature of sigLength bytes. */
    private static X509Certificate certificate(String cn, int keyUsage, int sigLength) throws Exception {
        // One identifier fills the TBS signature field, the outer signature algorithm and the key
        // algorithm; X.509 requires the two signature fields to match.
        AlgorithmIdentifier alg = new AlgorithmIdentifier(new DERObjectIdentifier("1.2.643.2.2.3"));
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new DERInteger(1));
        tbs.setSignature(alg);
        tbs.setIssuer(new X509Name("CN=" + cn));
        tbs.setSubject(new X509Name("CN=" + cn));
        // Validity runs from the epoch to 4000000000000 ms after it, far past any test run.
        tbs.setStartDate(new Time(new Date(0)));
        tbs.setEndDate(new Time(new Date(4000000000000L)));
        // The public key is 32 zero bytes; nothing in this class signs or verifies with the
        // certificate.
        tbs.setSubjectPublicKeyInfo(new SubjectPublicKeyInfo(alg, new byte[32]));
        // With keyUsage 0 no extensions block is written at all; the second test stores such a
        // certificate under its key's alias.
        if (keyUsage != 0) {
            X509ExtensionsGenerator extensions = new X509ExtensionsGenerator();
            extensions.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(keyUsage));
            tbs.setExtensions(extensions.generate());
        }
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(tbs.generateTBSCertificate());
        v.add(alg);
        // The signature is sigLength zero bytes and only sets the encoded size; 256 pushes the CA
        // certificate past 256 bytes.
        v.add(new DERBitString(new byte[sigLength]));
        return (X509Certificate) CertificateFactory.getInstance("X.509", "GAMMA")
                .generateCertificate(new ByteArrayInputStream(new DERSequence(v).getEncoded()));
    }

    private static KeyStore load(String type, String reader, String pin) throws Exception {
        KeyStore ks = KeyStore.getInstance(type, "GAMMA");
        // The key store reads the reader name, encoded as Cp1251, from the load stream rather than
        // reading a key store file.
        ks.load(new ByteArrayInputStream(reader.getBytes("Cp1251")), pin.toCharArray());
        return ks;
    }

    @Test
    public void tokenKeyStoresKeepKeysAndCertificates() throws Exception {
        for (String[] t : new String[][] {{"JACARTA", "JaCarta", "JaCarta 0"}, {"SAFENET", "SafeNet", "SafeNet 0"},
                {"KAZTOKEN", "KAZToken", "KazToken 0"}}) {
            // The key has to exist on the token before load, or the alias list would not contain
            // store.
            generate(t[1], t[2], "store", 1);
            if (t[0].equals("KAZTOKEN")) {
                // the KazToken's container names only the objects made by the generator
                generate(t[1], t[2], "CAcrt", 1);
            }
            KeyStore ks = load(t[0], t[2], PIN);
            assertTrue(t[0], Collections.list(ks.aliases()).contains("store"));
            // After a load with the right PIN, a null key password still returns the key.
            assertEquals("ECGAMMAKEY", ks.getKey("store", null).getAlgorithm());
            // a small certificate goes in a short APDU, a CA certificate over 256 bytes in an extended one
            X509Certificate cert = certificate("store", KeyUsage.digitalSignature, 8);
            ks.setCertificateEntry("store", cert);
            // the CA certificate is stored as it is, not gzipped
            X509Certificate ca = certificate("CA", KeyUsage.keyCertSign, 256);
            ks.setCertificateEntry("CAcrt", ca);
            assertEquals(cert, ks.getCertificate("store"));
            // The chain is the certificate followed by the certificate stored under CAcrt, so the
            // store finds the CA on its own; the length is checked for each token kind.
            assertEquals(cert, ks.getCertificateChain("store")[0]);
            assertEquals(t[0], 2, ks.getCertificateChain("store").length);
            assertEquals(ca, ks.getCertificateChain("store")[1]);
            ks.deleteEntry("store");
            assertFalse(ks.containsAlias("store"));
            try {
                // Only JCEHardwareException counts as the expected failure; any other exception
                // fails the test.
                load(t[0], t[2], "00000000");
                fail(t[0] + ": a wrong PIN must fail");
            } catch (JCEHardwareException expected) {
            }
        }
    }

    @Test
    public void tokenKeyStoresCheckThePinAndTheReader() throws Exception {
        for (String[] t : new String[][] {{"JACARTA", "JaCarta", "JaCarta 0"}, {"SAFENET", "SafeNet", "SafeNet 0"},
                {"KAZTOKEN", "KAZToken", "KazToken 0"}}) {
            generate(t[1], t[2], "pin", 1);
            KeyStore ks = load(t[0], t[2], PIN);
            // a certificate without key usage is stored under its key's alias
            X509Certificate cert = certificate("pin", 0, 8);
            ks.setCertificateEntry("pin", cert);
            assertEquals(cert, ks.getCertificate("pin"));
            // The wrong PIN is tried twice: once on the open session and once after another
            // connection has reset the card, so the store must select the applet again before it
            // checks the PIN.
            for (int reset = 0; reset < 2; reset++) {
                if (reset == 1) {
                    // another connection to the reader resets the card: the applet is no longer selected
                    TerminalFactory.getDefault().terminals().getTerminal(t[2]).connect("*");
                }
                try {
                    ks.getKey("pin", "00000000".toCharArray());
                    fail(t[0] + ": a wrong PIN must fail");
                } catch (JCEHardwareException expected) {
                }
            }
            // The right PIN still works after the two failed attempts, so two failures must not
            // lock the token.
            assertEquals("ECGAMMAKEY", ks.getKey("pin", PIN.toCharArray()).getAlgorithm());
            // The new reader list holds only an ID card reader, so the token's reader disappears
            // and even a null-password getKey must fail.
            System.setProperty("stubs.pcsc.readers", "Reader 1=IDCARD");
            try {
                ks.getKey("pin", null);
                fail(t[0] + ": a card pulled out must fail");
            } catch (JCEHardwareException expected) {
            } finally {
                System.clearProperty("stubs.pcsc.readers");
            }
        }
    }

    @Test(timeout = 10000)
    public void kazTokenMapStopsAtAnUnterminatedName() {
        // The buffer ends partway through a name; the 10-second timeout turns a parser that never
        // stops into a failure.
        KzTokenMapKeyFile map = new KzTokenMapKeyFile(new byte[] {1, 0, 0, 0x10, 1, 'a', 0, 2, 'b'});
        // Only the complete entry is kept: one element, and the name a maps to id 1.
        assertEquals(1, map.getElemetCount());
        assertEquals(1, map.getIdElement("a"));
    }

    @Test
    public void keyPairGeneratorsMakeKeysOnTokens() throws Exception {
        for (String[] t : new String[][] {{"JaCarta", "JaCarta 0"}, {"SafeNet", "SafeNet 0"}, {"KAZToken", "KazToken 0"},
                {"eToken", "eToken 0"}}) {
            // Key type 2 here, against 1 in the other tests, on all four token kinds including
            // eToken.
            KeyPair kp = generate(t[0], t[1], "made", 2);
            assertEquals("ECGAMMAKEY", kp.getPrivate().getAlgorithm());
            // the CSP public key blob of a param A EX key: header (alg id A045) and X|Y
            assertArrayEquals(new byte[] {6, 2, 0, 0, 0x45, (byte) 0xA0}, Arrays.copyOf(kp.getPublic().getEncoded(), 6));
            // The whole blob is expected to be exactly 80 bytes for each token kind.
            assertEquals(80, kp.getPublic().getEncoded().length);
        }
    }

    @Test
    public void tokenKeysSignAndTheCspVerifies() throws Exception {
        // eToken is left out of this list, unlike in the generator test.
        for (String[] t : new String[][] {{"JaCarta", "JaCarta 0"}, {"SafeNet", "SafeNet 0"}, {"KAZToken", "KazToken 0"}}) {
            KeyPair kp = generate(t[0], t[1], "signer", 1);
            // One Signature object is reused; each initSign or initVerify resets it, so bytes fed
            // while signing do not carry over into verifying.
            Signature s = Signature.getInstance("ECGOST34310", "GAMMA");
            s.initSign(kp.getPrivate());
            s.update(DATA);
            byte[] signature = s.sign();
            s.initVerify(kp.getPublic());
            s.update(DATA);
            assertTrue(t[0], s.verify(signature));
            s.initVerify(kp.getPublic());
            s.update("other data".getBytes());
            // The same signature over different bytes must fail, which shows that verify checks
            // the data and not just the signature's form.
            assertFalse(t[0], s.verify(signature));
        }
    }
}
