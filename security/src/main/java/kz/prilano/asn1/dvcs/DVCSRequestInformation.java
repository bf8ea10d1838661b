package kz.prilano.asn1.dvcs;

import java.math.BigInteger;
import java.util.Enumeration;

import kz.prilano.asn1.ASN1Encodable;
import kz.prilano.asn1.ASN1Sequence;
import kz.prilano.asn1.DEREncodable;
import kz.prilano.asn1.DEREnumerated;
import kz.prilano.asn1.DERInteger;
import kz.prilano.asn1.DERObject;

/**
 * The requester information of a DVCS request (RFC 3029):
 * <pre>
 * DVCSRequestInformation ::= SEQUENCE {
 *     version           INTEGER DEFAULT 1,
 *     service           ServiceType,                  -- ENUMERATED
 *     nonce             INTEGER OPTIONAL,
 *     requestTime       DVCSTime OPTIONAL,            -- GeneralizedTime or a ContentInfo
 *     requester     [0] GeneralNames OPTIONAL,
 *     requestPolicy [1] PolicyInformation OPTIONAL,
 *     dvcs          [2] GeneralNames OPTIONAL,
 *     dataLocations [3] GeneralNames OPTIONAL,
 *     extensions    [4] IMPLICIT Extensions OPTIONAL }
 * </pre>
 * Parsing reads the version, service and nonce; the sequence itself is kept for encoding.
 */
public class DVCSRequestInformation extends ASN1Encodable {

    private ASN1Sequence seq;

    private DEREnumerated service;

    private BigInteger nonce;

    /**
     * Returns obj itself when it already is a DVCSRequestInformation, parses it when it is an
     * ASN1Sequence, and returns null for null.
     *
     * @throws IllegalArgumentException for any other object or a sequence without a service
     */
    public static DVCSRequestInformation getInstance(Object obj) {
        if (obj == null || obj instanceof DVCSRequestInformation) {
            return (DVCSRequestInformation) obj;
        }
        if (obj instanceof ASN1Sequence) {
            return new DVCSRequestInformation((ASN1Sequence) obj);
        }
        throw new IllegalArgumentException("unknown object in DVCSRequestInformation factory: "
                + obj.getClass().getName());
    }

    private DVCSRequestInformation(ASN1Sequence seq) {
        this.seq = seq;

        Enumeration en = seq.getObjects();
        Object obj = next(en);

        // An INTEGER in front of the ENUMERATED service can only be the version.
        if (obj instanceof DERInteger) {
            obj = next(en);
        }

        if (!(obj instanceof DEREnumerated)) {
            throw new IllegalArgumentException("DVCSRequestInformation: service (ENUMERATED) expected");
        }
        service = (DEREnumerated) obj;
        obj = next(en);

        if (obj instanceof DERInteger) {
            nonce = ((DERInteger) obj).getValue();
        }
    }

    private static Object next(Enumeration en) {
        return en.hasMoreElements() ? ((DEREncodable) en.nextElement()).getDERObject() : null;
    }

    /**
     * The requested service (1 cpd, 2 vsd, 3 vpkc, 4 ccpd).
     */
    public DEREnumerated getService() {
        return service;
    }

    /**
     * The nonce, or null when the request carries none.
     */
    public BigInteger getNonce() {
        return nonce;
    }

    @Override
    public DERObject toASN1Object() {
        return seq.getDERObject();
    }
}
