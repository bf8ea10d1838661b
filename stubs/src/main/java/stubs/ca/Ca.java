/*
 * Stand-in for the certification authority the library's CMP client (kz.prilano.cmp) talks to:
 * what it computes for each request; CaServer carries it over HTTP. It has one GOST R 34.10-2001
 * key (CryptoPro A) with a self-signed certificate, which also serves as the "server certificate"
 * (genm 1.3.6.1.5.5.7.4.1) that secrets are encrypted for. Records live in memory: registered
 * users (uid, one-time password, DN and the other secret attributes), issued certificates and
 * revocations, open transactions, deposited keys and billing entries.
 *
 * Requests are RFC 4210 PKIMessages, protected by password MAC (senderKID = uid) or by the
 * signature of a certificate this CA issued and has not revoked; the answer carries the same kind
 * of protection (the CA's signature and certificate in extraCerts). ir/cr/kur issue certificates
 * for the requested keys (signature proof of possession checked), rr revokes, certConf confirms or
 * rejects a transaction, pollReq sends a transaction's answer again, genm answers the info types of
 * README ("CA stand-in"). OCSP requests get a signed BasicOCSPResponse.
 */
package stubs.ca;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.cmp.CertOrEncCert;
import org.bouncycastle.asn1.cmp.CertRepMessage;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.CertifiedKeyPair;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.GenMsgContent;
import org.bouncycastle.asn1.cmp.GenRepContent;
import org.bouncycastle.asn1.cmp.InfoTypeAndValue;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIHeader;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cmp.RevDetails;
import org.bouncycastle.asn1.cmp.RevRepContentBuilder;
import org.bouncycastle.asn1.cmp.RevReqContent;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.crmf.CertId;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertReqMsg;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.cmp.CertificateConfirmationContent;
import org.bouncycastle.cert.cmp.CertificateStatus;
import org.bouncycastle.cert.cmp.GeneralPKIMessage;
import org.bouncycastle.cert.cmp.ProtectedPKIMessage;
import org.bouncycastle.cert.cmp.ProtectedPKIMessageBuilder;
import org.bouncycastle.cert.crmf.CertificateRequestMessage;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

import stubs.tumarcsp.Cmp;
import stubs.tumarcsp.CmpEnvelope;

public final class Ca {

    static final String IT_SERVER_CERT = "1.3.6.1.5.5.7.4.1";
    static final String IT_USER_SECRET = "1.3.6.1.5.5.7.4.12";
    static final String IT_TRANSACTIONS = "1.3.6.1.5.5.7.4.50.10";
    static final String IT_BILLING = "1.3.6.1.5.5.7.4.50.11";
    /** Admin secrets: add, modify, get, delete. */
    static final String[] IT_ADMIN = { "1.3.6.1.5.5.7.4.50.5", "1.3.6.1.5.5.7.4.50.6", "1.3.6.1.5.5.7.4.50.7",
            "1.3.6.1.5.5.7.4.50.8" };
    static final String POLICY = "2.5.29.32.0";
    static final int KEY_USAGE = KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment
            | KeyUsage.keyAgreement;
    /** Session key algorithm of the secrets the CA encrypts (the CSP's GOST 28147 id). */
    static final int SECRET_ALG = 26144;
    private static final Charset CP1251 = Charset.forName("Cp1251");

    private final KeyPair key;
    private final X509CertificateHolder cert;
    private final ContentSigner signer;
    private final ContentVerifierProvider caVerifier;

    /** uid -> attributes (userName, userPassword, userState "1"/"0", displayName, ...). */
    private final Map<String, Map<String, String>> users = new LinkedHashMap<String, Map<String, String>>();
    private final Map<BigInteger, Issued> issued = new LinkedHashMap<BigInteger, Issued>();
    private final Map<String, Txn> transactions = new LinkedHashMap<String, Txn>();
    /** transactionID of a deposit -> { uid, DER of the deposited value }. */
    private final Map<String, Object[]> deposits = new HashMap<String, Object[]>();
    private final List<ASN1Encodable> billing = new ArrayList<ASN1Encodable>();
    private BigInteger nextSerial = BigInteger.valueOf(0x1000);
    private final SecureRandom random = new SecureRandom();

    static final class Issued {
        X509CertificateHolder cert;
        Date revoked;
        int reason;
    }

    static final class Txn {
        int type;
        String userName;
        int repType;
        CertResponse[] responses;
        List<X509CertificateHolder> certs = new ArrayList<X509CertificateHolder>();
    }

    /** A request the CA refuses: the error message's failure bits and text. */
    static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int fail;

        Refusal(int fail, String text) {
            super(text);
            this.fail = fail;
        }
    }

    /** Who sent a request: the uid of a password MAC, or the signer's certificate. */
    private static final class Sender {
        String uid;
        X509CertificateHolder cert;
    }

    public Ca() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("ECGOST3410", Cmp.BC);
            g.initialize(new ECGenParameterSpec("GostR3410-2001-CryptoPro-A"));
            key = g.generateKeyPair();
            signer = new JcaContentSignerBuilder("GOST3411WITHECGOST3410").setProvider(Cmp.BC).build(key.getPrivate());
            X500Name name = new X500Name("CN=CA stand-in, O=stubs, C=KZ");
            Date now = new Date();
            X509v3CertificateBuilder b = new X509v3CertificateBuilder(name, BigInteger.ONE, new Date(now.getTime() - 3600000L),
                    new Date(now.getTime() + 10 * 365 * 86400000L), name, SubjectPublicKeyInfo.getInstance(key.getPublic().getEncoded()));
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign
                    | KeyUsage.digitalSignature | KeyUsage.keyAgreement | KeyUsage.keyEncipherment));
            cert = b.build(signer);
            caVerifier = new JcaContentVerifierProviderBuilder().setProvider(Cmp.BC).build(cert);
        } catch (Exception e) {
            throw new IllegalStateException("CA key: " + e, e);
        }
    }

    /** Registers a user for initial registration (uid + one-time password, DN as "CN=..;C=..;"). */
    public synchronized void register(String uid, String password, String dn) {
        Map<String, String> u = new LinkedHashMap<String, String>();
        u.put("uid", uid);
        u.put("userName", dn);
        u.put("userPassword", password);
        users.put(uid, u);
    }

    public byte[] certificate() {
        try {
            return cert.getEncoded();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The answer to one request: a PKIMessage, or an OCSPResponse for an OCSPRequest. */
    public synchronized byte[] handle(byte[] request) {
        ASN1Sequence s = ASN1Sequence.getInstance(request);
        if (Cmp.isPkiMessage(s))
            return cmp(PKIMessage.getInstance(s));
        return ocsp(request);
    }

    // ---------------------------------------------------------------- CMP

    private byte[] cmp(PKIMessage m) {
        PKIHeader h = m.getHeader();
        Sender sender = null;
        PKIBody answer;
        try {
            sender = authenticate(m);
            answer = answer(m, sender);
        } catch (Refusal r) {
            answer = error(r.fail, r.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            answer = error(PKIFailureInfo.systemFailure, e.toString());
        }
        try {
            byte[] nonce = new byte[16];
            random.nextBytes(nonce);
            ProtectedPKIMessageBuilder b = new ProtectedPKIMessageBuilder(PKIHeader.CMP_2000, new GeneralName(cert.getSubject()),
                    h.getSender()).setMessageTime(new Date()).setSenderNonce(nonce).setBody(answer);
            if (h.getTransactionID() != null)
                b.setTransactionID(h.getTransactionID().getOctets());
            if (h.getSenderNonce() != null)
                b.setRecipNonce(h.getSenderNonce().getOctets());
            if (sender != null && sender.uid != null && answer.getType() != PKIBody.TYPE_ERROR)
                return b.build(Cmp.pkmac().build(users.get(sender.uid).get("userPassword").toCharArray()))
                        .toASN1Structure().getEncoded(ASN1Encoding.DER);
            return b.addCMPCertificate(cert).build(signer).toASN1Structure().getEncoded(ASN1Encoding.DER);
        } catch (Exception e) {
            throw new IllegalStateException("CMP answer: " + e, e);
        }
    }

    private Sender authenticate(PKIMessage m) throws Exception {
        ProtectedPKIMessage pm = new ProtectedPKIMessage(new GeneralPKIMessage(m));
        Sender s = new Sender();
        if (pm.hasPasswordBasedMacProtection()) {
            if (m.getHeader().getSenderKID() == null)
                throw new Refusal(PKIFailureInfo.badRequest, "no senderKID");
            s.uid = new String(m.getHeader().getSenderKID().getOctets(), StandardCharsets.UTF_8);
            Map<String, String> u = users.get(s.uid);
            if (u == null)
                throw new Refusal(PKIFailureInfo.signerNotTrusted, "unknown uid " + s.uid);
            if ("0".equals(u.get("userState")))
                throw new Refusal(PKIFailureInfo.notAuthorized, "user " + s.uid + " is blocked");
            if (!pm.verify(Cmp.pkmac(), u.get("userPassword").toCharArray()))
                throw new Refusal(PKIFailureInfo.badMessageCheck, "password MAC does not verify");
            return s;
        }
        X509CertificateHolder[] certs = pm.getCertificates();
        if (certs.length == 0)
            throw new Refusal(PKIFailureInfo.signerNotTrusted, "no signer certificate");
        Issued i = issued.get(certs[0].getSerialNumber());
        if (i == null || !i.cert.equals(certs[0]) || !certs[0].isSignatureValid(caVerifier))
            throw new Refusal(PKIFailureInfo.signerNotTrusted, "signer certificate not issued here");
        if (i.revoked != null)
            throw new Refusal(PKIFailureInfo.certRevoked, "signer certificate revoked");
        if (!pm.verify(new JcaContentVerifierProviderBuilder().setProvider(Cmp.BC).build(certs[0])))
            throw new Refusal(PKIFailureInfo.badMessageCheck, "signature does not verify");
        s.cert = certs[0];
        return s;
    }

    private PKIBody answer(PKIMessage m, Sender s) throws Exception {
        PKIBody body = m.getBody();
        String tid = m.getHeader().getTransactionID() == null ? ""
                : new String(m.getHeader().getTransactionID().getOctets(), StandardCharsets.ISO_8859_1);
        switch (body.getType()) {
            case PKIBody.TYPE_INIT_REQ:
                if (s.uid == null)
                    throw new Refusal(PKIFailureInfo.wrongIntegrity, "initial registration needs the password MAC");
                return certify(tid, body, dn(users.get(s.uid).get("userName")), s.uid, PKIBody.TYPE_INIT_REP, 0);
            case PKIBody.TYPE_CERT_REQ:
                return certify(tid, body, signerName(s), null, PKIBody.TYPE_CERT_REP, 0);
            case PKIBody.TYPE_KEY_UPDATE_REQ:
                return certify(tid, body, signerName(s), null, PKIBody.TYPE_KEY_UPDATE_REP, 2);
            case PKIBody.TYPE_REVOCATION_REQ:
                return revoke(RevReqContent.getInstance(body.getContent()));
            case PKIBody.TYPE_CERT_CONFIRM:
                return confirm(tid, body);
            case PKIBody.TYPE_POLL_REQ: {
                Txn t = transactions.get(tid);
                if (t == null)
                    throw new Refusal(PKIFailureInfo.badRequest, "unknown transaction " + tid);
                return new PKIBody(t.repType, new CertRepMessage(new CMPCertificate[] { new CMPCertificate(cert.toASN1Structure()) },
                        t.responses));
            }
            case PKIBody.TYPE_GEN_MSG:
                return new PKIBody(PKIBody.TYPE_GEN_REP, new GenRepContent(general(m, s, tid,
                        GenMsgContent.getInstance(body.getContent()).toInfoTypeAndValueArray()[0])));
            default:
                throw new Refusal(PKIFailureInfo.badRequest, "body type " + body.getType());
        }
    }

    private X500Name signerName(Sender s) {
        if (s.cert == null)
            throw new Refusal(PKIFailureInfo.wrongIntegrity, "request must be signed");
        return s.cert.getSubject();
    }

    private PKIBody certify(String tid, PKIBody body, X500Name subject, String uid, int repType, int operType) throws Exception {
        CertReqMsg[] msgs = CertReqMessages.getInstance(body.getContent()).toCertReqMsgArray();
        Txn t = new Txn();
        t.type = body.getType();
        t.userName = subject.toString();
        t.repType = repType;
        t.responses = new CertResponse[msgs.length];
        for (int i = 0; i < msgs.length; i++) {
            CertificateRequestMessage r = new CertificateRequestMessage(msgs[i]);
            SubjectPublicKeyInfo spki = r.getCertTemplate().getPublicKey();
            ContentVerifierProvider v = new JcaContentVerifierProviderBuilder().setProvider(Cmp.BC).build(spki);
            if (r.getProofOfPossessionType() != CertificateRequestMessage.popSigningKey
                    || !(r.hasSigningKeyProofOfPossessionWithPKMAC() ? uid != null && r.isValidSigningKeyPOP(v, Cmp.pkmac(),
                            users.get(uid).get("userPassword").toCharArray()) : r.isValidSigningKeyPOP(v)))
                throw new Refusal(PKIFailureInfo.badPOP, "proof of possession does not verify");
            X500Name name = subject;
            CertId old = oldCertId(msgs[i]);
            if (old != null) {
                Issued o = issued.get(old.getSerialNumber().getValue());
                if (o == null || o.revoked != null)
                    throw new Refusal(PKIFailureInfo.badCertId, "no valid certificate to update");
                name = o.cert.getSubject();
            }
            Date now = new Date();
            Date notAfter = new Date(now.getTime() + 365 * 86400000L);
            if (r.getCertTemplate().getValidity() != null && r.getCertTemplate().getValidity().getNotAfter() != null)
                notAfter = r.getCertTemplate().getValidity().getNotAfter().getDate();
            X509v3CertificateBuilder b = new X509v3CertificateBuilder(cert.getSubject(), nextSerial, new Date(now.getTime() - 60000L),
                    notAfter, name, spki);
            nextSerial = nextSerial.add(BigInteger.ONE);
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            b.addExtension(Extension.keyUsage, true, new KeyUsage(KEY_USAGE));
            b.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(POLICY))));
            if (r.getCertTemplate().getExtensions() != null) {
                Extension san = r.getCertTemplate().getExtensions().getExtension(Extension.subjectAlternativeName);
                if (san != null)
                    b.addExtension(san);
            }
            X509CertificateHolder c = b.build(signer);
            Issued is = new Issued();
            is.cert = c;
            issued.put(c.getSerialNumber(), is);
            t.certs.add(c);
            t.responses[i] = new CertResponse(r.getCertReqId(), new PKIStatusInfo(PKIStatus.granted),
                    new CertifiedKeyPair(new CertOrEncCert(new CMPCertificate(c.toASN1Structure()))), null);
            billing.add(billingEntry(operType, c, -1));
        }
        transactions.put(tid, t);
        return new PKIBody(repType, new CertRepMessage(new CMPCertificate[] { new CMPCertificate(cert.toASN1Structure()) },
                t.responses));
    }

    /** The regCtrl-oldCertID control of a key update request, or null. */
    private static CertId oldCertId(CertReqMsg m) {
        if (m.getCertReq().getControls() != null)
            for (AttributeTypeAndValue a : m.getCertReq().getControls().toAttributeTypeAndValueArray())
                if (a.getType().equals(CMPObjectIdentifiers.regCtrl_oldCertID))
                    return CertId.getInstance(a.getValue());
        return null;
    }

    private PKIBody revoke(RevReqContent content) throws Exception {
        RevRepContentBuilder b = new RevRepContentBuilder();
        for (RevDetails d : content.toRevDetailsArray()) {
            Issued i = d.getCertDetails().getSerialNumber() == null ? null
                    : issued.get(d.getCertDetails().getSerialNumber().getValue());
            CertId id = new CertId(new GeneralName(cert.getSubject()), d.getCertDetails().getSerialNumber());
            if (i == null || !cert.getSubject().equals(d.getCertDetails().getIssuer())) {
                b.add(new PKIStatusInfo(PKIStatus.rejection, new PKIFreeText("unknown certificate"), new PKIFailureInfo(PKIFailureInfo.badCertId)), id);
            } else if (i.revoked != null) {
                b.add(new PKIStatusInfo(PKIStatus.rejection, new PKIFreeText("already revoked"), new PKIFailureInfo(PKIFailureInfo.certRevoked)), id);
            } else {
                i.revoked = new Date();
                Extension reason = d.getCrlEntryDetails() == null ? null : d.getCrlEntryDetails().getExtension(Extension.reasonCode);
                i.reason = reason == null ? CRLReason.unspecified : ASN1Enumerated.getInstance(reason.getParsedValue()).intValueExact();
                billing.add(billingEntry(1, i.cert, i.reason));
                b.add(new PKIStatusInfo(PKIStatus.granted), id);
            }
        }
        return new PKIBody(PKIBody.TYPE_REVOCATION_REP, b.build());
    }

    private PKIBody confirm(String tid, PKIBody body) throws Exception {
        Txn t = transactions.get(tid);
        if (t == null)
            throw new Refusal(PKIFailureInfo.badRequest, "unknown transaction " + tid);
        CertificateStatus[] statuses = CertificateConfirmationContent.fromPKIBody(body).getStatusMessages();
        if (statuses.length == 0) {
            for (X509CertificateHolder c : t.certs) {
                Issued i = issued.get(c.getSerialNumber());
                i.revoked = new Date();
                i.reason = CRLReason.cessationOfOperation;
            }
        }
        for (CertificateStatus st : statuses) {
            int id = st.getCertRequestID().intValueExact();
            if (id < 0 || id >= t.certs.size() || !st.isVerified(t.certs.get(id), Cmp.digests()))
                throw new Refusal(PKIFailureInfo.badCertId, "certificate hash does not match");
        }
        transactions.remove(tid);
        return new PKIBody(PKIBody.TYPE_CONFIRM, DERNull.INSTANCE);
    }

    // ---------------------------------------------------------------- genm

    private InfoTypeAndValue general(PKIMessage m, Sender s, String tid, InfoTypeAndValue it) throws Exception {
        String type = it.getInfoType().getId();
        ASN1Encodable value = it.getInfoValue();
        ASN1ObjectIdentifier oid = it.getInfoType();
        if (type.equals(IT_SERVER_CERT))
            return new InfoTypeAndValue(oid, cert.toASN1Structure());
        if (type.equals(Cmp.IT_DEPOSIT_OUT)) {
            needUid(s);
            deposits.put(tid, new Object[] { s.uid, value.toASN1Primitive().getEncoded(ASN1Encoding.DER) });
            return new InfoTypeAndValue(oid);
        }
        if (type.equals(Cmp.IT_DEPOSIT_IN)) {
            needUid(s);
            Object[] d = deposits.get(tid);
            if (d == null || !d[0].equals(s.uid))
                throw new Refusal(PKIFailureInfo.badRequest, "no key deposited in transaction " + tid);
            return new InfoTypeAndValue(oid, ASN1Primitive.fromByteArray((byte[]) d[1]));
        }
        if (type.equals(IT_TRANSACTIONS))
            return new InfoTypeAndValue(oid, transactionList(ASN1Sequence.getInstance(value)));
        if (type.equals(IT_BILLING)) {
            Date from = ASN1GeneralizedTime.getInstance(ASN1Sequence.getInstance(value).getObjectAt(0)).getDate();
            ASN1EncodableVector v = new ASN1EncodableVector();
            for (ASN1Encodable e : billing)
                if (!ASN1UTCTime.getInstance(ASN1Sequence.getInstance(e).getObjectAt(1)).getAdjustedDate().before(from))
                    v.add(e);
            return new InfoTypeAndValue(oid, new DERSequence(v));
        }
        int admin = -1;
        for (int i = 0; i < IT_ADMIN.length; i++)
            if (IT_ADMIN[i].equals(type))
                admin = i;
        if (admin < 0 && !type.equals(IT_USER_SECRET))
            throw new Refusal(PKIFailureInfo.badRequest, "unknown info type " + type);
        if (s.cert == null)
            throw new Refusal(PKIFailureInfo.wrongIntegrity, "secrets need a signed request");
        ASN1Sequence bodySeq = ASN1Sequence.getInstance(secretBody(value));
        if (admin < 0)
            userSecret(bodySeq);
        else if (admin == 2)
            return new InfoTypeAndValue(oid, ASN1Primitive.fromByteArray(CmpEnvelope.encrypt(
                    bodySeq.getObjectAt(0) instanceof ASN1OctetString ? userGet(bodySeq) : adminGet(bodySeq),
                    exchangeCertificate(m), SECRET_ALG)));
        else
            adminSecret(admin, bodySeq);
        return new InfoTypeAndValue(oid);
    }

    private void needUid(Sender s) {
        if (s.uid == null)
            throw new Refusal(PKIFailureInfo.wrongIntegrity, "deposition needs the password MAC");
    }

    /** A secret body: encrypted for the CA (CMS enveloped blob) or as given. */
    private byte[] secretBody(ASN1Encodable value) throws IOException {
        byte[] der = value.toASN1Primitive().getEncoded(ASN1Encoding.DER);
        ASN1Sequence s = ASN1Sequence.getInstance(der);
        if (s.size() == 2 && CMSObjectIdentifiers.envelopedData.equals(s.getObjectAt(0)))
            return CmpEnvelope.decrypt(der, certificate(), key.getPrivate());
        return der;
    }

    /** The client's certificate to encrypt an answer for: the last of extraCerts. */
    private static byte[] exchangeCertificate(PKIMessage m) throws IOException {
        CMPCertificate[] c = m.getExtraCerts();
        return c[c.length - 1].getEncoded(ASN1Encoding.DER);
    }

    private ASN1Sequence transactionList(ASN1Sequence filter) {
        String name = filter.size() > 0 && filter.getObjectAt(0) instanceof ASN1OctetString
                ? new String(((ASN1OctetString) filter.getObjectAt(0)).getOctets(), CP1251) : "";
        ASN1EncodableVector list = new ASN1EncodableVector();
        for (Map.Entry<String, Txn> e : transactions.entrySet()) {
            Txn t = e.getValue();
            if (!name.isEmpty() && !name.equals(t.userName))
                continue;
            X509CertificateHolder c = t.certs.get(0);
            list.add(new DERSequence(new ASN1Encodable[] {
                    new DEROctetString(e.getKey().getBytes(StandardCharsets.ISO_8859_1)),
                    new DERTaggedObject(false, 0, new ASN1Integer(t.type)),
                    new DERTaggedObject(false, 1, new ASN1Integer(1)),
                    new DERTaggedObject(false, 2, new DEROctetString(t.userName.getBytes(CP1251))),
                    new DERTaggedObject(true, 3, new DERGeneralizedTime(c.getNotBefore())),
                    new DERTaggedObject(true, 4, new DERGeneralizedTime(c.getNotAfter())) }));
        }
        return new DERSequence(list);
    }

    private ASN1Encodable billingEntry(int operType, X509CertificateHolder c, int reason) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(operType));
        v.add(new DERUTCTime(new Date()));
        v.add(new ASN1ObjectIdentifier(POLICY));
        v.add(new DEROctetString(c.getSerialNumber().toByteArray()));
        v.add(c.getSubject());
        v.add(new DERUTCTime(c.getNotBefore()));
        v.add(new DERUTCTime(c.getNotAfter()));
        v.add(new ASN1Integer(KEY_USAGE));
        v.add(c.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm());
        v.add(new DERSequence(new ASN1ObjectIdentifier(POLICY)));
        if (operType == 1)
            v.add(new ASN1Integer(reason));
        return new DERSequence(v);
    }

    // ---------------------------------------------------------------- secrets

    /**
     * UserSecretInfo: uid, [1] userName, [2] password, [4] state, [5] displayName, [6] trustName.
     * Fields besides uid and userName set them; a body of uid (and userName) alone deletes.
     */
    private void userSecret(ASN1Sequence s) {
        String uid = null;
        String name = null;
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (ASN1Encodable e : s) {
            if (e instanceof ASN1OctetString) {
                uid = new String(((ASN1OctetString) e).getOctets(), StandardCharsets.UTF_8);
                continue;
            }
            ASN1TaggedObject t = ASN1TaggedObject.getInstance(e);
            switch (t.getTagNo()) {
                case 1: name = octetText(t, CP1251); break;
                case 2: fields.put("userPassword", octetText(t, StandardCharsets.UTF_8)); break;
                case 4: fields.put("userState", ASN1Boolean.getInstance(t, false).isTrue() ? "1" : "0"); break;
                case 5: fields.put("displayName", octetText(t, CP1251)); break;
                case 6: fields.put("trustName", octetText(t, StandardCharsets.UTF_8)); break;
                default: break;
            }
        }
        if (uid == null || uid.isEmpty())
            throw new Refusal(PKIFailureInfo.badDataFormat, "no uid");
        if (fields.isEmpty()) {
            if (users.remove(uid) == null)
                throw new Refusal(PKIFailureInfo.badCertId, "no user " + uid);
            return;
        }
        Map<String, String> u = users.get(uid);
        if (u == null) {
            u = new LinkedHashMap<String, String>();
            u.put("uid", uid);
            users.put(uid, u);
        }
        if (name != null)
            u.put("userName", name);
        u.putAll(fields);
    }

    /** AdminSecretInfo add / mod ([0] name, attributes) and del (uid, [1] name). */
    private void adminSecret(int op, ASN1Sequence s) {
        if (op == 3) {
            String uid = new String(ASN1OctetString.getInstance(s.getObjectAt(0)).getOctets(), StandardCharsets.UTF_8);
            String name = s.size() > 1 ? octetText(ASN1TaggedObject.getInstance(s.getObjectAt(1)), CP1251) : "";
            Map<String, String> u = uid.isEmpty() ? byName(name) : users.get(uid);
            if (u == null)
                throw new Refusal(PKIFailureInfo.badCertId, "no user " + uid + name);
            users.remove(u.get("uid"));
            return;
        }
        String name = octetText(ASN1TaggedObject.getInstance(s.getObjectAt(0)), CP1251);
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        for (ASN1Encodable e : ASN1Sequence.getInstance(s.getObjectAt(1))) {
            ASN1Sequence a = ASN1Sequence.getInstance(e);
            ASN1Set values = ASN1Set.getInstance(a.getObjectAt(1));
            String key = new String(ASN1OctetString.getInstance(a.getObjectAt(0)).getOctets(), StandardCharsets.UTF_8);
            if (values.size() > 0)
                attrs.put(key, new String(ASN1OctetString.getInstance(values.getObjectAt(0)).getOctets(),
                        key.equals("userName") ? CP1251 : StandardCharsets.UTF_8));
        }
        Map<String, String> u = byName(name);
        if (op == 0) {
            if (!name.equals(attrs.get("userName")))
                throw new Refusal(PKIFailureInfo.badDataFormat, "userName differs from the subject");
            String uid = attrs.get("uid");
            if (uid == null)
                throw new Refusal(PKIFailureInfo.badDataFormat, "no uid");
            if (users.containsKey(uid))
                throw new Refusal(PKIFailureInfo.duplicateCertReq, "user " + uid + " exists");
            u = new LinkedHashMap<String, String>();
            users.put(uid, u);
        } else if (u == null) {
            throw new Refusal(PKIFailureInfo.badCertId, "no user " + name);
        }
        u.putAll(attrs);
        u.put("userName", name);
    }

    /** AdminSecretInfo get ([0] name, names) -> SEQUENCE { [0] name, SEQUENCE { name, SET { value } } }. */
    private byte[] adminGet(ASN1Sequence s) throws IOException {
        String name = octetText(ASN1TaggedObject.getInstance(s.getObjectAt(0)), CP1251);
        Map<String, String> u = byName(name);
        if (u == null)
            throw new Refusal(PKIFailureInfo.badCertId, "no user " + name);
        ASN1EncodableVector attrs = new ASN1EncodableVector();
        for (ASN1Encodable e : ASN1Sequence.getInstance(s.getObjectAt(1))) {
            String a = new String(ASN1OctetString.getInstance(e).getOctets(), StandardCharsets.UTF_8);
            if (u.containsKey(a))
                attrs.add(new DERSequence(new ASN1Encodable[] { new DEROctetString(a.getBytes(StandardCharsets.UTF_8)),
                        new DERSet(new DEROctetString(u.get(a).getBytes(StandardCharsets.UTF_8))) }));
        }
        return new DERSequence(new ASN1Encodable[] { new DERTaggedObject(false, 0, new DEROctetString(name.getBytes(CP1251))),
                new DERSequence(attrs) }).getEncoded(ASN1Encoding.DER);
    }

    /** UserSecretInfo get (uid, [1] name) -> uid, [1] userName, [2] password, [4] state, [5] displayName, [6] trustName. */
    private byte[] userGet(ASN1Sequence s) throws IOException {
        String uid = new String(ASN1OctetString.getInstance(s.getObjectAt(0)).getOctets(), StandardCharsets.UTF_8);
        Map<String, String> u = uid.isEmpty() ? byName(octetText(ASN1TaggedObject.getInstance(s.getObjectAt(1)), CP1251))
                : users.get(uid);
        if (u == null)
            throw new Refusal(PKIFailureInfo.badCertId, "no user " + uid);
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DEROctetString(u.get("uid").getBytes(StandardCharsets.UTF_8)));
        String[] fields = { null, "userName", "userPassword", null, "userState", "displayName", "trustName" };
        for (int tag = 1; tag < fields.length; tag++) {
            String value = fields[tag] == null ? null : u.get(fields[tag]);
            if (value != null)
                v.add(new DERTaggedObject(false, tag, tag == 4 ? ASN1Boolean.getInstance(!"0".equals(value))
                        : tag == 2 ? new DEROctetString(value.getBytes(StandardCharsets.UTF_8)) : new DERUTF8String(value)));
        }
        return new DERSequence(v).getEncoded(ASN1Encoding.DER);
    }

    private Map<String, String> byName(String name) {
        for (Map<String, String> u : users.values())
            if (name.equals(u.get("userName")))
                return u;
        return null;
    }

    private static String octetText(ASN1TaggedObject t, Charset cs) {
        return new String(ASN1OctetString.getInstance(t, false).getOctets(), cs);
    }

    /** "E=..;CN=..;O=..;C=..;" (the secrets' userName) as a name, in that order. */
    static X500Name dn(String text) {
        if (text == null)
            throw new Refusal(PKIFailureInfo.badDataFormat, "user has no name");
        X500NameBuilder b = new X500NameBuilder(BCStyle.INSTANCE);
        for (String part : text.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0)
                b.addRDN(BCStyle.INSTANCE.attrNameToOID(part.substring(0, eq).trim()), part.substring(eq + 1).trim());
        }
        return b.build();
    }

    private static PKIBody error(int fail, String text) {
        return new PKIBody(PKIBody.TYPE_ERROR, new ErrorMsgContent(new PKIStatusInfo(PKIStatus.rejection,
                new PKIFreeText(text), new PKIFailureInfo(fail))));
    }

    // ---------------------------------------------------------------- OCSP

    private byte[] ocsp(byte[] request) {
        try {
            OCSPReq req = new OCSPReq(request);
            if (req.isSigned() && (req.getCerts().length == 0 || !req.isSignatureValid(
                    new JcaContentVerifierProviderBuilder().setProvider(Cmp.BC).build(req.getCerts()[0]))))
                return new OCSPRespBuilder().build(OCSPRespBuilder.SIG_REQUIRED, null).getEncoded();
            BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(cert.getSubject()));
            for (Req r : req.getRequestList()) {
                CertificateID id = r.getCertID();
                Issued i = id.matchesIssuer(cert, Cmp.digests()) ? issued.get(id.getSerialNumber()) : null;
                b.addResponse(id, i == null ? new UnknownStatus()
                        : i.revoked == null ? org.bouncycastle.cert.ocsp.CertificateStatus.GOOD : new RevokedStatus(i.revoked, i.reason));
            }
            return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                    b.build(signer, new X509CertificateHolder[] { cert }, new Date())).getEncoded();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                return new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
            } catch (Exception again) {
                throw new IllegalStateException(again);
            }
        }
    }
}
