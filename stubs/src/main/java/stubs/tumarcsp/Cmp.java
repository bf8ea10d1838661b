/*
 * Stand-in for the native TumarCSP (part of stubs.tumarcsp, see TumarCsp): its CMP engine, the
 * part kz.prilano.cmp drives. A transaction context (CPGenKey 41050) collects key parameters 79-155
 * and exports (type 57) an RFC 4210 PKIMessage protected by password MAC (PBMAC, params 84-87) or
 * by the signature of a profile key (88); CPImportKey reads PKIMessages, OCSP responses, the
 * enveloped blobs of CmpEnvelope and deposited key containers; CPVerifySignature checks message
 * protection (0x08000000), a certificate against the container's CA certificates (0x01000000) and
 * OCSP responses (0x10000000); CPSetKeyParam 26/68 with an ip/cp/kup installs the issued and CA
 * certificates on the container keys. The parameters are listed in README ("TumarCSP stand-in: CMP").
 */
package stubs.tumarcsp;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.sun.jna.Native;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cmp.CertRepMessage;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.GenMsgContent;
import org.bouncycastle.asn1.cmp.GenRepContent;
import org.bouncycastle.asn1.cmp.InfoTypeAndValue;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIHeader;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cmp.PollRepContent;
import org.bouncycastle.asn1.cmp.PollReqContent;
import org.bouncycastle.asn1.cmp.RevDetails;
import org.bouncycastle.asn1.cmp.RevRepContent;
import org.bouncycastle.asn1.cmp.RevReqContent;
import org.bouncycastle.asn1.crmf.CertId;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertReqMsg;
import org.bouncycastle.asn1.crmf.CertTemplateBuilder;
import org.bouncycastle.asn1.crmf.CRMFObjectIdentifiers;
import org.bouncycastle.asn1.cryptopro.GOST3410PublicKeyAlgParameters;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.cmp.CertificateConfirmationContentBuilder;
import org.bouncycastle.cert.cmp.GeneralPKIMessage;
import org.bouncycastle.cert.cmp.ProtectedPKIMessage;
import org.bouncycastle.cert.cmp.ProtectedPKIMessageBuilder;
import org.bouncycastle.cert.crmf.CertificateRequestMessageBuilder;
import org.bouncycastle.cert.crmf.Control;
import org.bouncycastle.cert.crmf.PKMACBuilder;
import org.bouncycastle.cert.crmf.jcajce.JcePKMACValuesCalculator;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithSBox;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public final class Cmp {

    public static final int CONTEXT_ALG = 41050;
    static final int EXPORT_CMP = 57;
    static final int EXPORT_OCSP = 65;
    static final int EXPORT_ENVELOPE = 80;
    static final int VERIFY_CMP = 0x08000000;
    static final int VERIFY_CERT = 0x01000000;
    static final int VERIFY_OCSP = 0x10000000;
    static final int CALG_SHA1 = 0x8004;
    static final int CALG_PBMAC = 0x802B;

    /** genm InfoTypes the CSP itself acts on. */
    public static final String IT_DEPOSIT_OUT = "1.3.6.1.5.5.7.4.50.1";
    public static final String IT_DEPOSIT_IN = "1.3.6.1.5.5.7.4.50.2";

    public static final Provider BC = new BouncyCastleProvider();
    static final SecureRandom RANDOM = Storage.RANDOM;

    enum Kind { CONTEXT, MESSAGE, OCSP, BAG }

    /** What a CMP handle holds; a BAG is hung on a session key for parameters 110-112. */
    static final class Obj {
        final Kind kind;
        final Map<Integer, byte[]> params = new HashMap<Integer, byte[]>();
        final List<CspKey> keys = new ArrayList<CspKey>();
        CspKey signer;
        PKIMessage message;
        OCSPResp ocsp;
        /** The last export, kept from the size pass for the data pass. */
        byte[] cached;
        long cachedFor;
        /** The CBC chain of a session key in CBC mode. */
        BufferedBlockCipher cipher;
        boolean cipherEncrypting;

        Obj(Kind kind) {
            this.kind = kind;
        }
    }

    private Cmp() {
    }

    // ---------------------------------------------------------------- entry points for TumarCsp

    static CspKey newContext() {
        CspKey k = new CspKey();
        k.algId = CONTEXT_ALG;
        k.cmp = new Obj(Kind.CONTEXT);
        return k;
    }

    /** Whether the engine answers this key parameter of this key. */
    static boolean owns(CspKey k, int param, long pData, boolean set) {
        if (k.cmp != null && k.cmp.kind != Kind.BAG)
            return true;
        if ((param >= 110 && param <= 112) || ((param == 3 || param == 4) && k.type == CspKey.Type.SESSION))
            return true;
        return set && (param == 26 || param == 68) && pData != 0 && isPkiMessage(peekDer(pData));
    }

    static boolean owns(int exportType) {
        return exportType == EXPORT_CMP || exportType == EXPORT_OCSP || exportType == EXPORT_ENVELOPE;
    }

    static boolean ownsVerify(int flags) {
        return (flags & (VERIFY_CMP | VERIFY_CERT | VERIFY_OCSP)) != 0;
    }

    static boolean getParam(CspKey k, int param, long pData, long pLen) {
        TumarCsp.out(pData, pLen, get(k, param));
        return true;
    }

    static boolean setParam(CspKey k, int param, long pData) {
        if ((param == 26 || param == 68) && (k.cmp == null || k.cmp.kind == Kind.BAG)) {
            install(k, PKIMessage.getInstance(der(pData)), param == 68);
            return true;
        }
        Obj o = k.cmp;
        if (o == null)
            o = k.cmp = new Obj(Kind.BAG);
        o.cached = null;
        byte[] v;
        switch (param) {
            case 79: case 88: {
                CspKey ref = TumarCsp.key(handle(pData));
                if (param == 79)
                    o.keys.add(ref);
                else
                    o.signer = ref;
                return true;
            }
            case 3: case 4: case 80: case 84: case 85: case 95: case 110:
                v = Mem.be(Mem.dword(pData));
                break;
            case 81: case 86: case 87: case 90: case 99:
                v = Mem.cBytes(pData, 1 << 16);
                break;
            case 26: case 89: case 91: case 154: case 155:
                v = der(pData);
                break;
            case 111:
                v = Mem.bytes(pData, o.params.containsKey(110) ? Mem.beInt(o.params.get(110), 0) : 0);
                break;
            case 112:
                v = Mem.cBytes(pData, 256);
                break;
            default:
                throw CspException.of(CspException.NTE_BAD_TYPE, "CMP key parameter " + param);
        }
        o.params.put(param, v);
        o.cipher = null;
        return true;
    }

    /** A session key in CBC mode (KP_MODE 4 = 1; KP_PADDING 3 = 1 PKCS#5); other modes are the base's CFB. */
    static boolean ownsCrypt(CspKey k) {
        return k.cmp != null && k.cmp.params.containsKey(4) && Mem.beInt(k.cmp.params.get(4), 0) == 1;
    }

    /** CPEncrypt of n bytes in CBC mode: ERROR_MORE_DATA and the size if the output would not fit bufLen. */
    static void checkRoom(CspKey k, boolean fin, int n, int bufLen, long pLen) {
        if (!ownsCrypt(k))
            return;
        BufferedBlockCipher c = cbc(k, true);
        int size = fin ? c.getOutputSize(n) : c.getUpdateOutputSize(n);
        if (size > bufLen) {
            Mem.setDword(pLen, size);
            throw CspException.of(CspException.ERROR_MORE_DATA, "buffer of " + bufLen + " for " + size);
        }
    }

    private static BufferedBlockCipher cbc(CspKey k, boolean encrypt) {
        Obj o = k.cmp;
        if (o.cipher == null || o.cipherEncrypting != encrypt) {
            CBCBlockCipher cbc = new CBCBlockCipher(new GOST28147Engine());
            o.cipher = o.params.containsKey(3) && Mem.beInt(o.params.get(3), 0) == 1
                    ? new PaddedBufferedBlockCipher(cbc, new PKCS7Padding()) : new BufferedBlockCipher(cbc);
            o.cipher.init(encrypt, new ParametersWithIV(new ParametersWithSBox(new KeyParameter(k.secret), CspKey.SBOX), k.iv));
            o.cipherEncrypting = encrypt;
        }
        return o.cipher;
    }

    /** CBC over the data; fin ends the chain (the padding), so the next call starts again from the IV. */
    static byte[] cbcBytes(CspKey k, boolean encrypt, byte[] in, boolean fin) {
        BufferedBlockCipher c = cbc(k, encrypt);
        byte[] out = new byte[fin ? c.getOutputSize(in.length) : c.getUpdateOutputSize(in.length)];
        int n = c.processBytes(in, 0, in.length, out, 0);
        if (fin) {
            try {
                n += c.doFinal(out, n);
            } catch (InvalidCipherTextException e) {
                throw CspException.of(CspException.NTE_BAD_DATA, "bad padding");
            } finally {
                k.cmp.cipher = null;
            }
        }
        return Arrays.copyOf(out, n);
    }

    static boolean export(long hProv, CspContext ctx, long hKey, long hPub, int type, long pData, long pLen) {
        CspKey k = hKey == 0 ? null : TumarCsp.key(hKey);
        CspKey pub = hPub == 0 ? null : TumarCsp.key(hPub);
        if (type == EXPORT_ENVELOPE && pub == null)
            throw CspException.of(CspException.NTE_BAD_PUBLIC_KEY, "no export key for the enveloped blob");
        Obj cacheHolder = type == EXPORT_ENVELOPE ? bag(k) : type == EXPORT_CMP ? context(pub) : null;
        byte[] blob;
        if (cacheHolder != null && cacheHolder.cached != null && cacheHolder.cachedFor == hKey) {
            blob = cacheHolder.cached;
        } else {
            if (type == EXPORT_CMP)
                blob = request(ctx, k, context(pub));
            else if (type == EXPORT_ENVELOPE)
                blob = CmpEnvelope.seal(k, recipients(hProv, pub));
            else
                blob = ocspRequest(ctx, k, pub);
            if (cacheHolder != null) {
                cacheHolder.cached = blob;
                cacheHolder.cachedFor = hKey;
            }
        }
        if (TumarCsp.out(pData, pLen, blob) && cacheHolder != null)
            cacheHolder.cached = null;
        return true;
    }

    /** A blob the engine reads, or null for the base's own forms. */
    static CspKey importBlob(CspContext ctx, byte[] blob) {
        ASN1Sequence s;
        try {
            ASN1Primitive p = ASN1Primitive.fromByteArray(blob);
            if (!(p instanceof ASN1Sequence))
                return null;
            s = (ASN1Sequence) p;
        } catch (IOException | RuntimeException e) {
            return null;
        }
        if (isPkiMessage(s)) {
            CspKey k = new CspKey();
            k.cmp = new Obj(Kind.MESSAGE);
            k.cmp.message = PKIMessage.getInstance(s);
            return k;
        }
        if (s.size() >= 1 && s.size() <= 2 && s.getObjectAt(0) instanceof org.bouncycastle.asn1.ASN1Enumerated) {
            CspKey k = new CspKey();
            k.cmp = new Obj(Kind.OCSP);
            try {
                k.cmp.ocsp = new OCSPResp(blob);
            } catch (IOException e) {
                throw CspException.of(CspException.NTE_BAD_DATA, "bad OCSP response");
            }
            return k;
        }
        if (CmpEnvelope.isEnvelope(s))
            return CmpEnvelope.open(s, candidates(ctx));
        if (s.size() >= 3 && s.getObjectAt(0) instanceof ASN1Integer && s.getObjectAt(1) instanceof ASN1OctetString
                && s.getObjectAt(2) instanceof ASN1OctetString)
            return importContainerKey(ctx, s);
        return null;
    }

    static boolean verify(long hProv, long pData, int len, long hPub, int flags) {
        CspContext ctx = TumarCsp.context(hProv, false);
        byte[] data = Mem.bytes(pData, len);
        boolean ok;
        try {
            if ((flags & VERIFY_CERT) != 0)
                ok = verifyCertificate(ctx, data);
            else if ((flags & VERIFY_OCSP) != 0)
                ok = ((BasicOCSPResp) new OCSPResp(data).getResponseObject()).isSignatureValid(verifier(TumarCsp.key(hPub)));
            else
                ok = verifyMessage(PKIMessage.getInstance(data), TumarCsp.key(hPub));
        } catch (CspException e) {
            throw e;
        } catch (Exception e) {
            ok = false;
        }
        if (!ok)
            throw CspException.of(CspException.NTE_BAD_SIGNATURE, "CMP protection does not verify");
        return true;
    }

    // ---------------------------------------------------------------- parameters of imported objects

    private static byte[] get(CspKey k, int param) {
        Obj o = k.cmp;
        if (o == null || o.kind == Kind.BAG || o.kind == Kind.CONTEXT) {
            if (o != null && o.params.containsKey(param))
                return o.params.get(param);
            throw CspException.of(CspException.NTE_BAD_TYPE, "no key parameter " + param);
        }
        try {
            if (o.kind == Kind.OCSP)
                return ocspParam(o.ocsp, param);
            PKIMessage m = o.message;
            PKIBody body = m.getBody();
            switch (param) {
                case 80:
                    return Mem.be(body.getType());
                case 81:
                    return octets(m.getHeader().getTransactionID());
                case 26:
                    return m.getExtraCerts() == null || m.getExtraCerts().length == 0 ? new byte[0]
                            : m.getExtraCerts()[0].getEncoded(ASN1Encoding.DER);
                case 77:
                    return Mem.be(status(body) == null ? 0 : status(body).getStatus().intValue());
                case 75:
                    return Mem.be(failBit(status(body)));
                case 76: {
                    PollRepContent p = PollRepContent.getInstance(body.getContent());
                    return Mem.be(p.getCheckAfter(0).intValueExact());
                }
                case 78: {
                    ASN1GeneralizedTime t = m.getHeader().getMessageTime();
                    if (t == null)
                        throw CspException.of(CspException.NTE_NOT_FOUND, "no message time");
                    return Storage.time(t.getDate()).getBytes(Mem.CP1251);
                }
                case 91: {
                    ASN1Encodable v = infoValue(body, o.params.get(90));
                    if (v == null)
                        throw CspException.of(CspException.NTE_NOT_FOUND, "no value of that info type");
                    return v.toASN1Primitive().getEncoded(ASN1Encoding.DER);
                }
                case 92:
                    return Deposit.open(infoValue(body, IT_DEPOSIT_IN.getBytes(Mem.CP1251)), text(o.params.get(87)), text(o.params.get(99)));
                default:
                    throw CspException.of(CspException.NTE_BAD_TYPE, "CMP message parameter " + param);
            }
        } catch (CspException e) {
            throw e;
        } catch (Exception e) {
            throw CspException.of(CspException.NTE_BAD_DATA, "CMP message: " + e);
        }
    }

    private static PKIStatusInfo status(PKIBody body) {
        switch (body.getType()) {
            case PKIBody.TYPE_INIT_REP:
            case PKIBody.TYPE_CERT_REP:
            case PKIBody.TYPE_KEY_UPDATE_REP:
                return CertRepMessage.getInstance(body.getContent()).getResponse()[0].getStatus();
            case PKIBody.TYPE_REVOCATION_REP:
                return RevRepContent.getInstance(body.getContent()).getStatus()[0];
            case PKIBody.TYPE_ERROR:
                return ErrorMsgContent.getInstance(body.getContent()).getPKIStatusInfo();
            default:
                return null;
        }
    }

    /** The number of the first failure bit set, 255 for none. */
    private static int failBit(PKIStatusInfo s) {
        if (s == null || s.getFailInfo() == null)
            return 255;
        byte[] b = s.getFailInfo().getBytes();
        for (int i = 0; i < b.length * 8; i++)
            if ((b[i / 8] & (0x80 >> (i % 8))) != 0)
                return i;
        return 255;
    }

    private static ASN1Encodable infoValue(PKIBody body, byte[] oid) {
        if (oid == null || (body.getType() != PKIBody.TYPE_GEN_REP && body.getType() != PKIBody.TYPE_GEN_MSG))
            return null;
        String type = text(oid);
        InfoTypeAndValue[] items = body.getType() == PKIBody.TYPE_GEN_REP
                ? GenRepContent.getInstance(body.getContent()).toInfoTypeAndValueArray()
                : GenMsgContent.getInstance(body.getContent()).toInfoTypeAndValueArray();
        for (InfoTypeAndValue i : items)
            if (i.getInfoType().getId().equals(type))
                return i.getInfoValue();
        return null;
    }

    private static byte[] ocspParam(OCSPResp r, int param) throws Exception {
        BasicOCSPResp b = (BasicOCSPResp) r.getResponseObject();
        if (b == null)
            throw CspException.of(CspException.NTE_BAD_DATA, "OCSP status " + r.getStatus());
        if (param == 123) {
            Object s = b.getResponses()[0].getCertStatus();
            return Mem.be(s == null ? 0 : s instanceof RevokedStatus ? 1 : 2);
        }
        if (param == 26)
            return b.getCerts().length == 0 ? new byte[0] : b.getCerts()[0].getEncoded();
        throw CspException.of(CspException.NTE_BAD_TYPE, "OCSP parameter " + param);
    }

    // ---------------------------------------------------------------- requests (export 57)

    private static byte[] request(CspContext ctx, CspKey k, Obj c) {
        try {
            Map<Integer, byte[]> p = c.params;
            int type = p.containsKey(80) ? Mem.beInt(p.get(80), 0)
                    : p.containsKey(90) ? PKIBody.TYPE_GEN_MSG : PKIBody.TYPE_CERT_REQ;
            PKIBody body;
            byte[] recipNonce = null;
            switch (type) {
                case PKIBody.TYPE_INIT_REQ:
                case PKIBody.TYPE_CERT_REQ: {
                    List<CspKey> keys = new ArrayList<CspKey>();
                    if (k != null)
                        keys.add(k);
                    keys.addAll(c.keys);
                    body = new PKIBody(type, certReqs(ctx, keys, null, c));
                    break;
                }
                case PKIBody.TYPE_KEY_UPDATE_REQ: {
                    List<CspKey> fresh = new ArrayList<CspKey>();
                    for (CspKey old : c.keys)
                        fresh.add(newKey(ctx, old.algId));
                    body = new PKIBody(type, certReqs(ctx, fresh, c.keys, c));
                    break;
                }
                case PKIBody.TYPE_REVOCATION_REQ: {
                    Certificate cert = Certificate.getInstance(need(k == null ? null : k.certificate(), "certificate to revoke"));
                    CertTemplateBuilder t = new CertTemplateBuilder().setSerialNumber(cert.getSerialNumber())
                            .setIssuer(cert.getIssuer());
                    int reason = p.containsKey(95) ? Mem.beInt(p.get(95), 0) : 0;
                    Extensions crl = new Extensions(new Extension(Extension.reasonCode, false,
                            new org.bouncycastle.asn1.ASN1Enumerated(reason).getEncoded(ASN1Encoding.DER)));
                    body = new PKIBody(type, new RevReqContent(new RevDetails(t.build(), crl)));
                    break;
                }
                case PKIBody.TYPE_CERT_CONFIRM: {
                    CertificateConfirmationContentBuilder b = new CertificateConfirmationContentBuilder();
                    if (k != null && k.cmp != null && k.cmp.message != null) {
                        PKIMessage rep = k.cmp.message;
                        recipNonce = octets(rep.getHeader().getSenderNonce());
                        for (CertResponse r : CertRepMessage.getInstance(rep.getBody().getContent()).getResponse())
                            if (r.getCertifiedKeyPair() != null)
                                b.addAcceptedCertificate(new X509CertificateHolder(r.getCertifiedKeyPair()
                                        .getCertOrEncCert().getCertificate().getX509v3PKCert()),
                                        r.getCertReqId().getValue());
                    }
                    body = new PKIBody(type, b.build(digests()).toASN1Structure());
                    break;
                }
                case PKIBody.TYPE_POLL_REQ:
                    body = new PKIBody(type, new PollReqContent(BigInteger.ZERO));
                    break;
                case PKIBody.TYPE_GEN_MSG: {
                    String oid = text(need(p.get(90), "info type (90)"));
                    ASN1Encodable value = null;
                    if (oid.equals(IT_DEPOSIT_OUT)) {
                        String otp = String.format("%08d", RANDOM.nextInt(100000000));
                        c.params.put(99, otp.getBytes(Mem.CP1251));
                        value = Deposit.seal(need(k, "key to deposit"), text(need(p.get(87), "password (87)")), otp);
                    } else if (p.containsKey(91)) {
                        value = ASN1Primitive.fromByteArray(p.get(91));
                    }
                    body = new PKIBody(type, new GenMsgContent(new InfoTypeAndValue(new ASN1ObjectIdentifier(oid), value)));
                    break;
                }
                default:
                    throw CspException.of(CspException.NTE_BAD_TYPE, "CMP body type " + type);
            }
            return protect(c, body, recipNonce);
        } catch (CspException e) {
            throw e;
        } catch (Exception e) {
            throw CspException.of(CspException.NTE_FAIL, "CMP request: " + e);
        }
    }

    private static CertReqMessages certReqs(CspContext ctx, List<CspKey> keys, List<CspKey> old, Obj c) throws Exception {
        CertReqMsg[] msgs = new CertReqMsg[keys.size()];
        for (int i = 0; i < keys.size(); i++) {
            CspKey key = keys.get(i);
            CertificateRequestMessageBuilder b = new CertificateRequestMessageBuilder(BigInteger.valueOf(i))
                    .setPublicKey(SubjectPublicKeyInfo.getInstance(key.spki(false)));
            byte[] validity = c.params.get(154);
            if (validity != null) {
                // 30 11 81 0F "yyyyMMddHHmmssZ": notAfter as the library sends it
                ASN1TaggedObject t = ASN1TaggedObject.getInstance(ASN1Sequence.getInstance(validity).getObjectAt(0));
                String s = new String(ASN1OctetString.getInstance(t, false).getOctets(), Mem.CP1251);
                b.setValidity(null, new ASN1GeneralizedTime(s).getDate());
            }
            if (c.params.containsKey(155)) {
                Extension e = Extension.getInstance(c.params.get(155));
                b.addExtension(e.getExtnId(), e.isCritical(), e.getExtnValue().getOctets());
            }
            if (old != null) {
                final Certificate oc = Certificate.getInstance(need(old.get(i).certificate(), "certificate of the key to update"));
                b.addControl(new Control() {
                    public ASN1ObjectIdentifier getType() {
                        return CRMFObjectIdentifiers.id_regCtrl.branch("5");
                    }

                    public ASN1Encodable getValue() {
                        return new CertId(new GeneralName(oc.getIssuer()), oc.getSerialNumber());
                    }
                });
            }
            // no subject in the template: the POP input names the sender or carries a password MAC
            if (c.signer != null && c.signer.certificate() != null)
                b.setAuthInfoSender(Certificate.getInstance(c.signer.certificate()).getSubject());
            else if (c.params.containsKey(87))
                b.setAuthInfoPKMAC(pkmac(), text(c.params.get(87)).toCharArray());
            else
                b.setAuthInfoSender(new X500Name(new org.bouncycastle.asn1.x500.RDN[0]));
            b.setProofOfPossessionSigningKeySigner(signer(key));
            msgs[i] = b.build().toASN1Structure();
        }
        return new CertReqMessages(msgs);
    }

    /** A new key pair of the algorithm, stored in the context's container if it has one. */
    static CspKey newKey(CspContext ctx, int algId) {
        CspKey k = CspKey.generate(algId);
        if (ctx.container != null) {
            ctx.container.refresh();
            String serial = Storage.newSerial(ctx.container);
            ctx.container.entries.add(k.toEntry(serial));
            ctx.save();
            k.container = ctx.container;
            k.serial = serial;
        }
        return k;
    }

    private static byte[] protect(Obj c, PKIBody body, byte[] recipNonce) throws Exception {
        Map<Integer, byte[]> p = c.params;
        X509CertificateHolder signerCert = null;
        if (c.signer != null && c.signer.certificate() != null)
            signerCert = new X509CertificateHolder(c.signer.certificate());
        GeneralName sender = new GeneralName(signerCert != null ? signerCert.getSubject() : new X500Name(new org.bouncycastle.asn1.x500.RDN[0]));
        GeneralName recipient = new GeneralName(p.containsKey(89) ? new X509CertificateHolder(p.get(89)).getSubject()
                : new X500Name(new org.bouncycastle.asn1.x500.RDN[0]));
        byte[] nonce = new byte[16];
        RANDOM.nextBytes(nonce);
        byte[] tid = p.get(81);
        if (tid == null) {
            byte[] r = new byte[16];
            RANDOM.nextBytes(r);
            tid = Mem.hex(r).getBytes(Mem.CP1251);
        }
        ProtectedPKIMessageBuilder b = new ProtectedPKIMessageBuilder(PKIHeader.CMP_2000, sender, recipient)
                .setTransactionID(tid).setSenderNonce(nonce).setMessageTime(new Date()).setBody(body);
        if (recipNonce != null)
            b.setRecipNonce(recipNonce);
        if (p.containsKey(86))
            b.setSenderKID(p.get(86));
        if (signerCert != null)
            b.addCMPCertificate(signerCert);
        if (p.containsKey(26))
            b.addCMPCertificate(new X509CertificateHolder(p.get(26)));
        ProtectedPKIMessage m;
        if (c.signer != null) {
            m = b.build(signer(c.signer));
        } else if (p.containsKey(87)) {
            if ((p.containsKey(84) && Mem.beInt(p.get(84), 0) != CALG_SHA1)
                    || (p.containsKey(85) && Mem.beInt(p.get(85), 0) != CALG_PBMAC))
                throw CspException.of(CspException.NTE_BAD_ALGID, "password MAC algorithms");
            m = b.build(pkmac().build(text(p.get(87)).toCharArray()));
        } else {
            throw CspException.of(CspException.NTE_BAD_KEY, "no protection: set 88 or 84-87");
        }
        return m.toASN1Structure().getEncoded(ASN1Encoding.DER);
    }

    // ---------------------------------------------------------------- OCSP request (export 65)

    private static byte[] ocspRequest(CspContext ctx, CspKey certKey, CspKey requester) {
        try {
            X509CertificateHolder cert = new X509CertificateHolder(need(certKey.certificate(), "certificate to check"));
            X509CertificateHolder issuer = null;
            for (byte[] ca : caCertificates(ctx))
                if (new X509CertificateHolder(ca).getSubject().equals(cert.getIssuer()))
                    issuer = new X509CertificateHolder(ca);
            if (issuer == null)
                throw CspException.of(CspException.NTE_NOT_FOUND, "no CA certificate of " + cert.getIssuer());
            OCSPReqBuilder b = new OCSPReqBuilder().addRequest(new CertificateID(
                    digests().get(CertificateID.HASH_SHA1), issuer, cert.getSerialNumber()));
            if (requester == null || requester.certificate() == null)
                return b.build().getEncoded();
            X509CertificateHolder own = new X509CertificateHolder(requester.certificate());
            b.setRequestorName(own.getSubject());
            return b.build(signer(requester), new X509CertificateHolder[] { own }).getEncoded();
        } catch (CspException e) {
            throw e;
        } catch (Exception e) {
            throw CspException.of(CspException.NTE_FAIL, "OCSP request: " + e);
        }
    }

    // ---------------------------------------------------------------- verification

    private static boolean verifyMessage(PKIMessage m, CspKey key) throws Exception {
        ProtectedPKIMessage pm = new ProtectedPKIMessage(new GeneralPKIMessage(m));
        if (key.cmp != null && key.cmp.kind == Kind.CONTEXT && key.cmp.params.containsKey(87))
            return pm.hasPasswordBasedMacProtection() && pm.verify(pkmac(), text(key.cmp.params.get(87)).toCharArray());
        return !pm.hasPasswordBasedMacProtection() && pm.verify(verifier(key));
    }

    private static boolean verifyCertificate(CspContext ctx, byte[] der) throws Exception {
        X509CertificateHolder cert = new X509CertificateHolder(der);
        for (byte[] ca : caCertificates(ctx)) {
            X509CertificateHolder h = new X509CertificateHolder(ca);
            if (h.getSubject().equals(cert.getIssuer())
                    && cert.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(h)))
                return true;
        }
        return false;
    }

    private static List<byte[]> caCertificates(CspContext ctx) {
        List<byte[]> out = new ArrayList<byte[]>();
        if (ctx.container != null) {
            ctx.container.refresh();
            for (Storage.Entry e : ctx.container.entries)
                if (e.caCert != null)
                    out.add(e.caCert);
        }
        return out;
    }

    // ---------------------------------------------------------------- installing a response (26/68)

    private static void install(CspKey k, PKIMessage m, boolean ca) {
        Storage.Container c = k.container;
        if (c == null)
            throw CspException.of(CspException.NTE_BAD_KEY, "not a key of a container");
        CertRepMessage rep;
        try {
            rep = CertRepMessage.getInstance(m.getBody().getContent());
        } catch (RuntimeException e) {
            throw CspException.of(CspException.NTE_BAD_DATA, "not a certificate response");
        }
        byte[] caCert = null;
        try {
            if (rep.getCaPubs() != null && rep.getCaPubs().length > 0)
                caCert = rep.getCaPubs()[0].getEncoded(ASN1Encoding.DER);
            c.refresh();
            int found = 0;
            for (CertResponse r : rep.getResponse()) {
                if (r.getCertifiedKeyPair() == null)
                    continue;
                byte[] cert = r.getCertifiedKeyPair().getCertOrEncCert().getCertificate().getEncoded(ASN1Encoding.DER);
                byte[] fp = CspKey.importPublic(cert).fingerprint();
                for (Storage.Entry e : c.entries) {
                    if (e.pub != null && Arrays.equals(CspKey.fromEntry(c, e).fingerprint(), fp)) {
                        if (!ca)
                            e.cert = cert;
                        else if (caCert != null)
                            e.caCert = caCert;
                        found++;
                    }
                }
            }
            if (found == 0)
                throw CspException.of(CspException.NTE_NOT_FOUND, "no key of the container was certified");
        } catch (IOException e) {
            throw CspException.of(CspException.NTE_BAD_DATA, "certificate response: " + e);
        }
        c.save();
    }

    // ---------------------------------------------------------------- deposition (keys 92 and import)

    private static CspKey importContainerKey(CspContext ctx, ASN1Sequence s) {
        if (ctx.container == null)
            throw CspException.of(CspException.NTE_BAD_KEYSET, "no container to import the key into");
        Storage.Entry e = new Storage.Entry();
        e.algId = ASN1Integer.getInstance(s.getObjectAt(0)).intValueExact();
        e.priv = ASN1OctetString.getInstance(s.getObjectAt(1)).getOctets();
        e.pub = ASN1OctetString.getInstance(s.getObjectAt(2)).getOctets();
        for (int i = 3; i < s.size(); i++) {
            ASN1TaggedObject t = ASN1TaggedObject.getInstance(s.getObjectAt(i));
            byte[] v = ASN1OctetString.getInstance(t, true).getOctets();
            if (t.getTagNo() == 0)
                e.cert = v;
            else
                e.caCert = v;
        }
        ctx.container.refresh();
        e.serial = Storage.newSerial(ctx.container);
        e.created = Storage.now();
        ctx.container.entries.add(e);
        ctx.save();
        return CspKey.fromEntry(ctx.container, e);
    }

    /** A container key packed and encrypted (AES-GCM, PBKDF2 of password and one-time password). */
    static final class Deposit {
        static ASN1Encodable seal(CspKey k, String password, String otp) throws Exception {
            Storage.Entry e = k.entry();
            if (e == null || e.priv == null)
                throw CspException.of(CspException.NTE_BAD_KEY, "not a private key of a container");
            List<ASN1Encodable> v = new ArrayList<ASN1Encodable>(Arrays.<ASN1Encodable>asList(new ASN1Integer(e.algId),
                    new DEROctetString(e.priv), new DEROctetString(e.pub)));
            if (e.cert != null)
                v.add(new DERTaggedObject(true, 0, new DEROctetString(e.cert)));
            if (e.caCert != null)
                v.add(new DERTaggedObject(true, 1, new DEROctetString(e.caCert)));
            byte[] plain = new DERSequence(v.toArray(new ASN1Encodable[0])).getEncoded(ASN1Encoding.DER);
            byte[] salt = new byte[16];
            byte[] iv = new byte[12];
            RANDOM.nextBytes(salt);
            RANDOM.nextBytes(iv);
            byte[] enc = cipher(Cipher.ENCRYPT_MODE, password, otp, salt, iv).doFinal(plain);
            return new DERSequence(new ASN1Encodable[] { new DEROctetString(salt), new DEROctetString(iv),
                    new DEROctetString(enc) });
        }

        static byte[] open(ASN1Encodable value, String password, String otp) throws Exception {
            if (value == null)
                throw CspException.of(CspException.NTE_NOT_FOUND, "no deposited key in the message");
            ASN1Sequence s = ASN1Sequence.getInstance(value);
            try {
                return cipher(Cipher.DECRYPT_MODE, password, otp, octets(s.getObjectAt(0)), octets(s.getObjectAt(1)))
                        .doFinal(octets(s.getObjectAt(2)));
            } catch (javax.crypto.AEADBadTagException ex) {
                throw CspException.of(CspException.NTE_BAD_DATA, "wrong password or one-time password");
            }
        }

        private static Cipher cipher(int mode, String password, String otp, byte[] salt, byte[] iv) throws Exception {
            char[] secret = (password + "\n" + otp).toCharArray();
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(secret, salt, 10000, 256)).getEncoded();
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            return c;
        }
    }

    // ---------------------------------------------------------------- keys for BouncyCastle

    /** The JCA signature algorithm of a key: GOST 34.10-2001/2012, ECDSA or RSA with SHA-256. */
    static String signatureAlgorithm(CspKey k) {
        if (k.kind == Algs.Kind.RSA)
            return "SHA256WITHRSA";
        if (k.kind == Algs.Kind.ECDSA)
            return "SHA256WITHECDSA";
        if (k.coordLength() == 64)
            return "GOST3411-2012-512WITHECGOST3410-2012-512";
        return Algs.TC26_256_A.equals(k.curveOid) ? "GOST3411-2012-256WITHECGOST3410-2012-256" : "GOST3411WITHECGOST3410";
    }

    static ContentSigner signer(CspKey k) throws Exception {
        return new JcaContentSignerBuilder(signatureAlgorithm(k)).setProvider(BC).setSecureRandom(RANDOM)
                .build(privateKey(k));
    }

    static PrivateKey privateKey(CspKey k) throws Exception {
        if (k.type != CspKey.Type.PAIR)
            throw CspException.of(CspException.NTE_BAD_KEY, "no private key");
        if (k.kind == Algs.Kind.RSA)
            return k.rsaPriv;
        if (k.kind == Algs.Kind.ECDSA)
            return KeyFactory.getInstance("EC", BC).generatePrivate(
                    new ECPrivateKeySpec(k.d, ECNamedCurveTable.getParameterSpec(k.curveOid)));
        SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(k.spki(false));
        AlgorithmIdentifier alg = spki.getAlgorithm();
        GOST3410PublicKeyAlgParameters params = GOST3410PublicKeyAlgParameters.getInstance(alg.getParameters());
        byte[] pkcs8 = new PrivateKeyInfo(new AlgorithmIdentifier(alg.getAlgorithm(), params), new ASN1Integer(k.d))
                .getEncoded(ASN1Encoding.DER);
        String kf = alg.getAlgorithm().getId().equals("1.2.643.2.2.19") ? "ECGOST3410" : "ECGOST3410-2012";
        return KeyFactory.getInstance(kf, BC).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    }

    static ContentVerifierProvider verifier(CspKey k) throws Exception {
        JcaContentVerifierProviderBuilder b = new JcaContentVerifierProviderBuilder().setProvider(BC);
        if (k.certificate() != null)
            return b.build(new X509CertificateHolder(k.certificate()));
        return b.build(SubjectPublicKeyInfo.getInstance(k.spki(false)));
    }

    public static PKMACBuilder pkmac() {
        return new PKMACBuilder(new JcePKMACValuesCalculator().setProvider(BC));
    }

    public static DigestCalculatorProvider digests() throws Exception {
        return new JcaDigestCalculatorProviderBuilder().setProvider(BC).build();
    }

    // ---------------------------------------------------------------- helpers

    private static Obj context(CspKey k) {
        if (k == null || k.cmp == null || k.cmp.kind != Kind.CONTEXT)
            throw CspException.of(CspException.NTE_BAD_KEY, "not a CMP transaction context");
        return k.cmp;
    }

    private static Obj bag(CspKey k) {
        if (k == null || k.type != CspKey.Type.SESSION)
            throw CspException.of(CspException.NTE_BAD_KEY, "not a session key");
        if (k.cmp == null)
            k.cmp = new Obj(Kind.BAG);
        return k.cmp;
    }

    /** Keys of certificates imported into the context and still alive, then hPub's key. */
    private static List<CspKey> recipients(long hProv, CspKey pub) {
        List<CspKey> out = new ArrayList<CspKey>();
        for (Object o : TumarCsp.handles())
            if (o instanceof CspKey && ((CspKey) o).owner == hProv && ((CspKey) o).type == CspKey.Type.PUBLIC
                    && ((CspKey) o).cmp == null && ((CspKey) o).cert != null)
                out.add((CspKey) o);
        if (pub != null && !out.contains(pub))
            out.add(pub);
        if (out.isEmpty())
            throw CspException.of(CspException.NTE_BAD_PUBLIC_KEY, "no recipient certificate imported");
        return out;
    }

    /** Key pairs of the context's container. */
    static List<CspKey> candidates(CspContext ctx) {
        List<CspKey> out = new ArrayList<CspKey>();
        if (ctx.container != null) {
            ctx.container.refresh();
            for (Storage.Entry e : ctx.container.entries)
                if (e.priv != null)
                    out.add(CspKey.fromEntry(ctx.container, e));
        }
        return out;
    }

    public static boolean isPkiMessage(ASN1Primitive p) {
        if (!(p instanceof ASN1Sequence))
            return false;
        ASN1Sequence s = (ASN1Sequence) p;
        return s.size() >= 2 && s.getObjectAt(0) instanceof ASN1Sequence && s.getObjectAt(1) instanceof ASN1TaggedObject
                && ((ASN1Sequence) s.getObjectAt(0)).size() > 0
                && ((ASN1Sequence) s.getObjectAt(0)).getObjectAt(0) instanceof ASN1Integer;
    }

    private static ASN1Primitive peekDer(long p) {
        try {
            return ASN1Primitive.fromByteArray(der(p));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static long handle(long p) {
        return Native.POINTER_SIZE == 8 ? Mem.at(p).getLong(0) : Mem.at(p).getInt(0) & 0xFFFFFFFFL;
    }

    /** A DER element at the address (the call has no length; its header tells it). */
    static byte[] der(long p) {
        if (p == 0)
            throw CspException.of(CspException.NTE_BAD_DATA, "NULL data");
        byte[] head = Mem.bytes(p, 2);
        int len = head[1] & 0xFF;
        int headLen = 2;
        if (len > 0x80) {
            int n = len & 0x7F;
            if (n > 4)
                throw CspException.of(CspException.NTE_BAD_DATA, "bad DER length");
            len = 0;
            for (byte b : Mem.bytes(p + 2, n))
                len = (len << 8) | (b & 0xFF);
            headLen += n;
        } else if (len == 0x80) {
            throw CspException.of(CspException.NTE_BAD_DATA, "indefinite DER length");
        }
        return Mem.bytes(p, headLen + len);
    }

    private static byte[] octets(Object o) {
        return o == null ? new byte[0] : ASN1OctetString.getInstance(o).getOctets();
    }

    static String text(byte[] b) {
        return b == null ? "" : new String(b, Mem.CP1251);
    }

    private static <T> T need(T v, String what) {
        if (v == null)
            throw CspException.of(CspException.NTE_BAD_DATA, "missing " + what);
        return v;
    }
}
