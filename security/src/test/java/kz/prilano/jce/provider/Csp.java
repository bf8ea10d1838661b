package kz.prilano.jce.provider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import kz.prilano.tumarcsp.profile.ProfileCreator;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

/** What the CSP tests share: the GAMMA provider, file profiles under target/csp, certificates. */
public final class Csp {

    public static final String PASS = "pass1234";
    /** Export flags of the CSP: the public key as SubjectPublicKeyInfo with CryptoPro/TC26 or KZ OIDs. */
    public static final int CRYPTOPRO_SPKI = 0x400000, KZ_SPKI = 0x4000000;

    public static void install() {
        if (Security.getProvider("GAMMA") == null)
            Security.addProvider(new GammaTechProvider());
    }

    /** A fresh folder target/csp/name (its old containers deleted). */
    public static File folder(String name) {
        File d = new File("target/csp/" + name).getAbsoluteFile();
        File[] old = d.listFiles();
        for (int i = 0; old != null && i < old.length; i++)
            old[i].delete();
        d.mkdirs();
        return d;
    }

    /** A file profile of that name with password PASS, its container in a fresh folder. */
    public static String profile(String name) throws Exception {
        install();
        new ProfileCreator().createProfile(name, "file", PASS, folder(name).getPath());
        return name;
    }

    /** A key pair of algorithm algId (blob type 6, export flags) generated into the profile. */
    public static KeyPair generate(String profile, int algId, int flags) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("ECGOST34310", "GAMMA");
        g.initialize(algId);
        ((JDKKeyPairGenerator.ECGOST34310) g).setProfName(profile, PASS);
        ((JDKKeyPairGenerator.ECGOST34310) g).setParameters(6, flags);
        return g.generateKeyPair();
    }

    /** A self-signed certificate for spki, signed through GAMMA, read by GAMMA's X.509 factory. */
    public static X509Certificate cert(String cn, byte[] spki, PrivateKey key, String sigName, String sigOid)
            throws Exception {
        AlgorithmIdentifier alg = new AlgorithmIdentifier(new ASN1ObjectIdentifier(sigOid));
        X500Name name = new X500Name("CN=" + cn + ",O=Prilano,C=KZ");
        V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
        g.setSerialNumber(new ASN1Integer(BigInteger.valueOf(System.nanoTime())));
        g.setSignature(alg);
        g.setIssuer(name);
        g.setSubject(name);
        g.setStartDate(new Time(new Date(System.currentTimeMillis() / 1000 * 1000 - 3600000L)));
        g.setEndDate(new Time(new Date(System.currentTimeMillis() / 1000 * 1000 + 86400000L)));
        g.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(spki));
        TBSCertificate tbs = g.generateTBSCertificate();
        Signature s = Signature.getInstance(sigName, "GAMMA");
        s.initSign(key);
        s.update(tbs.getEncoded("DER"));
        byte[] der = new DERSequence(new ASN1Encodable[] {tbs, alg, new DERBitString(s.sign())}).getEncoded("DER");
        return (X509Certificate) CertificateFactory.getInstance("X.509", "GAMMA")
                .generateCertificate(new ByteArrayInputStream(der));
    }

    /** A GOST key (CryptoPro A, KZ SubjectPublicKeyInfo) in the profile and its certificate. */
    public static X509Certificate gostCert(String profile, String cn) throws Exception {
        KeyPair kp = generate(profile, 0xAA3A, KZ_SPKI);
        return cert(cn, kp.getPublic().getEncoded(), kp.getPrivate(), "KZWITHGOST34310", "1.2.398.3.10.1.1.1.2");
    }

    private Csp() {
    }
}
