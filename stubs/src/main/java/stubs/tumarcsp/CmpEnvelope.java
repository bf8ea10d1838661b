/*
 * Stand-in for the native TumarCSP (part of stubs.tumarcsp, see TumarCsp and Cmp): the enveloped
 * blob of export type 80 and its import. A CMS ContentInfo of EnvelopedData (RFC 5652): one
 * KeyTransRecipientInfo per recipient certificate whose encryptedKey is the CSP's SIMPLEBLOB of the
 * session key for that key (CspKey.exportSession), the GOST 28147-89 algorithm with the session IV
 * (parameters { IV, paramSet, mode 1, padding } for a key in CBC mode, else the RFC 4357 ones), and
 * the ciphertext of key parameter 111 (its length 110) as encryptedContent. The CA stand-in
 * seals and opens the same blobs with its own key through encrypt/decrypt.
 */
package stubs.tumarcsp;

import java.security.PrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.cryptopro.GOST28147Parameters;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public final class CmpEnvelope {

    private static final ASN1ObjectIdentifier PARAM_SET_A = new ASN1ObjectIdentifier("1.2.643.2.2.31.1");

    private CmpEnvelope() {
    }

    static boolean isEnvelope(ASN1Sequence s) {
        return s.size() == 2 && CMSObjectIdentifiers.envelopedData.equals(s.getObjectAt(0));
    }

    /** The blob of a session key (with parameters 110-112 of its bag) for the recipients. */
    static byte[] seal(CspKey session, List<CspKey> recipients) {
        if (session == null || session.type != CspKey.Type.SESSION)
            throw CspException.of(CspException.NTE_BAD_KEY, "not a session key");
        try {
            ASN1EncodableVector infos = new ASN1EncodableVector();
            for (CspKey r : recipients) {
                byte[] cert = r.certificate();
                RecipientIdentifier rid;
                AlgorithmIdentifier alg;
                if (cert != null) {
                    Certificate c = Certificate.getInstance(cert);
                    rid = new RecipientIdentifier(new IssuerAndSerialNumber(c.getIssuer(), c.getSerialNumber().getValue()));
                    alg = c.getSubjectPublicKeyInfo().getAlgorithm();
                } else {
                    rid = new RecipientIdentifier(new DEROctetString(r.fingerprint()));
                    alg = SubjectPublicKeyInfo.getInstance(r.spki(false)).getAlgorithm();
                }
                infos.add(new RecipientInfo(new KeyTransRecipientInfo(rid, alg, new DEROctetString(session.exportSession(r)))));
            }
            Cmp.Obj bag = session.cmp;
            byte[] content = bag == null ? null : bag.params.get(111);
            String type = bag != null && bag.params.containsKey(112) ? Cmp.text(bag.params.get(112))
                    : CMSObjectIdentifiers.data.getId();
            ASN1Encodable params = new GOST28147Parameters(session.iv, PARAM_SET_A);
            if (Cmp.ownsCrypt(session))
                params = new DERSequence(new ASN1Encodable[] { new DEROctetString(session.iv), PARAM_SET_A, new ASN1Integer(1),
                        new ASN1Integer(bag.params.containsKey(3) ? Mem.beInt(bag.params.get(3), 0) : 0) });
            EncryptedContentInfo eci = new EncryptedContentInfo(new ASN1ObjectIdentifier(type),
                    new AlgorithmIdentifier(CryptoProObjectIdentifiers.gostR28147_gcfb, params),
                    content == null || content.length == 0 ? null : new DEROctetString(content));
            return new ContentInfo(CMSObjectIdentifiers.envelopedData, new EnvelopedData(null, new DERSet(infos), eci,
                    (org.bouncycastle.asn1.ASN1Set) null)).getEncoded(ASN1Encoding.DER);
        } catch (CspException e) {
            throw e;
        } catch (Exception e) {
            throw CspException.of(CspException.NTE_FAIL, "enveloped blob: " + e);
        }
    }

    /** The session key of a blob, opened with the first candidate key pair it was made for. */
    static CspKey open(ASN1Sequence s, List<CspKey> candidates) {
        EnvelopedData env = EnvelopedData.getInstance(ContentInfo.getInstance(s).getContent());
        for (ASN1Encodable e : env.getRecipientInfos()) {
            ASN1Encodable info = RecipientInfo.getInstance(e).getInfo();
            if (!(info instanceof KeyTransRecipientInfo))
                continue;
            byte[] blob = ((KeyTransRecipientInfo) info).getEncryptedKey().getOctets();
            if (!CspKey.isSessionBlob(blob))
                continue;
            for (CspKey k : candidates) {
                if (!Arrays.equals(k.fingerprint(), CspKey.sessionFingerprint(blob)))
                    continue;
                CspKey session = CspKey.importSession(blob, k);
                session.cmp = new Cmp.Obj(Cmp.Kind.BAG);
                EncryptedContentInfo eci = env.getEncryptedContentInfo();
                ASN1OctetString content = eci.getEncryptedContent();
                byte[] data = content == null ? new byte[0] : content.getOctets();
                session.cmp.params.put(110, Mem.be(data.length));
                session.cmp.params.put(111, data);
                session.cmp.params.put(112, eci.getContentType().getId().getBytes(Mem.CP1251));
                ASN1Sequence params = ASN1Sequence.getInstance(eci.getContentEncryptionAlgorithm().getParameters());
                if (params.size() >= 4) {
                    session.cmp.params.put(4, Mem.be(ASN1Integer.getInstance(params.getObjectAt(2)).intValueExact()));
                    session.cmp.params.put(3, Mem.be(ASN1Integer.getInstance(params.getObjectAt(3)).intValueExact()));
                }
                return session;
            }
        }
        throw CspException.of(CspException.NTE_NO_KEY, "no key this blob was made for");
    }

    // ---------------------------------------------------------------- for the CA stand-in

    /** Encrypts data with a new session key of algId for the holder of the certificate. */
    public static byte[] encrypt(byte[] data, byte[] recipientCert, int algId) {
        CspKey session = CspKey.session(algId);
        session.cmp = new Cmp.Obj(Cmp.Kind.BAG);
        session.cmp.params.put(111, session.crypt(true, data, true));
        return seal(session, Collections.singletonList(CspKey.importPublic(recipientCert)));
    }

    /** The data of a blob made for the certificate, opened with its private key. */
    public static byte[] decrypt(byte[] blob, byte[] cert, PrivateKey key) {
        CspKey k = CspKey.importPublic(cert);
        k.type = CspKey.Type.PAIR;
        if (k.kind == Algs.Kind.RSA)
            k.rsaPriv = key;
        else
            k.d = ((ECPrivateKey) key).getS();
        CspKey session;
        try {
            session = open(ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(blob)), Collections.singletonList(k));
        } catch (java.io.IOException e) {
            throw CspException.of(CspException.NTE_BAD_DATA, "not an enveloped blob");
        }
        byte[] data = session.cmp.params.get(111);
        return session.crypt(false, data, true);
    }
}
