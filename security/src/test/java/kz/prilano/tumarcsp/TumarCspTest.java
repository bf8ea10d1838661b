package kz.prilano.tumarcsp;

import static kz.prilano.jce.provider.Csp.PASS;
import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

import kz.prilano.jce.provider.Csp;
import kz.prilano.tumarcsp.profile.ProfileCreator;
import kz.prilano.tumarcsp.profile.ProfileInfo;
import kz.prilano.tumarcsp.profile.ProfileList;
import org.junit.BeforeClass;
import org.junit.Test;

/** Profiles, and certificate fields read through the TumarCSP stand-in. */
public class TumarCspTest {

    @BeforeClass
    public static void installProvider() {
        Csp.install();
    }

    @Test
    public void profilesAreCreatedListedOpenedAndRepassworded() throws Exception {
        String dir = Csp.folder("job4").getPath();
        ProfileCreator creator = new ProfileCreator();
        // createProfile and createUrl with the same name, type, password and folder must give the
        // same URL; the last argument of createUrl is what field 8 reads back below.
        String url = creator.createProfile("job4", "file", PASS, dir);
        assertEquals(url, creator.createUrl("job4", "file", "job4", PASS, dir, "bin", 41029, 43578));
        creator.createUrl("job4url", "file", "job4url", PASS, dir, "bin", 41029, 43578); // registers nothing
        ProfileInfo info = new ProfileInfo();
        assertTrue(info.isProfileExists("job4"));
        assertFalse(info.isProfileExists("job4url"));
        assertTrue(new ProfileList().getProfiles(false).contains("job4"));
        assertTrue(new ProfileList().getProfiles(true).contains("profile://job4"));
        assertEquals(dir, info.getDataFromUrl("profile://job4", 5));
        assertEquals("43578", info.getDataFromUrl(url, 8));

        Csp.generate("job4", 0xA045, 0); // an exchange key
        KeyParams keys = new ProfileParams().profileList.get("profile://job4");
        assertEquals(1, keys.getLength());
        // The key is picked by the first serial number listed for the profile, and the URL that
        // loading returns is then asked for its key spec.
        String keyUrl = new ProfileLoader().loadProfile("job4", PASS, (String) keys.getSerialNumList()[0], 64).getUrl();
        assertEquals(1, info.getKeySpec(keyUrl, 64));

        CSPUtil util = new CSPUtil();
        assertEquals(2, util.getTypeKey(0xAA3A));
        // A reference is 16 characters, taken from digits and capital letters without I, L and O.
        assertTrue(util.genReference().matches("[0-9A-HJKMNP-Z]{16}"));
        assertTrue(util.createProfile("job4p12", dir, PASS).contains("cont=p12"));
        util.changePasswd("job4", PASS, "newpass77");
        // After the change the old password must get a zero provider handle and the new one a
        // non-zero handle.
        assertEquals(0, new ProfileLoader().loadProfile("job4", PASS, null, 64).getHProv().longValue());
        assertNotEquals(0, new ProfileLoader().loadProfile("job4", "newpass77", null, 64).getHProv().longValue());
    }

    @Test
    public void profileNamesFromTheCspAreCp1251() throws Exception {
        // the names reach the CSP through JNA in the default charset (UTF-8 in the tests), which the stand-in reads
        new ProfileCreator().createProfile("профиль", "file", PASS, Csp.folder("job4ru").getPath());
        assertTrue(new ProfileParams().profileList.containsKey("profile://профиль"));
    }

    @Test
    public void certificateFieldsThroughTheCsp() throws Exception {
        X509Certificate cert = Csp.gostCert(Csp.profile("job10"), "Иванов Иван");
        Number h = TumarCspFunctions.cpAcquireContext("", 0xF0000000);
        X509CertificateInfo info = new X509CertificateInfo(cert.getEncoded(), h);
        // The context is released before any getter runs, so the fields must already be read when
        // the object is built.
        TumarCspFunctions.cpReleaseContext(h, 0);
        assertEquals("Иванов Иван", info.getSubjectDNAttrib("CN"));
        assertEquals("Prilano", info.getIssuerDNAttrib("O"));
        assertEquals(cert.getSerialNumber(), new BigInteger(info.getSerialNumber(), 16));
        assertEquals(0x2A3A, info.getAlgID()); // the key of a KZ SubjectPublicKeyInfo
        assertEquals(cert.getNotBefore(), info.getNotBefore());
        assertEquals(cert.getNotAfter(), info.getNotAfter());
    }
}
