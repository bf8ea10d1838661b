/*
 * Stand-in for the native TumarCSP (part of stubs.tumarcsp, see TumarCsp): the certificate request
 * forms kz.prilano.gdms.GdmsKeysProducer asks the CSP for.
 * - CPAcquireContext with CRYPT_NEWKEYSET | 0x02000000 on a URL: the container gets an exchange key
 *   of the URL's exch algorithm and a signature key of its sign algorithm; an algorithm that is not
 *   of that key spec (CSPUtil.getTypeKey) gives way to the default of the spec (0xA045, 0xAA3A).
 * - CPExportKey type 51, the DER subject name in the place of the export key: a PKCS#10 request
 *   signed by the key (GOST R 34.10-2001 keys only: GOST R 34.11-94 with 34.10-2001, 1.2.643.2.2.3,
 *   the key as export flag 0x400000 gives it). The flags (0x20000) are not read.
 * - CPSetHashParam 35 (signer certificate), 28 (data length, a native DWORD), 29 (the data), then
 *   CPSignHash with flag 0x80000: an attached CMS SignedData of the data with that certificate and
 *   one SignerInfo without signed attributes over the hash value (digest OID of the hash algorithm,
 *   signature OID of the key's SubjectPublicKeyInfo; GOST signatures s||r big-endian, RFC 4490).
 */
package stubs.tumarcsp;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

final class Requests {

    static final int CRYPT_NEWKEYS = 0x02000000;
    static final int PKCS10 = 51;
    static final int SIGN_PKCS7 = 0x80000;

    /** Adds the URL's exchange and signature keys to the context's container and saves it. */
    static void newKeys(CspContext ctx) {
        Storage.Container c = ctx.container;
        for (int spec = 1; spec <= 2; spec++) {
            int alg = spec == 1 ? ctx.url.algExch : ctx.url.algSign;
            if (Algs.specOf(alg) != spec)
                alg = Algs.defaultFor(spec);
            String serial = Storage.newSerial(c);
            c.entries.add(CspKey.generate(alg).toEntry(serial));
            ctx.current.put(spec, serial);
        }
        ctx.save();
    }

    static byte[] pkcs10(CspKey k, long pSubject) {
        if (k.kind != Algs.Kind.GOST || k.coordLength() != 32 || Algs.TC26_256_A.equals(k.curveOid))
            throw CspException.of(CspException.NTE_BAD_KEY, "PKCS#10 only for GOST R 34.10-2001 keys");
        try {
            return new PKCS10CertificationRequestBuilder(X500Name.getInstance(Cmp.der(pSubject)),
                    SubjectPublicKeyInfo.getInstance(k.spki(false))).build(Cmp.signer(k)).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void setHashParam(CspHash h, int param, long pData) {
        if (param == 35)
            h.signerCert = Cmp.der(pData);
        else if (param == 28)
            h.contentLength = Mem.dword(pData);
        else
            h.content = Mem.bytes(pData, h.contentLength);
    }

    static byte[] signedData(CspKey k, CspHash h) {
        if (h.signerCert == null || h.content == null)
            throw CspException.of(CspException.NTE_BAD_HASH_STATE, "no signer certificate or data on the hash");
        Certificate cert = Certificate.getInstance(h.signerCert);
        byte[] sig = k.sign(h.value(), h.algId);
        if (k.isEc())
            sig = Mem.reverse(sig);
        AlgorithmIdentifier digest = new AlgorithmIdentifier(new ASN1ObjectIdentifier(Algs.hashOid(h.algId)));
        SignerInfo si = new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(cert.getIssuer(),
                cert.getSerialNumber().getValue())), digest, (ASN1Set) null,
                SubjectPublicKeyInfo.getInstance(k.spki(false)).getAlgorithm(), new DEROctetString(sig), null);
        SignedData sd = new SignedData(new DERSet(digest), new ContentInfo(CMSObjectIdentifiers.data,
                new DEROctetString(h.content)), new DERSet(cert), null, new DERSet(si));
        try {
            return new ContentInfo(CMSObjectIdentifiers.signedData, sd).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Requests() {
    }
}
