/*
 * Pairs each algorithm OID string with a display name and an integer code as constants of an enum.
 * printAlgs rebuilds such constant lines from an AlgParamUtil: it walks the OID keys in sorted
 * order, looks up each key's integer code and full name, turns the name into an identifier and
 * prints one line of Java source per key to standard output.
 */
package kz.prilano.jce.provider;

import java.util.Hashtable;
import java.util.Map;
import java.util.stream.Collectors;

import kz.prilano.core.UtilCM;
import kz.prilano.tumarcsp.AlgParamUtil;

/**
 * Constants follow the string order of their OIDs, as printAlgs prints them, so "...5.21" comes
 * before "...5.8".
 */
public enum ProviderAlgs {
    EC_256_512_GOST_34_310_2004_kz_A("1.2.398.3.10.1.1.1.1.1", "EC 256/512 (GOST 34.310-2004/kz A)", 0x2A3A),
    EC_256_512_GOST_34_310_2004_kz_B("1.2.398.3.10.1.1.1.1.2", "EC 256/512 (GOST 34.310-2004/kz B)", 0x2A40),
    EC_256_512_GOST_34_310_2004_kz_C("1.2.398.3.10.1.1.1.1.3", "EC 256/512 (GOST 34.310-2004/kz C)", 0x2A41),
    EC_256_512_GOST_34_310_2015_kz_A("1.2.398.3.10.1.1.2.1.1", "EC 256/512 (GOST 34.310-2015/kz A)", 0x2A4A),
    EC_512_1024_GOST_34_10_2015_kz_A("1.2.398.3.10.1.1.2.2.1", "EC 512/1024(GOST 34.10-2015/kz A)", 0x2A4C),
    EC_384_768_FIPS_PUB_180_2("1.3.6.1.4.1.6801.1.5.10", "EC 384/768 (FIPS PUB 180-2)", 0xAA3C),
    EC_521_1042_FIPS_PUB_180_2("1.3.6.1.4.1.6801.1.5.11", "EC 521/1042(FIPS PUB 180-2)", 0xAA3D),
    EC_160_320("1.3.6.1.4.1.6801.1.5.12", "EC 160/320 ", 0xAA3E),
    EC_192_384_FIPS_PUB_180_2("1.3.6.1.4.1.6801.1.5.13", "EC 192/384 (FIPS PUB 180-2)", 0xAA3F),
    EC_256_512_GOST_34_310_2004_B("1.3.6.1.4.1.6801.1.5.14", "EC 256/512 (GOST 34.310-2004 B)", 0xAA40),
    EC_256_512_GOST_34_310_2004_C("1.3.6.1.4.1.6801.1.5.15", "EC 256/512 (GOST 34.310-2004 C)", 0xAA41),
    EC_224_448_FIPS_PUB_180_2("1.3.6.1.4.1.6801.1.5.16", "EC 224/448 (FIPS PUB 180-2)", 0xAA49),
    EC_512_1024_GOST_34_10_2012_A("1.3.6.1.4.1.6801.1.5.17", "EC 512/1024(GOST 34.10-2012 A)", 0xAA4C),
    EC_512_1024_GOST_34_10_2012_B("1.3.6.1.4.1.6801.1.5.18", "EC 512/1024(GOST 34.10-2012 B)", 0xAA4D),
    RSA_1536("1.3.6.1.4.1.6801.1.5.21", "RSA 1536", 0xA451),
    RSA_2048("1.3.6.1.4.1.6801.1.5.22", "RSA 2048", 0xA452),
    RSA_3072("1.3.6.1.4.1.6801.1.5.23", "RSA 3072", 0xA453),
    RSA_4096("1.3.6.1.4.1.6801.1.5.24", "RSA 4096", 0xA454),
    EC_256_512_GOST_34_310_2004_A("1.3.6.1.4.1.6801.1.5.8", "EC 256/512 (GOST 34.310-2004 A)", 0xAA3A),
    EC_256_512_FIPS_PUB_180_2("1.3.6.1.4.1.6801.1.5.9", "EC 256/512 (FIPS PUB 180-2)", 0xAA3B),


    EC_384_768_FIPS_PUB_180_2_Xch("1.3.6.1.4.1.6801.1.8.10", "EC 384/768 (FIPS PUB 180-2/Xch)", 0xA047),
    EC_512_1024_GOST_34_10_12_A_Xhc("1.3.6.1.4.1.6801.1.8.11", "EC 512/1024(GOST 34.10-12 A/Xhc)", 0xA04E),
    EC_512_1024_GOST_34_10_12_B_Xhc("1.3.6.1.4.1.6801.1.8.12", "EC 512/1024(GOST 34.10-12 B/Xhc)", 0xA04F),
    EC_256_512_GOST_34_310_2004_B_Xch("1.3.6.1.4.1.6801.1.8.14", "EC 256/512 (GOST 34.310-2004 B/Xch)", 0xA046),
    EC_521_1042_FIPS_PUB_180_2_Xch("1.3.6.1.4.1.6801.1.8.15", "EC 521/1042(FIPS PUB 180-2/Xch)", 0xA048),

    RSA_1536_Xch("1.3.6.1.4.1.6801.1.8.21", "RSA 1536 (Xch)", 0xA051),
    RSA_2048_Xch("1.3.6.1.4.1.6801.1.8.22", "RSA 2048 (Xch)", 0xA052),
    RSA_3072_Xch("1.3.6.1.4.1.6801.1.8.23", "RSA 3072 (Xch)", 0xA053),
    RSA_4096_Xch("1.3.6.1.4.1.6801.1.8.24", "RSA 4096 (Xch)", 0xA054),

    EC_256_512_GOST_34_310_2004_A_Xch("1.3.6.1.4.1.6801.1.8.8", "EC 256/512 (GOST 34.310-2004 A/Xch)", 0xA045),
    EC_256_512_FIPS_PUB_180_2_Xch("1.3.6.1.4.1.6801.1.8.9", "EC 256/512 (FIPS PUB 180-2/Xch)", 0xA049);

    public final String oid;
    public final String name;
    public final int alg;

    ProviderAlgs(String oid, String name, int alg) {
        this.oid = oid;
        this.name = name;
        this.alg = alg;
    }

    public static void printAlgs(AlgParamUtil algUtil) {
        // Sorting is lexicographic on the key strings, not numeric by arc, which gives the order
        // seen in the constants above.
        for (String key : algUtil.getAlgKey().keySet().stream().sorted().collect(Collectors.toList())) {
            int alg = algUtil.getAlgKey().get(key);
            // The cast keeps only the low 16 bits of the code before it is turned into bytes and
            // printed as hex.
            byte[] algBytes = UtilCM.shortToByte((short) alg, 1);
            String fullName = getKeyByValue(algUtil.getAlgKeyName(), key);
            // This line and the ones through 70 turn the full name into an identifier; for example
            // "EC 256/512 (GOST 34.310-2004 A)" becomes "EC_256_512__GOST_34_310_2004_A_", then
            // the "__" pass and trailing-underscore removal give "EC_256_512_GOST_34_310_2004_A".
            // If the name is not found, fullName is null and this line throws
            // NullPointerException.
            String name = fullName.replaceAll("\\(", "_");
            name = name.replaceAll("\\)", "_");
            name = name.replaceAll(" ", "_");
            name = name.replaceAll("/", "_");
            name = name.replaceAll("\\-", "_");
            name = name.replaceAll("\\.", "_");
            // This is a single pass, so three underscores in a row leave two.
            name = name.replaceAll("__", "_");
            name = name.replaceAll("_$", "");

            // Output has the form NAME("key", "full name", 0xHEX), matching the constructor's
            // argument order.
            System.out.println(name + "(\"" + key + "\", \"" + fullName + "\", 0x" + UtilCM.array2hex(algBytes) + "),");

        }
    }

    /**
     * Reverse lookup by linear scan; when several entries hold the same value, the one met first
     * in Hashtable iteration order wins, and null is returned when none match.
     */
    private static String getKeyByValue(Hashtable<String, String> hashtable, String value) {
        for (Map.Entry<String, String> entry : hashtable.entrySet())
            if (entry.getValue().equals(value))
                return entry.getKey();
        return null;
    }
}
