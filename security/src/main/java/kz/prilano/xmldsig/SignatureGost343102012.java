package kz.prilano.xmldsig;

import org.apache.xml.security.algorithms.implementations.SignatureBaseRSA;
import org.apache.xml.security.signature.XMLSignatureException;

/**
 * XML signatures GOST 34.10-2012 / 34.10-2015 with GOST 34.11-2012 / 34.11-2015, 256 and 512 bits.
 * Each inner class answers one signature URI; SignatureBaseRSA takes the JCA signature name for it
 * from the JCEMapper entries that {@link JCPXMLDSigInit} registers.
 */
public abstract class SignatureGost343102012 extends SignatureBaseRSA {

    public SignatureGost343102012() throws XMLSignatureException {
        super();
    }

    /**
     * GOST 34.10-2012 with GOST 34.11-2012, 512 bits (JCA name GOST2012512withECGOST3410).
     */
    public static class Gost343102012Gost343112012512 extends SignatureGost343102012 {

        public Gost343102012Gost343112012512() throws XMLSignatureException {
            super();
        }

        @Override
        public String engineGetURI() {
            return "http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-512";
        }
    }

    /**
     * GOST 34.10-2015 with GOST 34.11-2015, 512 bits (JCA name KZWITHGOST3410-2015-512).
     */
    public static class Gost34102015Gost34112015512 extends SignatureGost343102012 {

        public Gost34102015Gost34112015512() throws XMLSignatureException {
            super();
        }

        @Override
        public String engineGetURI() {
            return "urn:ietf:params:xml:ns:pkigovkz:xmlsec:algorithms:gostr34102015-gostr34112015-512";
        }
    }

    /**
     * GOST 34.10-2012 with GOST 34.11-2012, 256 bits, under the EAEU URI (JCA name KZWITHGOST3410-2015-256).
     */
    public static class Gost343102012Gost343112012256 extends SignatureGost343102012 {

        public Gost343102012Gost343112012256() throws XMLSignatureException {
            super();
        }

        @Override
        public String engineGetURI() {
            return "urn:EAEU:Signature:gostr34.10-2012-256";
        }
    }

    /**
     * GOST 34.10-2012 with GOST 34.11-2012, 256 bits, under the CryptoPro URI (JCA name KZWITHGOST3410-2015-256).
     */
    public static class Gost343102012Gost343112012256_ru extends SignatureGost343102012 {

        public Gost343102012Gost343112012256_ru() throws XMLSignatureException {
            super();
        }

        @Override
        public String engineGetURI() {
            return "urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34102012-gostr34112012-256";
        }
    }
}
