/*
 * Checks that every key store type the GAMMA provider offers over a CSP container finds the same
 * key and certificate. One profile gets a GOST key pair and a self-signed certificate stored onto
 * its key through GKS. The same container is then opened by profile name, by file path and by its
 * raw bytes. Each store must list an alias holding that certificate, put it first in the chain,
 * and give a private key whose signature verifies against it.
 */
package kz.prilano.jce.provider;

import static kz.prilano.jce.provider.Csp.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Collections;

import kz.prilano.tumarcsp.profile.ProfileCreator;
import org.junit.Test;

/** The key stores over CSP containers, by profile, by file path and by container body. */
public class GammaKeyStoreTest {

    @Test
    public void eachStoreGivesTheKeyCertificateAndChain() throws Exception {
        // "cabin.bin": the regex ".bin" would also match "abin" in the name
        String p = profile("cabin");
        KeyPair kp = generate(p, 0xAA3A, KZ_SPKI);
        X509Certificate cert = cert("cabin", kp.getPublic().getEncoded(), kp.getPrivate(), "KZWITHGOST34310", "1.2.398.3.10.1.1.1.2");
        KeyStore gks = KeyStore.getInstance("GKS", "GAMMA");
        gks.load(new ByteArrayInputStream(p.getBytes()), PASS.toCharArray());
        gks.setCertificateEntry("cabin", cert); // onto the container's key

        // The test expects the container where profile("cabin") put it: in target/csp/cabin, in a
        // file named after the profile with a .bin extension.
        File file = new File("target/csp/cabin/cabin.bin").getAbsoluteFile();
        String dir = file.getParent(), home = folder("home").getPath(), userHome = System.getProperty("user.home");
        // the *_BODY stores write the body to <user.home>/temporary_*_keystore.* and open it by these profiles
        ProfileCreator creator = new ProfileCreator();
        creator.createProfile("temporary_bin_cabin", "file", "cabin", PASS, dir, "bin", 41029, 43578);
        creator.createProfile("temporary_bin_keystore", "file", "temporary_bin_keystore", PASS, home, "bin", 41029, 43578);
        creator.createProfile("temporary_p12_keystore", "file", "temporary_p12_keystore", PASS, home, "p12", 41029, 43578);
        byte[] path = file.getPath().getBytes(), body = Files.readAllBytes(file.toPath());
        // Each row pairs a store type with what load reads: GKS reads the profile name, PKS reads
        // a null stream, the path types read the container's file path, and the _BODY types read
        // the container's bytes.
        Object[][] stores = {{"GKS", p.getBytes()}, {"PKS", null}, {"PKCS12", path}, {"PKCS12_NP", path},
            {"BIN_PATH", path}, {"BIN_PATH_NP", path}, {"BIN_BODY", body}, {"BIN_BODY_NP", body},
            {"PKCS12_BODY", body}, {"PKCS12_BODY_NP", body}};
        // user.home points at the fresh home folder while the stores load, where the
        // temporary_*_keystore profiles look. The finally block restores it so later tests see the
        // real home.
        System.setProperty("user.home", home);
        try {
            for (Object[] s : stores) {
                String type = (String) s[0];
                KeyStore ks = KeyStore.getInstance(type, "GAMMA");
                ks.load(s[1] == null ? null : new ByteArrayInputStream((byte[]) s[1]), PASS.toCharArray());
                String alias = null;
                // The alias is found by comparing certificates rather than by name, because a
                // store need not keep the "cabin" alias. If several aliases match, the last one
                // wins.
                for (String a : Collections.list(ks.aliases()))
                    if (cert.equals(ks.getCertificate(a)))
                        alias = a;
                assertNotNull(type, alias);
                assertEquals(type, cert, ks.getCertificateChain(alias)[0]);
                Signature sig = Signature.getInstance("ECGOST34310", "GAMMA");
                sig.initSign((PrivateKey) ks.getKey(alias, PASS.toCharArray()));
                sig.update(body);
                byte[] signature = sig.sign();
                sig.initVerify(cert);
                sig.update(body);
                assertTrue(type, sig.verify(signature));
                // Only PKS is also checked to answer null for "00", an alias it does not hold.
                if (type.equals("PKS")) {
                    assertNull(ks.getCertificate("00"));
                    assertNull(ks.getCertificateChain("00"));
                }
            }
        } finally {
            System.setProperty("user.home", userHome);
        }
    }
}
