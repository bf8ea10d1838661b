/*
 * Builds DVCS requests with DvcsHelper, signs them with the shared GammaSigner key, and reads them
 * back with DvcsParser, Pkcs7Data and PkcsParser. It also parses DVCS responses assembled here
 * from raw ASN.1: certificateInfo and the error-notice test build the response body, and status
 * builds the PKIStatusInfo-shaped sequence. response wraps any body in CMS signed data with the
 * DVCS response content type. GammaSigner.init must run first; keys calls it once per class.
 */
package kz.prilano.dvcs;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kz.prilano.asn1.ASN1EncodableVector;
import kz.prilano.asn1.ASN1Object;
import kz.prilano.asn1.ASN1Sequence;
import kz.prilano.asn1.DERBitString;
import kz.prilano.asn1.DEREncodable;
import kz.prilano.asn1.DEREnumerated;
import kz.prilano.asn1.DERGeneralizedTime;
import kz.prilano.asn1.DERInteger;
import kz.prilano.asn1.DERObjectIdentifier;
import kz.prilano.asn1.DERSequence;
import kz.prilano.asn1.DERTaggedObject;
import kz.prilano.asn1.DERUTF8String;
import kz.prilano.asn1.cryptopro.GammaObjectIndentifiers;
import kz.prilano.asn1.dvcs.DVCSRequestInformation;
import kz.prilano.asn1.x509.AlgorithmIdentifier;
import kz.prilano.cms.CMSProcessableByteArray;
import kz.prilano.cms.CMSSignedDataGenerator;
import kz.prilano.cms.GammaSigner;
import kz.prilano.cms.Pkcs7Data;
import org.junit.BeforeClass;
import org.junit.Test;

/** A DVCS request made, signed and parsed; DVCS responses parsed; certificates of a PKCS#7. */
public class DvcsTest {

    /**
     * The GOST 34.311 digest OID, used both in the algorithm identifiers and as the signer's
     * digest.
     */
    private static final String GOST = GammaObjectIndentifiers.gost34311.getId();

    @BeforeClass
    public static void keys() throws Exception {
        GammaSigner.init();
    }

    @Test
    public void signedRequestParsesAndCarriesTheSignerCertificate() throws Exception {
        byte[] cms = "signed document".getBytes();
        // The hash is taken over the same bytes passed as the document, so the request's hash
        // field agrees with its content.
        byte[] hash = MessageDigest.getInstance("GOST3411", "GAMMA").digest(cms);
        DvcsHelper h = DvcsHelper.getInstance();
        byte[] body = h.createDvcsRequestBody("1.2.3.4", "1.2.3.5", cms, new AlgorithmIdentifier(GOST), hash,
                new byte[] { 0x01, (byte) 0x80 });
        byte[] signed = h.signDvcsRequestBody(GammaSigner.keys.getPrivate(), GammaSigner.cert, body, "GOST3411", GOST);

        Map<?, ?> m = new DvcsParser().parseRequest(signed);
        // The request parser returns its fields as strings: service is 2 and the transaction id is
        // 384.
        assertEquals("2", m.get("service"));
        assertNotNull(m.get("nonce"));
        assertEquals("384", m.get("transactionIdentifier"));
        // The signed request is ordinary CMS signed data: Pkcs7Data verifies it with the embedded
        // certificate and returns the body as its content.
        Pkcs7Data p = new Pkcs7Data(signed);
        assertTrue(p.verify());
        assertArrayEquals(body, p.getData());
        List<byte[]> certs = new PkcsParser().getCertificates(signed);
        assertEquals(1, certs.size());
        assertArrayEquals(GammaSigner.cert.getEncoded(), certs.get(0));
        try {
            // Five bytes is one more than the four-byte limit the helper accepts for a transaction
            // id.
            h.createDvcsRequestBody(null, null, cms, new AlgorithmIdentifier(GOST), hash, new byte[5]);
            fail("a transaction id over 4 bytes must be refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void requestNonceIsTheWholeTimeInMilliseconds() throws Exception {
        long before = System.currentTimeMillis();
        byte[] cms = "signed document".getBytes();
        DvcsHelper h = DvcsHelper.getInstance();
        // Both overloads are checked: one with a digest algorithm and hash, and one with no hash
        // and the octet-string data structure constant.
        for (byte[] body : new byte[][] { h.createDvcsRequestBody(null, null, cms, new AlgorithmIdentifier(GOST), cms, new byte[1]),
                h.createDvcsRequestBody(null, null, cms, null, null, new byte[1], DvcsHelper.DATA_STUCTURE_OCTET_STRING) }) {
            // The request information is the body's first element, and getNonce returns its nonce
            // as a BigInteger.
            BigInteger nonce = DVCSRequestInformation.getInstance(((ASN1Sequence) ASN1Object.fromByteArray(body)).getObjectAt(0)).getNonce();
            // The nonce must fall between the clock readings taken before and after building, so
            // it is the full current time in milliseconds.
            assertTrue(nonce.longValue() >= before && nonce.longValue() <= System.currentTimeMillis());
        }
    }

    @Test
    public void certificateInfoResponse() throws Exception {
        Map<?, ?> m = certificateInfo(status(0, "ok", 0));
        assertEquals("dvCertInfo", m.get("dVCSResponseData"));
        // The response parser reports the enumerated service 2 by name, as VSD, while the request
        // parser gave it as 2.
        assertEquals("VSD", m.get("service"));
        assertEquals("77", m.get("serialNumber"));
        assertEquals("GRANTED", m.get("status"));
        assertEquals("ok", m.get("statusString"));
        // Only checks that the time was read; its value depends on when the test runs.
        assertNotEquals("unknown", m.get("responseTime"));
        // A PKIStatusInfo holding only status 3, with no text and no fail info, still parses and
        // gives WAITING.
        assertEquals("WAITING", certificateInfo(new DERSequence(new DERInteger(3))).get("status"));
    }

    /** A parsed dvCertInfo response of serial 77 with the PKIStatusInfo as its implicit [0] dvStatus. */
    private static Map<?, ?> certificateInfo(DERSequence dvStatus) throws Exception {
        ASN1EncodableVector info = new ASN1EncodableVector();
        // Fields go in this order: request information with service 2, digest algorithm, serial
        // number, response time, then dvStatus.
        info.add(new DERSequence(new DEREnumerated(2)));
        info.add(new DERSequence(new AlgorithmIdentifier(GOST)));
        info.add(new DERInteger(77));
        info.add(new DERGeneralizedTime(new Date()));
        // false makes the tag implicit, so context tag [0] replaces the SEQUENCE tag of dvStatus.
        info.add(new DERTaggedObject(false, 0, dvStatus));
        return new DvcsParser().parseResponse(response(new DERSequence(info)));
    }

    @Test
    public void errorNoticeResponse() throws Exception {
        ASN1EncodableVector tid = new ASN1EncodableVector();
        tid.add(new DERObjectIdentifier("1.2.643.2.21.1.1.2.1.3.2"));
        // The transaction id sits under an explicit [0], unlike the implicit tags around it.
        tid.add(new DERTaggedObject(true, 0, new DERInteger(384)));
        ASN1EncodableVector note = new ASN1EncodableVector();
        // Status 2 with fail info 1 << 7 = 128, which the parser returns as the integer 128.
        note.add(status(2, "bad request", 1 << 7));
        note.add(new DERTaggedObject(false, 0, new DERSequence(tid)));
        // The note is wrapped in implicit [0] rather than sent as a plain sequence as in
        // certificateInfo; the parser names this case dvErrorNote.
        Map<?, ?> m = new DvcsParser().parseResponse(response(new DERTaggedObject(false, 0, new DERSequence(note))));
        assertEquals("dvErrorNote", m.get("dVCSResponseData"));
        assertEquals("REJECTION", m.get("status"));
        assertEquals("bad request", m.get("statusString"));
        assertEquals(1 << 7, m.get("failInfo"));
        assertEquals("384", m.get("transactionIdentifier"));
    }

    private static DERSequence status(int status, String text, int failInfo) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DERInteger(status));
        v.add(new DERSequence(new DERUTF8String(text)));
        // Fail info is one byte with no unused bits, so only the low 8 bits of failInfo survive
        // the byte cast.
        v.add(new DERBitString(new byte[] { (byte) failInfo }, 0));
        return new DERSequence(v);
    }

    /** A DVCS response as a signed id-ct-DVCSResponseData. */
    private static byte[] response(DEREncodable content) throws Exception {
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSigner(GammaSigner.keys.getPrivate(), GammaSigner.cert, GammaObjectIndentifiers.gost34310.getId(), GOST);
        // The content type marks the payload as DVCS response data rather than plain data, and
        // true embeds it in the message.
        return gen.generate("1.2.840.113549.1.9.16.1.8", new CMSProcessableByteArray(content.getDERObject().getEncoded()),
                true, "GAMMA").getEncoded();
    }
}
