package kz.prilano.x509;

import java.io.ByteArrayInputStream;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Parses DER-encoded X.509 certificates with the "X.509" certificate factory of the "GAMMA"
 * provider, so GOST keys come back as the provider's own public key classes. The provider must be
 * registered.
 */
public class X509InstanceGetter {

    public static X509Certificate getX509CertificateInstance(byte[] der) throws CertificateException, NoSuchProviderException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509", "GAMMA");
        return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
    }
}
