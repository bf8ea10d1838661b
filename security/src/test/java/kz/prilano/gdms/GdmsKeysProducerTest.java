/*
 * Runs GdmsKeysProducer end to end against a local GDMS certificate authority started by GdmsCa.
 * It then checks the two issued certificates and the certificate storage files the producer
 * writes. registerRa must run before process: it creates the gdmsra profile key and installs a
 * CA-issued certificate on it, and the producer receives that profile name as its last argument.
 * The CA is stopped in finally so that it does not keep running after a failed assertion.
 */
package kz.prilano.gdms;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.List;

import kz.prilano.asn1.x509.X509Name;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.jce.provider.JDKKeyPairGenerator;
import kz.prilano.tumarcsp.TumarCspFunctions;
import kz.prilano.tumarcsp.profile.ProfileCreator;
import kz.prilano.x509.X509InstanceGetter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import stubs.ca.GdmsCa;

/** GdmsKeysProducer against the CA stand-in's GDMS path. */
public class GdmsKeysProducerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void producesTwoKeysTheirCertificatesAndTheStorage() throws Exception {
        Security.addProvider(new GammaTechProvider());
        GdmsCa ca = new GdmsCa("CN=GDMS CA, O=Prilano, C=KZ");
        String url = ca.start();
        try {
            File dir = tmp.getRoot();
            registerRa(ca, dir);
            File caFile = new File(dir, "ca.cer");
            Files.write(caFile.toPath(), ca.caCertificate());
            String store = new File(dir, "store").getPath();
            GdmsKeysProducer producer = new GdmsKeysProducer();
            // Arguments in order: storage folder, country, organization, common name, CA
            // certificate file, CA URL and RA profile name; the subject checked below is built
            // from the middle three.
            producer.process(new String[] { store, "KZ", "Prilano", "User", caFile.getPath(), url, "gdmsra" });

            List<byte[]> issued = producer.getIssuedCertificates();
            assertEquals(2, issued.size());
            // The first issued certificate is taken as the exchange one and the second as the
            // signing one; the checks below tie that order to the subject, the issuer and distinct
            // keys.
            X509Certificate exch = X509InstanceGetter.getX509CertificateInstance(issued.get(0));
            X509Certificate sign = X509InstanceGetter.getX509CertificateInstance(issued.get(1));
            // Names are compared as getName prints them, with no space after the commas.
            assertEquals("C=KZ,O=Prilano,CN=User", exch.getSubjectDN().getName());
            assertEquals("CN=GDMS CA,O=Prilano,C=KZ", sign.getIssuerDN().getName());
            assertFalse(exch.getPublicKey().equals(sign.getPublicKey()));
            assertTrue(new File(store, "MGD00001.bin").isFile());
            // Each storage level has its own file, named after its parent plus the next name
            // component.
            for (String f : new String[] { "CA/CA", "MY/MY", "MY/MY.KZ", "MY/MY.KZ.Prilano", "ROOT/ROOT",
                    "ROOT/ROOT.KZ", "ROOT/ROOT.KZ.Prilano" })
                assertTrue(f, new File(store, f).isFile());
            // The user's file must contain the signing certificate's bytes somewhere inside it,
            // and the root file the CA certificate's bytes.
            assertTrue(contains(Files.readAllBytes(new File(store, "MY/MY.KZ.Prilano.User").toPath()), issued.get(1)));
            assertTrue(contains(Files.readAllBytes(new File(store, "ROOT/ROOT.KZ.Prilano.GDMS CA").toPath()),
                    ca.caCertificate()));
        } finally {
            ca.stop();
        }
    }

    /** An RA profile key with a certificate of the CA, as the CA registers an RA. */
    private static void registerRa(GdmsCa ca, File dir) throws Exception {
        new ProfileCreator().createProfile("gdmsra", "file", "ra12345", dir.getPath());
        JDKKeyPairGenerator.ECGOST34310 g = (JDKKeyPairGenerator.ECGOST34310) KeyPairGenerator.getInstance("ECGOST34310", "GAMMA");
        g.setProfName("gdmsra", "ra12345");
        g.generateKeyPair();
        // Opens the gdmsra profile directly through the CSP and takes its user key, using the
        // numeric arguments as given.
        Number h = TumarCspFunctions.cpAcquireContext("profile://gdmsra", 64);
        Number k = TumarCspFunctions.cpGetUserKey(h, 2);
        byte[] dn = new X509Name("C=KZ, O=Prilano, CN=RA").getEncoded();
        // The key data exported for the RA name goes to ca.issue, and the certificate it returns
        // is written back onto the key with cpSetKeyParam.
        TumarCspFunctions.cpSetKeyParam(h, k, 26, ca.issue(TumarCspFunctions.cpExportKeyData(h, k, dn, 51, 0)), 0);
        // The key handle is destroyed before the context that owns it is released.
        TumarCspFunctions.cpDestroyKey(h, k);
        TumarCspFunctions.cpReleaseContext(h, 0);
    }

    private static boolean contains(byte[] in, byte[] part) {
        // Plain substring search: each start where part still fits is tried, and the labeled
        // continue moves to the next start on the first mismatch. For example, in {1,2,3} with
        // part {2,3} the search fails at 0 and matches at 1; an empty part always matches.
        outer:
        for (int i = 0; i + part.length <= in.length; i++) {
            for (int j = 0; j < part.length; j++)
                if (in[i + j] != part[j])
                    continue outer;
            return true;
        }
        return false;
    }
}
