/*
 * Checks Pkcs7Data against CMS signed data made here with the shared GammaSigner key. The cases
 * are attached and detached messages, a message without signed attributes, and a message with no
 * signer at all. sign uses the GOST 34.310 signature and 34.311 digest OIDs and embeds the signer
 * certificate through a Collection CertStore. That embedded certificate is what lets verify work
 * when it is called with no argument.
 */
package kz.prilano.cms;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.util.Collections;

import kz.prilano.asn1.DERObjectIdentifier;
import kz.prilano.asn1.cryptopro.GammaObjectIndentifiers;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PKCS#7 signed by a GAMMA profile key, read and verified by Pkcs7Data. */
public class Pkcs7DataTest {

    /**
     * getBytes uses the platform charset, but the same array is both signed and compared, so only
     * its bytes matter.
     */
    private static final byte[] DATA = "Данные для подписи PKCS#7".getBytes();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void keys() throws Exception {
        // The key and certificate are shared by all test classes in the JVM; a second init call
        // returns without doing anything.
        GammaSigner.init();
    }

    private static byte[] sign(boolean attached) throws Exception {
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSigner(GammaSigner.keys.getPrivate(), GammaSigner.cert, GammaObjectIndentifiers.gost34310.getId(),
                GammaObjectIndentifiers.gost34311.getId());
        gen.addCertificatesAndCRLs(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Collections.singletonList(GammaSigner.cert)), "GAMMA"));
        // attached decides whether DATA is embedded in the message or left out; a detached message
        // needs the data supplied separately when it is verified.
        return gen.generate(new CMSProcessableByteArray(DATA), attached, "GAMMA").getEncoded();
    }

    @Test
    public void attachedPkcs7VerifiesAndGivesItsData() throws Exception {
        Pkcs7Data p = new Pkcs7Data(sign(true));
        assertTrue(p.verify());
        assertArrayEquals(DATA, p.getData());
        assertEquals(GammaSigner.cert, p.getCertificateOfSigner());
        // The content-type attribute (PKCS#9 OID 1.2.840.113549.1.9.3) is expected to come back as
        // the DER encoding of the id-data OID.
        assertArrayEquals(new DERObjectIdentifier("1.2.840.113549.1.7.1").getEncoded(),
                p.getAttributeByOid("1.2.840.113549.1.9.3"));
        // With an attached message, an empty data array does not replace the embedded content:
        // retrieveData still yields DATA.
        Pkcs7Data q = new Pkcs7Data(sign(true), new byte[0]);
        q.retrieveData();
        assertArrayEquals(DATA, q.getData());
    }

    @Test
    public void detachedPkcs7VerifiesWithItsDataOnly() throws Exception {
        byte[] detached = sign(false);
        assertTrue(new Pkcs7Data(detached, DATA).verify(GammaSigner.cert));
        byte[] changed = DATA.clone();
        // Flipping the low bit of byte 3 changes the digest, so both verify forms must return
        // false.
        changed[3] ^= 1;
        assertFalse(new Pkcs7Data(detached, changed).verify(GammaSigner.cert));
        assertFalse(new Pkcs7Data(detached, changed).verify());
    }

    @Test
    public void signatureWithoutSignedAttributesVerifiesItsFile() throws Exception {
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSigner(GammaSigner.keys.getPrivate(), GammaSigner.cert, GammaObjectIndentifiers.gost34310.getId(),
                GammaObjectIndentifiers.gost34311.getId(), (CMSAttributeTableGenerator) null, null);
        byte[] detached = gen.generate(new CMSProcessableByteArray(DATA), false, "GAMMA").getEncoded();
        File file = tmp.newFile();
        Files.write(file.toPath(), DATA);
        assertTrue(new Pkcs7Data(detached, file).verify(GammaSigner.cert));
    }

    @Test
    public void messageWithoutSignersDoesNotVerify() throws Exception {
        // No addSigner call is made, so the message carries no SignerInfo, and verify is expected
        // to return false.
        byte[] unsigned = new CMSSignedDataGenerator().generate(new CMSProcessableByteArray(DATA), true, "GAMMA").getEncoded();
        assertFalse(new Pkcs7Data(unsigned).verify());
    }
}
