/*
 * Stand-in for the native TumarCSP (part of stubs.tumarcsp, see TumarCsp): the algorithm table.
 * Key algorithms carry the id, the enumeration code, OID and name the library's AlgParamUtil and
 * ProviderAlgs read (provider parameters 51/52), and the curve or RSA size the stand-in computes
 * with. Hash and cipher ids are those the library's digests, signers and GammaGOST28147 pass.
 */
package stubs.tumarcsp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;

final class Algs {

    enum Kind { GOST, ECDSA, RSA }

    /** Enumeration parameters: 52 signature keys, 51 exchange keys. */
    static final int ENUM_SIGN = 52;
    static final int ENUM_EXCH = 51;

    static final class KeyAlg {
        final int id;
        final int code;
        final String oid;
        final String name;
        final Kind kind;
        /** Curve OID (GOST/ECDSA) or null. */
        final String curveOid;
        final int rsaBits;
        /** 52, 51, or 0 when the algorithm is not enumerated. */
        final int enumParam;

        KeyAlg(int id, int code, String oid, String name, Kind kind, String curveOid, int rsaBits, int enumParam) {
            this.id = id;
            this.code = code;
            this.oid = oid;
            this.name = name;
            this.kind = kind;
            this.curveOid = curveOid;
            this.rsaBits = rsaBits;
            this.enumParam = enumParam;
        }
    }

    // curve OIDs
    static final String CP_A = "1.2.643.2.2.35.1";
    static final String CP_B = "1.2.643.2.2.35.2";
    static final String CP_C = "1.2.643.2.2.35.3";
    static final String CP_XCHA = "1.2.643.2.2.36.0";
    static final String CP_XCHB = "1.2.643.2.2.36.1";
    static final String TC26_256_A = "1.2.643.7.1.2.1.1.1";
    static final String TC26_512_A = "1.2.643.7.1.2.1.2.1";
    static final String TC26_512_B = "1.2.643.7.1.2.1.2.2";
    static final String P_192 = "1.2.840.10045.3.1.1";
    static final String P_224 = "1.3.132.0.33";
    static final String P_256 = "1.2.840.10045.3.1.7";
    static final String P_384 = "1.3.132.0.34";
    static final String P_521 = "1.3.132.0.35";
    static final String SECP160R1 = "1.3.132.0.8";

    private static final String G = "1.3.6.1.4.1.6801";
    private static final String KZ = "1.2.398.3.10.1.1";

    private static final Map<Integer, KeyAlg> KEY_ALGS = new LinkedHashMap<Integer, KeyAlg>();

    private static void key(int id, int code, String oid, String name, Kind kind, String curve, int bits, int enumParam) {
        KEY_ALGS.put(id, new KeyAlg(id, code, oid, name, kind, curve, bits, enumParam));
    }

    static {
        // signature keys (parameter 52), in ProviderAlgs order
        key(0x2A3A, 61, KZ + ".1.1.1", "EC 256/512 (GOST 34.310-2004/kz A)", Kind.GOST, CP_A, 0, ENUM_SIGN);
        key(0x2A40, 62, KZ + ".1.1.2", "EC 256/512 (GOST 34.310-2004/kz B)", Kind.GOST, CP_B, 0, ENUM_SIGN);
        key(0x2A41, 63, KZ + ".1.1.3", "EC 256/512 (GOST 34.310-2004/kz C)", Kind.GOST, CP_C, 0, ENUM_SIGN);
        key(0x2A4A, 64, KZ + ".2.1.1", "EC 256/512 (GOST 34.310-2015/kz A)", Kind.GOST, TC26_256_A, 0, ENUM_SIGN);
        key(0x2A4C, 65, KZ + ".2.2.1", "EC 512/1024(GOST 34.10-2015/kz A)", Kind.GOST, TC26_512_A, 0, ENUM_SIGN);
        key(0xAA3C, 28, G + ".1.5.10", "EC 384/768 (FIPS PUB 180-2)", Kind.ECDSA, P_384, 0, ENUM_SIGN);
        key(0xAA3D, 30, G + ".1.5.11", "EC 521/1042(FIPS PUB 180-2)", Kind.ECDSA, P_521, 0, ENUM_SIGN);
        key(0xAA3E, 15, G + ".1.5.12", "EC 160/320 ", Kind.ECDSA, SECP160R1, 0, ENUM_SIGN);
        key(0xAA3F, 16, G + ".1.5.13", "EC 192/384 (FIPS PUB 180-2)", Kind.ECDSA, P_192, 0, ENUM_SIGN);
        key(0xAA40, 22, G + ".1.5.14", "EC 256/512 (GOST 34.310-2004 B)", Kind.GOST, CP_B, 0, ENUM_SIGN);
        key(0xAA41, 23, G + ".1.5.15", "EC 256/512 (GOST 34.310-2004 C)", Kind.GOST, CP_C, 0, ENUM_SIGN);
        key(0xAA49, 17, G + ".1.5.16", "EC 224/448 (FIPS PUB 180-2)", Kind.ECDSA, P_224, 0, ENUM_SIGN);
        key(0xAA4C, 46, G + ".1.5.17", "EC 512/1024(GOST 34.10-2012 A)", Kind.GOST, TC26_512_A, 0, ENUM_SIGN);
        key(0xAA4D, 47, G + ".1.5.18", "EC 512/1024(GOST 34.10-2012 B)", Kind.GOST, TC26_512_B, 0, ENUM_SIGN);
        key(0xA451, 42, G + ".1.5.21", "RSA 1536", Kind.RSA, null, 1536, ENUM_SIGN);
        key(0xA452, 43, G + ".1.5.22", "RSA 2048", Kind.RSA, null, 2048, ENUM_SIGN);
        key(0xA453, 44, G + ".1.5.23", "RSA 3072", Kind.RSA, null, 3072, ENUM_SIGN);
        key(0xA454, 45, G + ".1.5.24", "RSA 4096", Kind.RSA, null, 4096, ENUM_SIGN);
        key(0xAA3A, 21, G + ".1.5.8", "EC 256/512 (GOST 34.310-2004 A)", Kind.GOST, CP_A, 0, ENUM_SIGN);
        key(0xAA3B, 27, G + ".1.5.9", "EC 256/512 (FIPS PUB 180-2)", Kind.ECDSA, P_256, 0, ENUM_SIGN);
        // exchange keys (parameter 51)
        key(0xA047, 31, G + ".1.8.10", "EC 384/768 (FIPS PUB 180-2/Xch)", Kind.ECDSA, P_384, 0, ENUM_EXCH);
        key(0xA04E, 34, G + ".1.8.11", "EC 512/1024(GOST 34.10-12 A/Xhc)", Kind.GOST, TC26_512_A, 0, ENUM_EXCH);
        key(0xA04F, 35, G + ".1.8.12", "EC 512/1024(GOST 34.10-12 B/Xhc)", Kind.GOST, TC26_512_B, 0, ENUM_EXCH);
        key(0xA046, 25, G + ".1.8.14", "EC 256/512 (GOST 34.310-2004 B/Xch)", Kind.GOST, CP_XCHB, 0, ENUM_EXCH);
        key(0xA048, 32, G + ".1.8.15", "EC 521/1042(FIPS PUB 180-2/Xch)", Kind.ECDSA, P_521, 0, ENUM_EXCH);
        key(0xA051, 52, G + ".1.8.21", "RSA 1536 (Xch)", Kind.RSA, null, 1536, ENUM_EXCH);
        key(0xA052, 53, G + ".1.8.22", "RSA 2048 (Xch)", Kind.RSA, null, 2048, ENUM_EXCH);
        key(0xA053, 54, G + ".1.8.23", "RSA 3072 (Xch)", Kind.RSA, null, 3072, ENUM_EXCH);
        key(0xA054, 55, G + ".1.8.24", "RSA 4096 (Xch)", Kind.RSA, null, 4096, ENUM_EXCH);
        key(0xA045, 24, G + ".1.8.8", "EC 256/512 (GOST 34.310-2004 A/Xch)", Kind.GOST, CP_XCHA, 0, ENUM_EXCH);
        key(0xA049, 33, G + ".1.8.9", "EC 256/512 (FIPS PUB 180-2/Xch)", Kind.ECDSA, P_256, 0, ENUM_EXCH);
        // accepted by CPGenKey but not enumerated (AlgParamUtil lists their codes 41 and 51)
        key(0xA450, 41, "", "RSA 1024", Kind.RSA, null, 1024, 0);
        key(0xA050, 51, "", "RSA 1024 (Xch)", Kind.RSA, null, 1024, 0);
        key(0xAA33, 4, "", "GR3410-2001-DH", Kind.GOST, CP_A, 0, 0); // GdmsKeysProducer's container keys
    }

    /** Curve OID -> key id used to label keys imported by curve (certificates, SPKI). */
    private static final Map<String, Integer> CURVE_LABEL = new HashMap<String, Integer>();
    static {
        CURVE_LABEL.put(CP_A, 0xAA3A);
        CURVE_LABEL.put(CP_B, 0xAA40);
        CURVE_LABEL.put(CP_C, 0xAA41);
        CURVE_LABEL.put(CP_XCHA, 0xA045);
        CURVE_LABEL.put(CP_XCHB, 0xA046);
        CURVE_LABEL.put(TC26_256_A, 0x2A4A);
        CURVE_LABEL.put(TC26_512_A, 0xAA4C);
        CURVE_LABEL.put(TC26_512_B, 0xAA4D);
        CURVE_LABEL.put(P_256, 0xAA3B);
        CURVE_LABEL.put(P_384, 0xAA3C);
        CURVE_LABEL.put(P_521, 0xAA3D);
        CURVE_LABEL.put(SECP160R1, 0xAA3E);
        CURVE_LABEL.put(P_192, 0xAA3F);
        CURVE_LABEL.put(P_224, 0xAA49);
    }

    /** KZ key algorithm arcs (SPKI algorithm of KZ certificates) -> default key id. */
    static final String KZ_KEY_2004 = KZ + ".1.1";
    static final String KZ_KEY_2015_256 = KZ + ".2.1";
    static final String KZ_KEY_2015_512 = KZ + ".2.2";

    static KeyAlg keyAlg(int id) {
        return KEY_ALGS.get(id);
    }

    static KeyAlg keyAlgOrFail(int id) {
        KeyAlg a = KEY_ALGS.get(id);
        if (a == null)
            throw CspException.of(CspException.NTE_BAD_ALGID, "unknown key algorithm " + Integer.toHexString(id));
        return a;
    }

    static List<KeyAlg> enumerated(int param) {
        List<KeyAlg> out = new ArrayList<KeyAlg>();
        for (KeyAlg a : KEY_ALGS.values())
            if (a.enumParam == param)
                out.add(a);
        return Collections.unmodifiableList(out);
    }

    /**
     * Key id for an OID met in a public key: an algorithm OID of the table, a curve (parameter set)
     * OID, or null.
     */
    static Integer idForOid(String oid) {
        for (KeyAlg a : KEY_ALGS.values())
            if (a.oid.equals(oid))
                return a.id;
        return CURVE_LABEL.get(oid);
    }

    static Integer labelForCurve(String curveOid) {
        return CURVE_LABEL.get(curveOid);
    }

    private static final Map<String, ECDomainParameters> DOMAINS = new HashMap<String, ECDomainParameters>();

    /** Domain parameters of a named curve (GOST, NIST, SEC), or null if BouncyCastle does not know it. */
    static synchronized ECDomainParameters domain(String curveOid) {
        ECDomainParameters d = DOMAINS.get(curveOid);
        if (d == null) {
            X9ECParameters x9 = ECNamedCurveTable.getByOID(new ASN1ObjectIdentifier(curveOid));
            if (x9 == null)
                return null;
            d = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH(), x9.getSeed());
            DOMAINS.put(curveOid, d);
        }
        return d;
    }

    static int coordLength(ECDomainParameters d) {
        return (d.getCurve().getFieldSize() + 7) / 8;
    }

    /** Key spec of a key id as the library's CSPUtil.getTypeKey computes it: 2 signature, 1 exchange. */
    static int specOf(int algId) {
        int t = algId & 0x1E00;
        return (t == 0x0400 || t == 0x0A00) ? 2 : 1;
    }

    /** Default key id of a key spec: AT_KEYEXCHANGE (1) or AT_SIGNATURE (2). */
    static int defaultFor(int spec) {
        return spec == 1 ? 0xA045 : 0xAA3A;
    }

    static boolean isCipher(int algId) {
        return (algId & 0xE000) == 0x6000;
    }

    /** Key id of an RSA public key by its size (a signature id). */
    static int rsaId(int bits) {
        switch (bits) {
            case 1024: return 0xA450;
            case 1536: return 0xA451;
            case 3072: return 0xA453;
            case 4096: return 0xA454;
            default: return 0xA452;
        }
    }

    // ---------------------------------------------------------------- hashes

    static final int CALG_SHA1 = 0x8004;
    static final int CALG_SHA256 = 0x800C;
    static final int CALG_GOST_CRYPTOPRO = 0x8015;
    static final int CALG_TUMAR = 0x801C;
    static final int CALG_GOST3411 = 0x801D;
    static final int CALG_GOST2012_256 = 0x8022;
    static final int CALG_GOST2012_512 = 0x8023;

    /** OID of the digest for a PKCS#1 DigestInfo, or null. */
    static String hashOid(int id) {
        switch (id) {
            case CALG_SHA1: return "1.3.14.3.2.26";
            case CALG_SHA256: return "2.16.840.1.101.3.4.2.1";
            case CALG_GOST_CRYPTOPRO:
            case CALG_TUMAR:
            case CALG_GOST3411: return "1.2.643.2.2.9";
            case CALG_GOST2012_256: return "1.2.643.7.1.1.2.2";
            case CALG_GOST2012_512: return "1.2.643.7.1.1.2.3";
            default: return null;
        }
    }

    private Algs() {
    }
}
