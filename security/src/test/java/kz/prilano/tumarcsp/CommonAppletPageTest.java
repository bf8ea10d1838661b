/*
 * Drives CommonApplet through the calls its web page made. Class setup starts the applet and
 * creates a file profile plus a separate CA profile. It generates a signing key and an exchange
 * key into the first, certifies both with the CA key, and stores the certificates in the profile
 * through GKS. The tests share that applet, profile and certificates. They read DNs, policies, key
 * usage and chain status back, save and load files, read the ID card, drive the file dialog, and
 * check getLastError after failures. Class teardown destroys the applet and expects the provider
 * unloaded.
 */
package kz.prilano.tumarcsp;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import kz.prilano.asn1.DERObjectIdentifier;
import kz.prilano.asn1.DERSequence;
import kz.prilano.asn1.cryptopro.KZObjectIndentifiers;
import kz.prilano.asn1.x509.ExtendedKeyUsage;
import kz.prilano.asn1.x509.KeyPurposeId;
import kz.prilano.asn1.x509.KeyUsage;
import kz.prilano.asn1.x509.PolicyInformation;
import kz.prilano.asn1.x509.X509Extensions;
import kz.prilano.jce.X509Principal;
import kz.prilano.jce.provider.JDKKeyPairGenerator;
import kz.prilano.util.encoders.Base64;
import kz.prilano.x509.X509V3CertificateGenerator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CommonApplet driven through its public methods as its web page did. A JApplet needs a
 * display (.ci/run starts Xvfb); without one the test fails. getIdCardInfo is left to the PC/SC
 * stand-in's tests.
 */
public class CommonAppletPageTest {

    /**
     * As a ClassRule the folder is made once for the whole class and deleted afterwards; it holds
     * both profiles' containers and the saved files.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The nanoTime suffix gives each run its own profile name.
     */
    private static final String PROFILE = "applet" + System.nanoTime();
    private static final String CA_DN = "CN=Test CA,C=KZ";

    private static CommonApplet applet;
    private static String profileUrl;
    private static KeyPair ca;
    private static X509Certificate signCert;

    @BeforeClass
    public static void pageLoadsAppletAndMakesProfile() throws Exception {
        // Fails at once with a readable message when there is no display, before the applet is
        // constructed.
        assertFalse("CommonApplet needs a display: set DISPLAY (e.g. Xvfb :99)", GraphicsEnvironment.isHeadless());
        applet = new CommonApplet();
        applet.init();
        // The returned URL is checked later, and it is also used to show that getUserCertificates
        // refuses URLs.
        profileUrl = applet.createProfile(PROFILE, "file", PROFILE, "pw1234", tmp.getRoot().getPath(), "bin", 41029, 43578);

        // the CA key lives in a profile of its own and signs through GAMMA (GOST 34.310, KZ OID)
        applet.createProfile("ca" + PROFILE, "file", "ca", "pw1234", tmp.getRoot().getPath(), "bin", 41029, 43578);
        // 0x4000000 and 0x400000 equal Csp.KZ_SPKI and Csp.CRYPTOPRO_SPKI, and 43578 equals the
        // 0xAA3A used by Csp.gostCert.
        ca = generate("ca" + PROFILE, 43578, 0x4000000);
        // a signature key (GOST 34.310, CryptoPro key info) and an exchange key (GOST A/Xch, KZ key info)
        signCert = certify(generate(PROFILE, 43578, 0x400000).getPublic(), "CN=Signer,C=KZ", 0x1234567890ABCDEFL, ca);
        // Serial 2 keeps this certificate apart from the signer's 0x1234567890ABCDEF, which is
        // read back as text later.
        X509Certificate exchCert = certify(generate(PROFILE, 0xA045, 0x4000000).getPublic(), "CN=Exchange,C=KZ", 2, ca);
        KeyStore gks = KeyStore.getInstance("GKS", "GAMMA");
        gks.load(new ByteArrayInputStream(PROFILE.getBytes()), "pw1234".toCharArray());
        // These entries put the certificates into the profile, where getDn, getCertificatePolicies
        // and getUserCertificates read them.
        gks.setCertificateEntry("sign", signCert);
        gks.setCertificateEntry("exch", exchCert);
    }

    private static KeyPair generate(String profile, int algId, int spkiFlag) {
        JDKKeyPairGenerator.ECGOST34310 g = new JDKKeyPairGenerator.ECGOST34310();
        g.initialize(algId);
        g.setProfName(profile, "pw1234");
        // 6 and the export flag play the same role as in Csp.generate.
        g.setParameters(6, spkiFlag);
        return g.generateKeyPair();
    }

    /** The signer's certificate carries policies, key usage and extended key usage; a CA's none. */
    private static X509Certificate certify(PublicKey key, String dn, long serial, KeyPair issuer) throws Exception {
        X509V3CertificateGenerator g = new X509V3CertificateGenerator();
        g.setSerialNumber(BigInteger.valueOf(serial));
        // The issuer is always CA_DN, including in the CA's own certificate made by caBase64.
        g.setIssuerDN(new X509Principal(CA_DN));
        g.setSubjectDN(new X509Principal(dn));
        g.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        g.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        g.setPublicKey(key);
        g.setSignatureAlgorithm(KZObjectIndentifiers.GOST_34_310_SIGNATURE.getId());
        // Only subjects starting with CN=Signer get extensions. The exchange and CA certificates
        // have none, which is why their policy, key usage and extended key usage columns come back
        // empty.
        if (dn.startsWith("CN=Signer")) {
            g.addExtension(X509Extensions.CertificatePolicies, false, new DERSequence(new PolicyInformation[] {
                    new PolicyInformation(new DERObjectIdentifier("1.2.398.3.3.2.1")),
                    new PolicyInformation(new DERObjectIdentifier("1.2.398.3.3.2.2"))}));
            // digitalSignature and nonRepudiation are the first two key usage bits, which the page
            // later reads as "110000000".
            g.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
            g.addExtension(X509Extensions.ExtendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_emailProtection));
        }
        // In caBase64 the issuer is the subject's own key pair, so that certificate is
        // self-signed.
        return g.generate(issuer.getPrivate());
    }

    private static String caBase64(KeyPair caKeys) throws Exception {
        // Builds a self-signed CA certificate with serial 1 and returns its DER in Base64, the
        // form verifyCertificateChain takes.
        return new String(Base64.encode(certify(caKeys.getPublic(), CA_DN, 1, caKeys).getEncoded()));
    }

    @Test
    public void pageReadsProfileKeysAndCertificates() throws Exception {
        assertTrue(applet.isProviderLoaded());
        assertEquals("4.0.0.1", applet.getTumarCspBuild());
        assertTrue(profileUrl, profileUrl.startsWith("file://" + tmp.getRoot().getPath() + "?name=" + PROFILE));
        assertTrue(applet.isProfileExists(PROFILE));
        assertTrue(Arrays.asList(applet.getProfiles().split(CommonApplet.IN_COLUMN_SEPARATOR)).contains(PROFILE));

        // The second argument picks the key: 2 is the signing key and 1 is the exchange key,
        // matching the getKeySpec results below.
        assertEquals("CN=Signer,C=KZ", applet.getDn(PROFILE, 2));
        assertEquals("CN=Exchange,C=KZ", applet.getDn(PROFILE, 1));
        assertEquals("1.2.398.3.3.2.1|col|1.2.398.3.3.2.2", applet.getCertificatePolicies(PROFILE, 2));
        assertEquals("", applet.getCertificatePolicies(PROFILE, 1));
        // The CA certificate is freshly made for the same key pair and DN as the issuer, and that
        // is enough for the chain to verify.
        boolean chainVerified = applet.verifyCertificateChain(PROFILE, 2, caBase64(ca));
        assertTrue(applet.getLastError(), chainVerified);

        String[] rows = applet.getUserCertificates(PROFILE).split(CommonApplet.IN_ROW_SEPARATOR);
        assertEquals(2, rows.length);
        int signRows = 0;
        for (String row : rows) {
            // A limit of -1 keeps trailing empty strings, so every row yields all 8 columns even
            // when the last ones are empty.
            String[] col = row.split(CommonApplet.IN_COLUMN_SEPARATOR, -1);
            assertEquals(8, col.length);
            boolean sign = col[1].equals("CN=Signer,C=KZ");
            assertEquals(sign ? "1.3.6.1.4.1.6801.1.5.8" : "1.3.6.1.4.1.6801.1.8.8", col[2]); // the CSP key algorithm
            // Column 3 is the key usage as a bit string and column 4 the extended key usage OID,
            // both empty for the exchange certificate.
            assertEquals(sign ? "110000000" : "", col[3]);
            assertEquals(sign ? "1.3.6.1.5.5.7.3.4" : "", col[4]);
            // the key's own URL: with its serial, it answers the key spec
            assertTrue(col[7], col[7].contains("&sn="));
            // getKeySpec on the key's own URL with flag 64 must answer 2 for the signing key and 1
            // for the exchange key.
            assertEquals(Integer.valueOf(sign ? 2 : 1), applet.getKeySpec(col[7], 64));
            signRows += sign ? 1 : 0;
        }
        // Exactly one of the two rows must be the signer's.
        assertEquals(1, signRows);
    }

    @Test
    public void pageSavesAndLoadsFilesAndReadsSerialNumber() throws Exception {
        String path = new File(tmp.getRoot(), "certs/signer.cer").getPath();
        String der = new String(Base64.encode(signCert.getEncoded()));
        // The certs subfolder does not exist yet, and saveData must still write there; loadData
        // must return the same Base64 text.
        assertTrue(applet.saveData(der, path));
        assertEquals(der, applet.loadData(path));
        // The serial comes back as upper-case hex without a prefix, read from the saved file.
        assertEquals("1234567890ABCDEF", applet.getCertificateSerialNumber(path));
    }

    @Test
    public void pageReadsTheIdCardOfTheStandInReader() {
        // The card info starts with fixed fields joined by |col|.
        assertTrue(applet.getIdCardInfo().startsWith("900315300125|col|012345678|col|"));
    }

    @Test
    public void fileDialogOpensAndReturnsTheChosenFile() throws Exception {
        File chosen = tmp.newFile("chosen.p12");
        // createDialog blocks until a choice is made, so it runs on another thread while this one
        // looks for the window.
        CompletableFuture<String> result = CompletableFuture.supplyAsync(() -> applet.createDialog("bin|col|p12", "Keys", JFileChooser.OPEN_DIALOG));
        JFileChooser chooser = null;
        // Polls every 100 ms, at most 100 times (about 10 s), for a showing JDialog whose first
        // content component is a JFileChooser.
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponentCount() > 0
                        && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
                    chooser = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
                }
            }
        }
        assertNotNull("the file dialog did not open", chooser);
        JFileChooser c = chooser;
        // Selecting and approving run on the event dispatch thread, which lets createDialog
        // return.
        SwingUtilities.invokeAndWait(() -> {
            c.setSelectedFile(chosen);
            c.approveSelection();
        });
        // The chosen file must come back as its canonical path within 10 s.
        assertEquals(chosen.getCanonicalPath(), result.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void failuresAreReadFromGetLastError() throws Exception {
        assertFalse(applet.isProfileExists("no" + PROFILE));
        // After a failure, getLastError must name the missing profile.
        assertTrue(applet.getLastError(), applet.getLastError().contains("no" + PROFILE));

        // A CA certificate made from a newly generated key must not verify the signer's chain, and
        // the error text must start with the chain-check message.
        assertFalse(applet.verifyCertificateChain(PROFILE, 2, caBase64(generate("ca" + PROFILE, 43578, 0x4000000))));
        assertTrue(applet.getLastError(), applet.getLastError().startsWith("Не удалось проверить цепочку сертификатов"));

        // getUserCertificates takes a profile name, not a URL: for a URL it returns null and sets
        // this exact message.
        assertNull(applet.getUserCertificates(profileUrl));
        assertEquals("Не удалось получить сертификаты пользователя (Use profile instead of url)", applet.getLastError());
    }

    @AfterClass
    public static void pageUnloadsApplet() {
        // applet is null when the display check failed before construction; returning here avoids
        // hiding that failure behind a NullPointerException.
        if (applet == null) { // no display: the class setup has failed already
            return;
        }
        applet.destroy();
        // After destroy the provider must report itself unloaded.
        assertFalse(applet.isProviderLoaded());
    }
}
