/*
 * Builds one ECGOST34310 key pair in a file profile named msgsigner, plus a self-signed X.509
 * certificate for it, and publishes both through static fields for the CMS and DVCS tests. init
 * registers the GAMMA provider and creates the profile in a messages folder under the directory
 * given by the tumarcsp.stub.dir system property. It then generates the key through that profile
 * and signs the certificate with the private key. Callers must run init before reading keys or
 * cert; it is synchronized and returns at once when cert is already set.
 */
package kz.prilano.cms;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import kz.prilano.asn1.cryptopro.GammaObjectIndentifiers;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.jce.provider.JDKKeyPairGenerator;
import kz.prilano.jce.X509Principal;
import kz.prilano.tumarcsp.profile.ProfileCreator;
import kz.prilano.x509.X509V3CertificateGenerator;

/** A GAMMA profile key (CSP stand-in) and a self-signed certificate for it, shared by the message tests. */
public final class GammaSigner {

    /**
     * Issuer and subject are this same name, which is what makes the certificate self-signed.
     */
    public static final String DN = "CN=Message Signer, O=Prilano, C=KZ";
    public static KeyPair keys;
    public static X509Certificate cert;

    /** Makes the key and certificate once per test run. */
    public static synchronized void init() throws Exception {
        // cert is assigned last, so a non-null cert means keys is set too; a call that throws
        // leaves cert null, and a later call runs every step again.
        if (cert != null)
            return;
        Security.addProvider(new GammaTechProvider());
        File dir = new File(System.getProperty("tumarcsp.stub.dir"), "messages");
        dir.mkdirs();
        new ProfileCreator().createProfile("msgsigner", "file", "pass1234", dir.getPath());
        JDKKeyPairGenerator.ECGOST34310 g = (JDKKeyPairGenerator.ECGOST34310) KeyPairGenerator.getInstance("ECGOST34310", "GAMMA");
        // Binds the generator to the profile just created and its password; this has to happen
        // before generateKeyPair.
        g.setProfName("msgsigner", "pass1234");
        g.setParameters(6, 0x400000); // the public key as a DER SubjectPublicKeyInfo
        keys = g.generateKeyPair();
        X509V3CertificateGenerator c = new X509V3CertificateGenerator();
        c.setSerialNumber(BigInteger.valueOf(0x1234567));
        c.setIssuerDN(new X509Principal(DN));
        c.setSubjectDN(new X509Principal(DN));
        // Valid from 60000 ms (one minute) before now until 86400000 ms (24 hours) after it.
        c.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        c.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        c.setPublicKey(keys.getPublic());
        c.setSignatureAlgorithm(GammaObjectIndentifiers.gost34310.getId());
        cert = c.generate(keys.getPrivate(), "GAMMA");
    }

    private GammaSigner() {
    }
}
