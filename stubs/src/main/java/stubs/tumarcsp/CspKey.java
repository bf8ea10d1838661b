/*
 * Stand-in for the native TumarCSP (part of stubs.tumarcsp, see TumarCsp): a key behind a handle
 * and what the CSP computes with it. Key pairs: GOST 34.10-2001/2012 (BouncyCastle ECGOST3410Signer,
 * which in 1.78 also serves 34.10-2012 and makes ECGOST3410_2012Signer a deprecated alias; CryptoPro
 * and TC26 curves), ECDSA on NIST/SEC curves, RSA (JDK).
 * Session keys: GOST 28147-89 in CFB-64 mode (CBC when CMP key parameters choose it, see Cmp)
 * with the CryptoPro A S-box (E-A).
 *
 * Byte orders (those of the library's verifiers and CreatePublicKeyHelper): public EC keys are
 * X||Y with each coordinate little-endian, EC signatures r||s with each half little-endian (the
 * byte reverse of the standard s||r), the hash value is taken as a little-endian number (GOST) or
 * as given (ECDSA, RSA); RSA signatures are standard big-endian PKCS#1 v1.5 over a DigestInfo.
 */
package stubs.tumarcsp;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.DSAExt;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.digests.GOST3411_2012_256Digest;
import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.engines.GOST28147WrapEngine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.CFBModeCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.ParametersWithSBox;
import org.bouncycastle.crypto.params.ParametersWithUKM;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.ECGOST3410Signer;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Holds one key for the CSP handle layer and what is computed with it; a key comes from generate,
 * session, fromEntry, importPublic or importSession, and its type (PAIR, PUBLIC, SESSION) and kind
 * then decide which branch each later call takes. EC and RSA keys leave as PUBLICKEYBLOB, PKCS#1
 * or SubjectPublicKeyInfo and sign or verify over a given hash value. Session keys encrypt with
 * the per-key CFB state in crypt and travel as blobs from exportSession, which only importSession
 * reads back. A key tied to a container re-reads and saves its certificates through its Storage
 * entry, found by serial. Other keys keep certificates in their own fields.
 */
final class CspKey {

    static final int PUBLICKEYBLOB = 6;
    static final int SIMPLEBLOB = 1;
    static final int EC_MAGIC = 0x31434500;
    static final int RSA_MAGIC = 0x31415352;
    static final int SESSION_MAGIC = 0x31424B53;
    static final int FLAG_SPKI_CRYPTOPRO = 0x400000;
    static final int FLAG_SPKI_KZ = 0x4000000;
    static final byte[] SBOX = GOST28147Engine.getSBox("E-A");

    enum Type { PAIR, PUBLIC, SESSION }

    Type type;
    int algId;
    Algs.Kind kind;
    /** Handle of the context that made it (0 for none); released with that context. */
    long owner;

    // EC
    String curveOid;
    ECDomainParameters dom;
    ECPoint q;
    BigInteger d;

    // RSA
    RSAPublicKey rsaPub;
    PrivateKey rsaPriv;

    // session
    byte[] secret;
    byte[] iv;
    CFBModeCipher cipher;
    boolean cipherEncrypting;

    /** A key of a container: its entry is found again by serial for certificates. */
    Storage.Container container;
    String serial;

    /** Certificates of a key that is not in a container (imported from a certificate, or set). */
    byte[] cert;
    byte[] caCert;

    /** (Cmp) CMP transaction context or imported object, or CMP parameters 3, 4, 110-112 of a session key. */
    Cmp.Obj cmp;

    // ---------------------------------------------------------------- creation

    static CspKey generate(int algId) {
        Algs.KeyAlg alg = Algs.keyAlgOrFail(algId);
        CspKey k = new CspKey();
        k.type = Type.PAIR;
        k.algId = algId;
        k.kind = alg.kind;
        if (alg.kind == Algs.Kind.RSA) {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(new RSAKeyGenParameterSpec(alg.rsaBits, RSAKeyGenParameterSpec.F4), Storage.RANDOM);
                KeyPair kp = g.generateKeyPair();
                k.rsaPub = (RSAPublicKey) kp.getPublic();
                k.rsaPriv = kp.getPrivate();
            } catch (Exception e) {
                throw CspException.of(CspException.NTE_FAIL, "RSA key generation: " + e);
            }
        } else {
            k.setCurve(alg.curveOid);
            ECKeyPairGenerator g = new ECKeyPairGenerator();
            g.init(new ECKeyGenerationParameters(k.dom, Storage.RANDOM));
            AsymmetricCipherKeyPair kp = g.generateKeyPair();
            k.d = ((ECPrivateKeyParameters) kp.getPrivate()).getD();
            k.q = ((ECPublicKeyParameters) kp.getPublic()).getQ().normalize();
        }
        return k;
    }

    static CspKey session(int algId) {
        CspKey k = new CspKey();
        k.type = Type.SESSION;
        k.algId = algId;
        k.secret = new byte[32];
        k.iv = new byte[8];
        Storage.RANDOM.nextBytes(k.secret);
        Storage.RANDOM.nextBytes(k.iv);
        return k;
    }

    private void setCurve(String oid) {
        curveOid = oid;
        dom = Algs.domain(oid);
        if (dom == null)
            throw CspException.of(CspException.NTE_BAD_ALGID, "unknown curve " + oid);
    }

    /** The key of a container entry, with its private part. */
    static CspKey fromEntry(Storage.Container c, Storage.Entry e) {
        Algs.KeyAlg alg = Algs.keyAlgOrFail(e.algId);
        CspKey k = new CspKey();
        k.type = e.priv == null ? Type.PUBLIC : Type.PAIR;
        k.algId = e.algId;
        k.kind = alg.kind;
        k.container = c;
        k.serial = e.serial;
        try {
            if (alg.kind == Algs.Kind.RSA) {
                KeyFactory f = KeyFactory.getInstance("RSA");
                k.rsaPub = (RSAPublicKey) f.generatePublic(new X509EncodedKeySpec(e.pub));
                if (e.priv != null)
                    k.rsaPriv = f.generatePrivate(new PKCS8EncodedKeySpec(e.priv));
            } else {
                k.setCurve(alg.curveOid);
                k.q = k.pointFromXyLe(e.pub);
                if (e.priv != null)
                    k.d = new BigInteger(1, e.priv);
            }
        } catch (CspException ex) {
            throw ex;
        } catch (Exception ex) {
            throw CspException.of(CspException.NTE_BAD_KEYSET, "damaged key " + e.serial + ": " + ex);
        }
        return k;
    }

    Storage.Entry toEntry(String serialHex) {
        Storage.Entry e = new Storage.Entry();
        e.serial = serialHex;
        e.algId = algId;
        e.created = Storage.now();
        if (kind == Algs.Kind.RSA) {
            e.pub = rsaPub.getEncoded();
            e.priv = rsaPriv == null ? null : rsaPriv.getEncoded();
        } else {
            e.pub = xyLe();
            e.priv = d == null ? null : Mem.fixed(d, orderLength());
        }
        e.state = e.priv == null ? 0 : 2;
        return e;
    }

    Storage.Entry entry() {
        if (container == null)
            return null;
        container.refresh();
        return container.find(serial);
    }

    byte[] certificate() {
        Storage.Entry e = entry();
        return e != null ? e.cert : cert;
    }

    byte[] caCertificate() {
        Storage.Entry e = entry();
        return e != null ? e.caCert : caCert;
    }

    /**
     * Sets a certificate on the key. A user certificate whose public key is that of another key of
     * the same container goes to that key (the library's key stores set it on "the" key of a spec).
     */
    void setCertificate(byte[] der, boolean ca) {
        Storage.Entry e = entry();
        if (e != null && !ca) {
            Storage.Entry owner = ownerOf(der);
            if (owner != null)
                e = owner;
        }
        if (e != null) {
            if (ca)
                e.caCert = der;
            else
                e.cert = der;
            container.save();
        } else if (ca) {
            caCert = der;
        } else {
            cert = der;
        }
    }

    /** The container entry whose public key the certificate carries, or null. */
    private Storage.Entry ownerOf(byte[] der) {
        CspKey certKey;
        try {
            certKey = fromSpki(Certificate.getInstance(der).getSubjectPublicKeyInfo());
        } catch (RuntimeException ex) {
            return null;
        }
        for (Storage.Entry x : container.entries) {
            try {
                CspKey k = fromEntry(container, x);
                if (k.kind == Algs.Kind.RSA ? certKey.kind == Algs.Kind.RSA && k.rsaPub.equals(certKey.rsaPub)
                        : certKey.isEc() && k.dom.getCurve().equals(certKey.dom.getCurve()) && k.q.equals(certKey.q))
                    return x;
            } catch (RuntimeException ignored) {
                // a damaged entry matches nothing
            }
        }
        return null;
    }

    boolean isEc() {
        return kind == Algs.Kind.GOST || kind == Algs.Kind.ECDSA;
    }

    int coordLength() {
        return Algs.coordLength(dom);
    }

    int orderLength() {
        return (dom.getN().bitLength() + 7) / 8;
    }

    // ---------------------------------------------------------------- public key forms

    byte[] xyLe() {
        int n = coordLength();
        ECPoint p = q.normalize();
        return Mem.concat(Mem.reverse(Mem.fixed(p.getAffineXCoord().toBigInteger(), n)),
                Mem.reverse(Mem.fixed(p.getAffineYCoord().toBigInteger(), n)));
    }

    private ECPoint pointFromXyLe(byte[] xy) {
        int n = coordLength();
        if (xy == null || xy.length != 2 * n)
            throw CspException.of(CspException.NTE_BAD_PUBLIC_KEY, "public key of " + (xy == null ? 0 : xy.length)
                    + " bytes for a curve of " + n);
        BigInteger x = new BigInteger(1, Mem.reverse(Arrays.copyOfRange(xy, 0, n)));
        BigInteger y = new BigInteger(1, Mem.reverse(Arrays.copyOfRange(xy, n, 2 * n)));
        try {
            ECPoint p = dom.getCurve().validatePoint(x, y);
            return p.normalize();
        } catch (IllegalArgumentException e) {
            throw CspException.of(CspException.NTE_BAD_PUBLIC_KEY, "public key is not on the curve");
        }
    }

    /** PUBLICKEYBLOB: 06 02 00 00, algId, magic, bitlen (LE DWORDs), then the key. */
    byte[] publicBlob() {
        if (kind == Algs.Kind.RSA) {
            byte[] mod = Mem.reverse(Mem.fixed(rsaPub.getModulus(), (rsaPub.getModulus().bitLength() + 7) / 8));
            byte[] b = new byte[20 + mod.length];
            b[0] = 6;
            b[1] = 2;
            Mem.putLe(b, 4, algId);
            Mem.putLe(b, 8, RSA_MAGIC);
            Mem.putLe(b, 12, rsaPub.getModulus().bitLength());
            Mem.putLe(b, 16, rsaPub.getPublicExponent().intValue());
            System.arraycopy(mod, 0, b, 20, mod.length);
            return b;
        }
        byte[] xy = xyLe();
        byte[] b = new byte[16 + xy.length];
        b[0] = 6;
        b[1] = 2;
        Mem.putLe(b, 4, algId);
        Mem.putLe(b, 8, EC_MAGIC);
        Mem.putLe(b, 12, xy.length * 8);
        System.arraycopy(xy, 0, b, 16, xy.length);
        return b;
    }

    /** RSAPublicKey (PKCS#1) DER, as the library's GammaParameters builds from an RSA key. */
    byte[] rsaPkcs1() {
        try {
            return new org.bouncycastle.asn1.pkcs.RSAPublicKey(rsaPub.getModulus(), rsaPub.getPublicExponent())
                    .getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Key parameter 15: PKCS#1 for RSA, the PUBLICKEYBLOB otherwise. */
    byte[] publicKeyParam() {
        return kind == Algs.Kind.RSA ? rsaPkcs1() : publicBlob();
    }

    /** DER SubjectPublicKeyInfo: CryptoPro/TC26 (flag 0x400000) or KZ (0x4000000) identifiers. */
    byte[] spki(boolean kz) {
        try {
            if (kind == Algs.Kind.RSA)
                return rsaPub.getEncoded();
            if (kind == Algs.Kind.ECDSA) {
                return new SubjectPublicKeyInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.10045.2.1"),
                        new ASN1ObjectIdentifier(curveOid)), q.getEncoded(false)).getEncoded(ASN1Encoding.DER);
            }
            boolean big = coordLength() == 64;
            boolean tc26_256 = Algs.TC26_256_A.equals(curveOid);
            String alg, param, digest;
            if (kz) {
                if (big) {
                    alg = Algs.KZ_KEY_2015_512;
                    param = alg + ".1";
                    digest = "1.2.398.3.10.1.3.2.2";
                } else if (tc26_256) {
                    alg = Algs.KZ_KEY_2015_256;
                    param = alg + ".1";
                    digest = "1.2.398.3.10.1.3.2.1";
                } else {
                    alg = Algs.KZ_KEY_2004;
                    String set = Algs.CP_B.equals(curveOid) ? ".2"
                            : (Algs.CP_C.equals(curveOid) || Algs.CP_XCHB.equals(curveOid)) ? ".3" : ".1";
                    param = alg + set;
                    digest = "1.2.398.3.10.1.3.1";
                }
            } else {
                param = curveOid;
                if (big) {
                    alg = "1.2.643.7.1.1.1.2";
                    digest = "1.2.643.7.1.1.2.3";
                } else if (tc26_256) {
                    alg = "1.2.643.7.1.1.1.1";
                    digest = "1.2.643.7.1.1.2.2";
                } else {
                    alg = "1.2.643.2.2.19";
                    digest = "1.2.643.2.2.30.1";
                }
            }
            ASN1Encodable params = new DERSequence(new ASN1Encodable[] { new ASN1ObjectIdentifier(param),
                    new ASN1ObjectIdentifier(digest) });
            return new SubjectPublicKeyInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier(alg), params),
                    new DEROctetString(xyLe())).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- import of public keys

    /**
     * A public key in any form the library hands to CPImportKey: PUBLICKEYBLOB, DER
     * SubjectPublicKeyInfo, X.509 certificate, PKCS#1 RSAPublicKey, DER INTEGER or OCTET STRING
     * holding X||Y (little-endian halves).
     */
    static CspKey importPublic(byte[] blob) {
        if (blob.length >= 16 && blob[0] == 6 && blob[1] == 2)
            return fromPublicBlob(blob);
        if (blob.length > 2 && blob[0] == 0x02) {
            // a token key: DER INTEGER whose content is X||Y (little-endian halves), GOST A curve;
            // read by hand, as the content need not be a minimal INTEGER
            byte[] content = contentOctets(blob);
            if (content.length % 2 == 1 && content[0] == 0)
                content = Arrays.copyOfRange(content, 1, content.length);
            return ecKey(0x2A3A, Algs.CP_A, content);
        }
        ASN1Primitive obj;
        try {
            obj = ASN1Primitive.fromByteArray(blob);
        } catch (IOException | RuntimeException e) {
            throw CspException.of(CspException.NTE_BAD_DATA, "unknown key blob");
        }
        return fromAsn1(obj, blob);
    }

    private static CspKey fromPublicBlob(byte[] b) {
        int algId = Mem.leInt(b, 4);
        int magic = Mem.leInt(b, 8);
        int bitlen = Mem.leInt(b, 12);
        CspKey k = new CspKey();
        k.type = Type.PUBLIC;
        k.algId = algId;
        if (magic == RSA_MAGIC) {
            int modLen = (bitlen + 7) / 8;
            if (b.length < 20 + modLen)
                throw CspException.of(CspException.NTE_BAD_DATA, "short RSA key blob");
            BigInteger e = BigInteger.valueOf(Mem.leInt(b, 16) & 0xFFFFFFFFL);
            BigInteger n = new BigInteger(1, Mem.reverse(Arrays.copyOfRange(b, 20, 20 + modLen)));
            k.kind = Algs.Kind.RSA;
            k.rsaPub = rsa(n, e);
            if (Algs.keyAlg(algId) == null)
                k.algId = Algs.rsaId(n.bitLength());
            return k;
        }
        int len = bitlen / 8;
        if (bitlen <= 0 || b.length < 16 + len)
            throw CspException.of(CspException.NTE_BAD_DATA, "short key blob");
        byte[] xy = Arrays.copyOfRange(b, 16, 16 + len);
        Algs.KeyAlg alg = Algs.keyAlg(algId);
        String curve = alg != null && alg.curveOid != null ? alg.curveOid : curveForLength(xy.length);
        k.kind = alg != null ? alg.kind : Algs.Kind.GOST;
        k.setCurve(curve);
        if (k.coordLength() * 2 != xy.length) {
            curve = curveForLength(xy.length);
            k.setCurve(curve);
            k.kind = Algs.Kind.GOST;
        }
        k.q = k.pointFromXyLe(xy);
        return k;
    }

    private static String curveForLength(int len) {
        if (len == 128)
            return Algs.TC26_512_A;
        if (len == 64)
            return Algs.CP_A;
        throw CspException.of(CspException.NTE_BAD_PUBLIC_KEY, "no curve for a key of " + len + " bytes");
    }

    private static CspKey fromAsn1(ASN1Primitive obj, byte[] blob) {
        if (obj instanceof ASN1Sequence) {
            ASN1Sequence s = (ASN1Sequence) obj;
            if (s.size() == 3 && s.getObjectAt(0) instanceof ASN1Sequence) {
                Certificate c = Certificate.getInstance(s);
                CspKey k = fromSpki(c.getSubjectPublicKeyInfo());
                try {
                    k.cert = c.getEncoded(ASN1Encoding.DER);
                } catch (IOException e) {
                    k.cert = blob;
                }
                return k;
            }
            if (s.size() == 2 && s.getObjectAt(0) instanceof ASN1Sequence && s.getObjectAt(1) instanceof DERBitString)
                return fromSpki(SubjectPublicKeyInfo.getInstance(s));
            if (s.size() == 2 && s.getObjectAt(0) instanceof ASN1Integer && s.getObjectAt(1) instanceof ASN1Integer) {
                org.bouncycastle.asn1.pkcs.RSAPublicKey r = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(s);
                return rsaKey(r.getModulus(), r.getPublicExponent());
            }
        } else if (obj instanceof ASN1OctetString) {
            byte[] xy = ((ASN1OctetString) obj).getOctets();
            return ecKey(0, curveForLength(xy.length), xy);
        }
        throw CspException.of(CspException.NTE_BAD_DATA, "unknown key blob");
    }

    /** The content octets of a DER element (definite length). */
    private static byte[] contentOctets(byte[] der) {
        int i = 1;
        int len = der[i++] & 0xFF;
        if (len > 0x80) {
            int n = len & 0x7F;
            len = 0;
            for (int j = 0; j < n; j++)
                len = (len << 8) | (der[i++] & 0xFF);
        }
        return Arrays.copyOfRange(der, i, i + len);
    }

    static CspKey fromSpki(SubjectPublicKeyInfo info) {
        String algOid = info.getAlgorithm().getAlgorithm().getId();
        byte[] bits = info.getPublicKeyData().getBytes();
        if (algOid.equals("1.2.840.113549.1.1.1")) {
            org.bouncycastle.asn1.pkcs.RSAPublicKey r = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(bits);
            return rsaKey(r.getModulus(), r.getPublicExponent());
        }
        if (algOid.equals("1.2.840.10045.2.1")) {
            String curve = ASN1ObjectIdentifier.getInstance(info.getAlgorithm().getParameters()).getId();
            CspKey k = new CspKey();
            k.type = Type.PUBLIC;
            k.kind = Algs.Kind.ECDSA;
            k.setCurve(curve);
            Integer label = Algs.labelForCurve(curve);
            k.algId = label == null ? 0 : label;
            k.q = k.dom.getCurve().decodePoint(bits).normalize();
            return k;
        }
        if (bits.length >= 16 && bits[0] == 6 && bits[1] == 2)
            return fromPublicBlob(bits);
        byte[] xy;
        try {
            xy = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(bits)).getOctets();
        } catch (Exception e) {
            xy = bits;
        }
        // the curve: the parameter set of the SPKI parameters, else the algorithm OID, else the size
        String paramOid = null;
        ASN1Encodable p = info.getAlgorithm().getParameters();
        if (p instanceof ASN1Sequence && ((ASN1Sequence) p).size() > 0
                && ((ASN1Sequence) p).getObjectAt(0) instanceof ASN1ObjectIdentifier)
            paramOid = ((ASN1ObjectIdentifier) ((ASN1Sequence) p).getObjectAt(0)).getId();
        else if (p instanceof ASN1ObjectIdentifier)
            paramOid = ((ASN1ObjectIdentifier) p).getId();
        for (String oid : new String[] { paramOid, algOid }) {
            if (oid == null)
                continue;
            Integer id = Algs.idForOid(oid);
            Algs.KeyAlg a = id == null ? null : Algs.keyAlg(id);
            if (a != null && a.curveOid != null && fits(a.curveOid, xy))
                return ecKey(id, a.curveOid, xy);
            if (fits(oid, xy))
                return ecKey(0, oid, xy);
        }
        return ecKey(0, curveForLength(xy.length), xy);
    }

    private static boolean fits(String curveOid, byte[] xy) {
        ECDomainParameters d;
        try {
            d = Algs.domain(curveOid);
        } catch (RuntimeException e) {
            return false;
        }
        return d != null && 2 * Algs.coordLength(d) == xy.length;
    }

    private static CspKey ecKey(int algId, String curve, byte[] xy) {
        CspKey k = new CspKey();
        k.type = Type.PUBLIC;
        k.kind = Algs.Kind.GOST;
        k.setCurve(curve);
        if (algId == 0) {
            Integer label = Algs.labelForCurve(curve);
            algId = label == null ? 0xAA3A : label;
        }
        k.algId = algId;
        Algs.KeyAlg a = Algs.keyAlg(algId);
        if (a != null)
            k.kind = a.kind;
        k.q = k.pointFromXyLe(xy);
        return k;
    }

    private static CspKey rsaKey(BigInteger n, BigInteger e) {
        CspKey k = new CspKey();
        k.type = Type.PUBLIC;
        k.kind = Algs.Kind.RSA;
        k.rsaPub = rsa(n, e);
        k.algId = Algs.rsaId(n.bitLength());
        return k;
    }

    private static RSAPublicKey rsa(BigInteger n, BigInteger e) {
        try {
            return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e));
        } catch (Exception ex) {
            throw CspException.of(CspException.NTE_BAD_PUBLIC_KEY, "RSA key: " + ex);
        }
    }

    // ---------------------------------------------------------------- signatures

    int signatureLength() {
        if (kind == Algs.Kind.RSA)
            return (rsaPub.getModulus().bitLength() + 7) / 8;
        if (isEc())
            return 2 * orderLength();
        throw CspException.of(CspException.NTE_BAD_KEY, "not a signature key");
    }

    private DSAExt ecSigner() {
        if (kind == Algs.Kind.ECDSA)
            return new ECDSASigner();
        return new ECGOST3410Signer();
    }

    byte[] sign(byte[] hash, int hashAlg) {
        if (type != Type.PAIR)
            throw CspException.of(CspException.NTE_BAD_KEY, "no private key");
        if (kind == Algs.Kind.RSA) {
            try {
                Signature s = Signature.getInstance("NONEwithRSA");
                s.initSign(rsaPriv);
                s.update(digestInfo(hash, hashAlg));
                return s.sign();
            } catch (Exception e) {
                throw CspException.of(CspException.NTE_FAIL, "RSA signature: " + e);
            }
        }
        DSAExt signer = ecSigner();
        signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(d, dom), Storage.RANDOM));
        BigInteger[] rs = signer.generateSignature(hash);
        int n = orderLength();
        return Mem.concat(Mem.reverse(Mem.fixed(rs[0], n)), Mem.reverse(Mem.fixed(rs[1], n)));
    }

    boolean verify(byte[] hash, int hashAlg, byte[] sig) {
        if (kind == Algs.Kind.RSA) {
            try {
                Signature s = Signature.getInstance("NONEwithRSA");
                s.initVerify(rsaPub);
                s.update(digestInfo(hash, hashAlg));
                return s.verify(sig);
            } catch (Exception e) {
                return false;
            }
        }
        if (!isEc())
            throw CspException.of(CspException.NTE_BAD_KEY, "not a signature key");
        int n = orderLength();
        if (sig.length != 2 * n)
            return false;
        BigInteger r = new BigInteger(1, Mem.reverse(Arrays.copyOfRange(sig, 0, n)));
        BigInteger s = new BigInteger(1, Mem.reverse(Arrays.copyOfRange(sig, n, 2 * n)));
        DSAExt signer = ecSigner();
        signer.init(false, new ECPublicKeyParameters(q, dom));
        try {
            return signer.verifySignature(hash, r, s);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static byte[] digestInfo(byte[] hash, int hashAlg) throws IOException {
        String oid = Algs.hashOid(hashAlg);
        if (oid == null)
            return hash;
        return new DigestInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid), DERNull.INSTANCE), hash)
                .getEncoded(ASN1Encoding.DER);
    }

    // ---------------------------------------------------------------- session keys

    /** CFB (CBC if Cmp.ownsCrypt) over the data; fin ends the chain, so the next call starts again from the IV. */
    byte[] crypt(boolean encrypt, byte[] data, boolean fin) {
        if (type != Type.SESSION)
            throw CspException.of(CspException.NTE_BAD_KEY, "not a session key");
        if (Cmp.ownsCrypt(this))
            return Cmp.cbcBytes(this, encrypt, data, fin);
        if (cipher == null || cipherEncrypting != encrypt) {
            cipher = CFBBlockCipher.newInstance(new GOST28147Engine(), 64);
            cipher.init(encrypt, new ParametersWithIV(new ParametersWithSBox(new KeyParameter(secret), SBOX), iv));
            cipherEncrypting = encrypt;
        }
        byte[] out = new byte[data.length];
        cipher.processBytes(data, 0, data.length, out, 0);
        if (fin)
            cipher = null;
        return out;
    }

    /** Fingerprint of a public key: which container key a session blob was made for. */
    byte[] fingerprint() {
        try {
            byte[] material = kind == Algs.Kind.RSA ? rsaPub.getModulus().toByteArray() : xyLe();
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(material), 8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * SIMPLEBLOB of this session key for the holder of recipient's private key (the stand-in's own
     * format): 01 02 00 00, algId, magic "SKB1", kind (1 EC, 2 RSA) as LE DWORDs, 8-byte fingerprint
     * of the recipient key, 8-byte IV, then for EC an 8-byte UKM, the key wrapped with GOST 28147
     * (32 bytes + 4 MAC) under GOST 34.11-2012-256(UKM || x of ECDH with an ephemeral key), a DWORD
     * length and the ephemeral X||Y; for RSA a DWORD length and the PKCS#1-encrypted key.
     */
    byte[] exportSession(CspKey recipient) {
        if (type != Type.SESSION)
            throw CspException.of(CspException.NTE_BAD_KEY, "not a session key");
        if (recipient == null)
            throw CspException.of(CspException.NTE_BAD_PUBLIC_KEY, "no key to export for");
        byte[] head = new byte[16];
        head[0] = 1;
        head[1] = 2;
        Mem.putLe(head, 4, algId);
        Mem.putLe(head, 8, SESSION_MAGIC);
        if (recipient.kind == Algs.Kind.RSA) {
            Mem.putLe(head, 12, 2);
            try {
                Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                c.init(Cipher.ENCRYPT_MODE, recipient.rsaPub, Storage.RANDOM);
                byte[] enc = c.doFinal(secret);
                byte[] len = new byte[4];
                Mem.putLe(len, 0, enc.length);
                return Mem.concat(head, recipient.fingerprint(), iv, len, enc);
            } catch (Exception e) {
                throw CspException.of(CspException.NTE_FAIL, "RSA key transport: " + e);
            }
        }
        if (!recipient.isEc())
            throw CspException.of(CspException.NTE_BAD_PUBLIC_KEY, "not a key exchange key");
        Mem.putLe(head, 12, 1);
        ECKeyPairGenerator g = new ECKeyPairGenerator();
        g.init(new ECKeyGenerationParameters(recipient.dom, Storage.RANDOM));
        AsymmetricCipherKeyPair eph = g.generateKeyPair();
        CspKey ephKey = new CspKey();
        ephKey.dom = recipient.dom;
        ephKey.q = ((ECPublicKeyParameters) eph.getPublic()).getQ().normalize();
        byte[] ukm = new byte[8];
        Storage.RANDOM.nextBytes(ukm);
        byte[] kek = kek(((ECPrivateKeyParameters) eph.getPrivate()).getD(), recipient.q, recipient.dom, ukm);
        GOST28147WrapEngine w = new GOST28147WrapEngine();
        w.init(true, new ParametersWithUKM(new KeyParameter(kek), ukm));
        byte[] wrapped = w.wrap(secret, 0, secret.length);
        byte[] xy = ephKey.xyLe();
        byte[] len = new byte[4];
        Mem.putLe(len, 0, xy.length);
        return Mem.concat(head, recipient.fingerprint(), iv, ukm, wrapped, len, xy);
    }

    static boolean isSessionBlob(byte[] b) {
        return b.length >= 32 && b[0] == 1 && b[1] == 2 && Mem.leInt(b, 8) == SESSION_MAGIC;
    }

    static byte[] sessionFingerprint(byte[] b) {
        return Arrays.copyOfRange(b, 16, 24);
    }

    /** The session key of a SIMPLEBLOB, opened with the recipient's key pair. */
    static CspKey importSession(byte[] b, CspKey recipient) {
        CspKey k = new CspKey();
        k.type = Type.SESSION;
        k.algId = Mem.leInt(b, 4);
        k.iv = Arrays.copyOfRange(b, 24, 32);
        int kind = Mem.leInt(b, 12);
        try {
            if (kind == 2) {
                int len = Mem.leInt(b, 32);
                Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                c.init(Cipher.DECRYPT_MODE, recipient.rsaPriv);
                k.secret = c.doFinal(b, 36, len);
                return k;
            }
            byte[] ukm = Arrays.copyOfRange(b, 32, 40);
            byte[] wrapped = Arrays.copyOfRange(b, 40, 76);
            int len = Mem.leInt(b, 76);
            CspKey eph = new CspKey();
            eph.dom = recipient.dom;
            eph.q = recipient.pointFromXyLe(Arrays.copyOfRange(b, 80, 80 + len));
            byte[] kek = kek(recipient.d, eph.q, recipient.dom, ukm);
            GOST28147WrapEngine w = new GOST28147WrapEngine();
            w.init(false, new ParametersWithUKM(new KeyParameter(kek), ukm));
            k.secret = w.unwrap(wrapped, 0, wrapped.length);
            return k;
        } catch (InvalidCipherTextException e) {
            throw CspException.of(CspException.NTE_BAD_DATA, "session key does not unwrap");
        } catch (CspException e) {
            throw e;
        } catch (Exception e) {
            throw CspException.of(CspException.NTE_BAD_DATA, "bad session key blob: " + e);
        }
    }

    private static byte[] kek(BigInteger d, ECPoint q, ECDomainParameters dom, byte[] ukm) {
        ECDHBasicAgreement a = new ECDHBasicAgreement();
        a.init(new ECPrivateKeyParameters(d, dom));
        BigInteger x = a.calculateAgreement(new ECPublicKeyParameters(q, dom));
        GOST3411_2012_256Digest h = new GOST3411_2012_256Digest();
        h.update(ukm, 0, ukm.length);
        byte[] xb = Mem.fixed(x, Algs.coordLength(dom));
        h.update(xb, 0, xb.length);
        byte[] out = new byte[32];
        h.doFinal(out, 0);
        return out;
    }

    // ---------------------------------------------------------------- certificate fields

    /** Fields of the key's certificate: 104/105 validity, 106 issuer, 107 subject, 52 serial. */
    byte[] certField(int param) {
        byte[] der = certificate();
        if (der == null)
            return null;
        Certificate c = Certificate.getInstance(der);
        switch (param) {
            case 104: return Storage.time(c.getStartDate().getDate()).getBytes(Mem.CP1251);
            case 105: return Storage.time(c.getEndDate().getDate()).getBytes(Mem.CP1251);
            case 106: return dn(c.getIssuer()).getBytes(Mem.CP1251);
            case 107: return dn(c.getSubject()).getBytes(Mem.CP1251);
            case 52: return c.getSerialNumber().getValue().toByteArray();
            default: return null;
        }
    }

    /** "C=KZ, O=..., CN=..." in the order of the certificate; "; " if a value holds a comma. */
    static String dn(X500Name name) {
        StringBuilder sb = new StringBuilder();
        boolean comma = false;
        for (RDN rdn : name.getRDNs())
            for (AttributeTypeAndValue a : rdn.getTypesAndValues())
                if (value(a).contains(","))
                    comma = true;
        String sep = comma ? "; " : ", ";
        for (RDN rdn : name.getRDNs()) {
            for (AttributeTypeAndValue a : rdn.getTypesAndValues()) {
                if (sb.length() > 0)
                    sb.append(sep);
                String key = BCStyle.INSTANCE.oidToDisplayName(a.getType());
                sb.append(key == null ? a.getType().getId() : key.toUpperCase()).append('=').append(value(a));
            }
        }
        return sb.toString();
    }

    private static String value(AttributeTypeAndValue a) {
        ASN1Encodable v = a.getValue();
        if (v instanceof ASN1String)
            return ((ASN1String) v).getString();
        try {
            return "#" + Mem.hex(v.toASN1Primitive().getEncoded(ASN1Encoding.DER));
        } catch (IOException e) {
            return "";
        }
    }
}
