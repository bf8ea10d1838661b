/*
 * Signs a small XML document with a GOST key through Apache Santuario, then checks that the
 * signature verifies and that changing the signed content breaks it. The provider is added and the
 * GOST URIs are registered first. Then a profile is created and the key pair is generated into it
 * under the same name and password. The signed document is turned into text and parsed again for
 * each check, so verification runs on the text rather than on the DOM that was signed.
 */
package kz.prilano.xmldsig;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Security;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.jce.provider.JDKKeyPairGenerator;
import kz.prilano.tumarcsp.profile.ProfileCreator;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** An enveloped XML signature with a GOST URI through Santuario, the key in a GAMMA profile. */
public class XmlSignatureTest {

    // the last signature and digest URIs that JCPXMLDSigInit.init() registers
    private static final String SIGNATURE_URI = "urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34102012-gostr34112012-256";
    private static final String DIGEST_URI = "urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34112012-256";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void gostSignedDocumentVerifiesAndAChangedOneFails() throws Exception {
        // addProvider appends the provider at the lowest priority, so the generator below asks for
        // GAMMA by name.
        Security.addProvider(new GammaTechProvider());
        // The URIs must be registered before an XMLSignature is created with them.
        JCPXMLDSigInit.init();
        String profile = "xml" + System.nanoTime();
        new ProfileCreator().createProfile(profile, "file", "pw1234", tmp.getRoot().getPath());
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("ECGOST34310", "GAMMA");
        kpg.initialize(0x2A4A); // GOST 34.310-2015/kz A, 256 bits
        ((JDKKeyPairGenerator.ECGOST34310) kpg).setProfName(profile, "pw1234");
        KeyPair keys = kpg.generateKeyPair();

        Document doc = parse("<order xmlns=\"urn:test\"><sum>100</sum></order>");
        XMLSignature signature = new XMLSignature(doc, "", SIGNATURE_URI, Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        // Putting the Signature element inside the root is what makes the signature enveloped.
        doc.getDocumentElement().appendChild(signature.getElement());
        Transforms transforms = new Transforms(doc);
        // Without this transform the digest would cover the Signature element, which changes when
        // the signature is filled in.
        transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
        transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
        // An empty reference URI selects the whole document.
        signature.addDocument("", transforms, DIGEST_URI);
        signature.sign(keys.getPrivate());
        StringWriter signed = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(signed));

        assertTrue(verify(signed.toString(), keys.getPublic()));
        // Changing the sum changes the reference digest, so verification must fail.
        assertFalse(verify(signed.toString().replace(">100<", ">900<"), keys.getPublic()));
    }

    private static boolean verify(String xml, PublicKey key) throws Exception {
        Element element = (Element) parse(xml).getElementsByTagNameNS(Constants.SignatureSpecNS, "Signature").item(0);
        return new XMLSignature(element, "").checkSignatureValue(key);
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getElementsByTagNameNS and for Santuario to find the
        // signature elements.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }
}
