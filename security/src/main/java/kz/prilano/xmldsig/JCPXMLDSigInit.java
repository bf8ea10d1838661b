/*
 * Sets up Apache Santuario XML signature support and adds the GOST, RSA, SHA-256 and EAEU
 * algorithm identifiers this code uses. init first runs the library's own initialisation. It then
 * binds signature and digest URIs to implementing classes in SignatureAlgorithm. Last, it binds
 * URIs to JCE algorithm names and types in JCEMapper. Each stage has its own try block that prints
 * and swallows errors, so init never throws and a failure in one stage does not stop the later
 * ones.
 */
package kz.prilano.xmldsig;

import javax.xml.parsers.DocumentBuilderFactory;

public class JCPXMLDSigInit {
  /**
   * Every call repeats all the registrations. On a repeat call the first
   * SignatureAlgorithm.register raises AlgorithmAlreadyRegisteredException, which silently ends
   * that block, while the JCEMapper block still runs.
   */
  public static void init() {
    // doPrivileged runs the library initialisation with this class's own permissions rather than
    // those of every caller on the stack when a security manager is active.
    java.security.AccessController
      .doPrivileged(new java.security.PrivilegedAction<Void>() {
          public Void run() {
            try {            	
              // Any Throwable, including linkage errors from a missing library class, is printed
              // and swallowed, so init goes on to the registrations.
              org.apache.xml.security.Init.init();
            }
            catch (Throwable e) {
              e.printStackTrace();
            }
            return null;
          }
        }
                    );
    // The factory is created and set to be namespace-aware here; if obtaining one fails, the error
    // is printed and init carries on.
    DocumentBuilderFactory documentbuilderfactory = null;
    try {
      documentbuilderfactory = DocumentBuilderFactory
        .newInstance();
      documentbuilderfactory.setNamespaceAware(true);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    try {
      // The four implementing classes are loaded before any URI in this block is registered, so a
      // missing one raises ClassNotFoundException, which is caught below. The names use $ because
      // they are nested classes.
      Class.forName("kz.prilano.xmldsig.SignatureGost34310$Gost34310Gost34311");
      Class.forName("kz.prilano.xmldsig.SignatureGostr34102001$Gostr34102001Gostr3411");
      Class.forName("kz.prilano.xmldsig.SignatureRSA$RSAwhisSHA1");
	  Class.forName("kz.prilano.xmldsig.SignatureGost343102012$Gost343102012Gost343112012512");

      // SignatureAlgorithm.register binds an algorithm URI to the name of the class that
      // implements it. Many URIs below share one class; for example, the signature and digest
      // forms of the EAEU 512-bit identifiers all resolve to Gost343102012Gost343112012512.
      org.apache.xml.security.algorithms.SignatureAlgorithm
        .register("http://www.w3.org/2001/04/xmldsig-more#gost34310-gost34311",
                  "kz.prilano.xmldsig.SignatureGost34310$Gost34310Gost34311");
      org.apache.xml.security.algorithms.SignatureAlgorithm
        .register("http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411",
                  "kz.prilano.xmldsig.SignatureGostr34102001$Gostr34102001Gostr3411");
      org.apache.xml.security.algorithms.SignatureAlgorithm
        .register("http://www.w3.org/2001/04/xmldsig-more#rsa-sha1",
                  "kz.prilano.xmldsig.SignatureRSA$RSAwhisSHA1");
	  org.apache.xml.security.algorithms.SignatureAlgorithm
        .register("http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-512",
                  "kz.prilano.xmldsig.SignatureGost343102012$Gost343102012Gost343112012512");
	  org.apache.xml.security.algorithms.SignatureAlgorithm
        .register("urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34102012-gostr34112012-512",
                  "kz.prilano.xmldsig.SignatureGost343102012$Gost343102012Gost343112012512");
	  org.apache.xml.security.algorithms.SignatureAlgorithm
        .register("urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34112012-512",
                  "kz.prilano.xmldsig.SignatureGost343102012$Gost343102012Gost343112012512");
	  // Both pkigovkz URIs go to the nested class Gost34102015Gost34112015512 rather than to the
	  // 2012 classes.
	  org.apache.xml.security.algorithms.SignatureAlgorithm
        .register("urn:ietf:params:xml:ns:pkigovkz:xmlsec:algorithms:gostr34102015-gostr34112015-512",
                  "kz.prilano.xmldsig.SignatureGost343102012$Gost34102015Gost34112015512");
      org.apache.xml.security.algorithms.SignatureAlgorithm
        .register("urn:ietf:params:xml:ns:pkigovkz:xmlsec:algorithms:gostr34112015-512",
                  "kz.prilano.xmldsig.SignatureGost343102012$Gost34102015Gost34112015512");
	  org.apache.xml.security.algorithms.SignatureAlgorithm
        .register("urn:EAEU:Signature:gostr34.10-2012-512",
                  "kz.prilano.xmldsig.SignatureGost343102012$Gost343102012Gost343112012512");
	  org.apache.xml.security.algorithms.SignatureAlgorithm
        .register("urn:EAEU:Signature:gostr34.10-2012-256",
                  "kz.prilano.xmldsig.SignatureGost343102012$Gost343102012Gost343112012256");
	  // The EAEU URIs without a size suffix are bound to the 512-bit class, the same as their -512
	  // forms.
	  org.apache.xml.security.algorithms.SignatureAlgorithm
        .register("urn:EAEU:Signature:gostr34.10-2012",
                  "kz.prilano.xmldsig.SignatureGost343102012$Gost343102012Gost343112012512");
	  org.apache.xml.security.algorithms.SignatureAlgorithm
        .register("urn:EAEU:Digest:gostr34.11-2012-512",
                  "kz.prilano.xmldsig.SignatureGost343102012$Gost343102012Gost343112012512");
	  org.apache.xml.security.algorithms.SignatureAlgorithm
        .register("urn:EAEU:Digest:gostr34.11-2012-256",
                  "kz.prilano.xmldsig.SignatureGost343102012$Gost343102012Gost343112012256");
	  org.apache.xml.security.algorithms.SignatureAlgorithm
        .register("urn:EAEU:Digest:gostr34.11-2012",
                  "kz.prilano.xmldsig.SignatureGost343102012$Gost343102012Gost343112012512");
	  // The cpxmlsec 256-bit URIs go to the _ru nested class, whereas the EAEU 256-bit URIs above
	  // go to Gost343102012Gost343112012256, so the same key size resolves to different classes
	  // depending on the namespace.
	  org.apache.xml.security.algorithms.SignatureAlgorithm
        .register("urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34102012-gostr34112012-256",
                  "kz.prilano.xmldsig.SignatureGost343102012$Gost343102012Gost343112012256_ru");
	  org.apache.xml.security.algorithms.SignatureAlgorithm
        .register("urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34112012-256",
                  "kz.prilano.xmldsig.SignatureGost343102012$Gost343102012Gost343112012256_ru");
    }
    catch (org.apache.xml.security.exceptions.AlgorithmAlreadyRegisteredException e) {
      // already registered
    }
    catch (Exception e) {
      // One try block covers the whole sequence, so the first exception of any kind skips every
      // registration after it.
      e.printStackTrace();
    }
    try {
      // JCEMapper.register binds a URI to a JCE algorithm name and type, MessageDigest or
      // Signature, which the library then requests from the installed providers. This first entry
      // uses the longer constructor, which also passes two zero numbers and a provider name.
      org.apache.xml.security.algorithms.JCEMapper
        .register("http://www.w3.org/2001/04/xmldsig-more#gost34311",
                  new org.apache.xml.security.algorithms.JCEMapper.Algorithm
                  ("", "GOST3411", "MessageDigest",
                   0, 0, "GAMMA"));
      org.apache.xml.security.algorithms.JCEMapper
        .register("http://www.w3.org/2001/04/xmldsig-more#gost34310-gost34311",
                  new org.apache.xml.security.algorithms.JCEMapper.Algorithm
                  ("", "ECGOST34310", "Signature"));
      org.apache.xml.security.algorithms.JCEMapper
        .register("http://www.w3.org/2001/04/xmldsig-more#sha1",
                  new org.apache.xml.security.algorithms.JCEMapper.Algorithm
                  ("", "sha1", "MessageDigest"));
      // The rsa-sha1 URI is in both tables: here it has the JCE name RSAwhisSHA1, and above it is
      // bound to the SignatureRSA nested class.
      org.apache.xml.security.algorithms.JCEMapper
        .register("http://www.w3.org/2001/04/xmldsig-more#rsa-sha1",
                  new org.apache.xml.security.algorithms.JCEMapper.Algorithm
                  ("", "RSAwhisSHA1", "Signature"));
      org.apache.xml.security.algorithms.JCEMapper
        .register("http://www.w3.org/2001/04/xmldsig-more#gostr3411",
                  new org.apache.xml.security.algorithms.JCEMapper.Algorithm
                  ("", "GOSTR3411", "MessageDigest"));
      org.apache.xml.security.algorithms.JCEMapper
        .register("http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411",
                  new org.apache.xml.security.algorithms.JCEMapper.Algorithm
                  ("", "CRYPTOPRO", "Signature"));
      org.apache.xml.security.algorithms.JCEMapper
        .register("http://www.w3.org/2001/04/xmldsig-more#gostr34112012-512",
                  new org.apache.xml.security.algorithms.JCEMapper.Algorithm
                  ("", "GOST3411-2012-512", "MessageDigest"));
      org.apache.xml.security.algorithms.JCEMapper
        .register("http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-512",
                  new org.apache.xml.security.algorithms.JCEMapper.Algorithm
                  ("", "GOST2012512withECGOST3410", "Signature"));
      org.apache.xml.security.algorithms.JCEMapper
        .register("urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34112012-512",
                  new org.apache.xml.security.algorithms.JCEMapper.Algorithm
                  ("", "GOST3411-2012-512", "MessageDigest"));
      org.apache.xml.security.algorithms.JCEMapper
        .register("urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34102012-gostr34112012-512",
                  new org.apache.xml.security.algorithms.JCEMapper.Algorithm
                  ("", "GOST2012512withECGOST3410", "Signature"));
      // Both pkigovkz URIs get JCE names here, a KZ signature name and the GOST3411-2012-512
      // digest, so digest and signature lookups for that namespace both resolve.
      org.apache.xml.security.algorithms.JCEMapper
        .register("urn:ietf:params:xml:ns:pkigovkz:xmlsec:algorithms:gostr34102015-gostr34112015-512",
                  new org.apache.xml.security.algorithms.JCEMapper.Algorithm
                  ("", "KZWITHGOST3410-2015-512", "Signature"));
      org.apache.xml.security.algorithms.JCEMapper
        .register("urn:ietf:params:xml:ns:pkigovkz:xmlsec:algorithms:gostr34112015-512",
                  new org.apache.xml.security.algorithms.JCEMapper.Algorithm
                  ("", "GOST3411-2012-512", "MessageDigest"));
	  // The EAEU signature URIs map to the KZWITHGOST3410-2015 names, with the unsuffixed URI
	  // treated as 512-bit. Likewise, the unsuffixed EAEU digest URI maps to GOST3411-2012-512.
	  org.apache.xml.security.algorithms.JCEMapper
        .register("urn:EAEU:Signature:gostr34.10-2012-512",
                  new org.apache.xml.security.algorithms.JCEMapper.Algorithm
                  ("", "KZWITHGOST3410-2015-512", "Signature"));
	  org.apache.xml.security.algorithms.JCEMapper
        .register("urn:EAEU:Signature:gostr34.10-2012-256",
                  new org.apache.xml.security.algorithms.JCEMapper.Algorithm
                  ("", "KZWITHGOST3410-2015-256", "Signature"));
	  org.apache.xml.security.algorithms.JCEMapper
        .register("urn:EAEU:Signature:gostr34.10-2012",
                  new org.apache.xml.security.algorithms.JCEMapper.Algorithm
                  ("", "KZWITHGOST3410-2015-512", "Signature"));
	  org.apache.xml.security.algorithms.JCEMapper
        .register("urn:EAEU:Digest:gostr34.11-2012-512",
                  new org.apache.xml.security.algorithms.JCEMapper.Algorithm
                  ("", "GOST3411-2012-512", "MessageDigest"));
	  org.apache.xml.security.algorithms.JCEMapper
        .register("urn:EAEU:Digest:gostr34.11-2012-256",
                  new org.apache.xml.security.algorithms.JCEMapper.Algorithm
                  ("", "GOST3411-2012-256", "MessageDigest"));
	  org.apache.xml.security.algorithms.JCEMapper
        .register("urn:EAEU:Digest:gostr34.11-2012",
                  new org.apache.xml.security.algorithms.JCEMapper.Algorithm
                  ("", "GOST3411-2012-512", "MessageDigest"));
	  // The cpxmlsec 256-bit signature URI shares the KZWITHGOST3410-2015-256 JCE name with the
	  // EAEU 256-bit URI, even though the two are bound to different classes above.
	  org.apache.xml.security.algorithms.JCEMapper
        .register("urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34102012-gostr34112012-256",
                  new org.apache.xml.security.algorithms.JCEMapper.Algorithm
                  ("", "KZWITHGOST3410-2015-256", "Signature"));
	  org.apache.xml.security.algorithms.JCEMapper
        .register("urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34112012-256",
                  new org.apache.xml.security.algorithms.JCEMapper.Algorithm
                  ("", "GOST3411-2012-256", "MessageDigest"));
	  // The last two entries add the SHA-256 digest and the RSA with SHA-256 signature under their
	  // W3C URIs. Because a single catch ends the block, they are skipped if any earlier register
	  // call throws.
	  org.apache.xml.security.algorithms.JCEMapper
        .register("http://www.w3.org/2001/04/xmlenc#sha256",
                  new org.apache.xml.security.algorithms.JCEMapper.Algorithm
                  ("", "SHA256", "MessageDigest"));
      org.apache.xml.security.algorithms.JCEMapper
        .register("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
                  new org.apache.xml.security.algorithms.JCEMapper.Algorithm
                  ("", "SHA256withRSA", "Signature"));

    }
    catch (Throwable e) {
      // Throwable is caught, so even errors from missing library classes let init return normally.
      e.printStackTrace();
    }
  }
}
