/*
 * Registers the provider's algorithm implementations and aliases as entries in the JCA Provider
 * property map, and exposes license and TumarCSP build information through static methods.
 * Construction first initializes the native TumarCSP functions and probes a temporary context for
 * a license answer. It then fills in the service and alias entries and finally calls setKeyAlgID,
 * which builds the shared AlgParamUtil and adds key-factory aliases from it. The license flag and
 * algUtil are static, so all instances share them and each new construction resets them. An alias
 * maps an extra name or identifier string to a registered name, so both reach the same class.
 */
package kz.prilano.jce.provider;

import java.security.Provider;
import java.util.Enumeration;

import kz.prilano.asn1.cryptopro.CryptoProObjectIdentifiers;
import kz.prilano.asn1.cryptopro.GammaObjectIndentifiers;
import kz.prilano.asn1.cryptopro.KZObjectIndentifiers;
import kz.prilano.jce.interfaces.ConfigurableProvider;
import kz.prilano.tumarcsp.AlgParamUtil;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * ConfigurableProvider's setParameter is implemented as a no-op, so the only configuration is the
 * library path given to the constructor.
 */
public final class GammaTechProvider extends Provider implements ConfigurableProvider {

    private static final long serialVersionUID = -8424765061044291492L;

    /**
     * Passed to the superclass as the provider description; the name and version number are passed
     * to it separately in the constructor.
     */
    private static String info = "GammaTech Security Provider v1.38";

    /**
     * Public and non-final; the constructor reads it when calling super, so changing it before
     * construction changes the name a new provider registers under, while existing instances keep
     * the name they were built with.
     */
    public static String PROVIDER_NAME = "GAMMA";

    // Тип провайдера для DH
    public static int PROVIDER_TYPE_DH = 25;
    // Тип провайдера для EC
    public static int PROVIDER_TYPE_EC = 25;
    // Тип провайдера для RSA
    public static int PROVIDER_TYPE_RSA = 1;

    /**
     * Static, so it holds the result of the most recently constructed provider. It becomes true
     * only on a non-null license answer and false on any exception; a null answer leaves the
     * earlier value in place.
     */
    private static boolean isHaveLicense = false;

    // Утилита параметров алгоритмов ключей
    public static AlgParamUtil algUtil = null;

    /**
     * Passes null through unchanged as the library path to TumarCspFunctions.initialize.
     */
    public GammaTechProvider() {
        this(null);
    }

    /**
     * The native functions are initialized before anything else because the license probe below
     * calls into them.
     */
    public GammaTechProvider(String tumarLibPath) {
        super(PROVIDER_NAME, 1.38, info);
        TumarCspFunctions.initialize(tumarLibPath);
        // Zero means no context was acquired: if cpAcquireContext throws, the value stays zero and
        // the finally block skips the release.
        Number hProvLocal = 0;
        try {
            // Проверяем наличие лицензии
            hProvLocal = TumarCspFunctions.cpAcquireContext("", -268435456);
            // Only whether the answer is null matters; its bytes are not inspected.
            byte[] result = TumarCspFunctions.cpGetProvParamByte(hProvLocal, 66, 1, 1);
            if (result != null) {
                isHaveLicense = true;
            }
        } catch (Exception e) {
            // Any failure of the acquire or the query counts as no license instead of aborting
            // construction, so the provider still registers all its services.
            isHaveLicense = false;
        } finally {
            // The temporary context is released whether or not the query succeeded, but only when
            // one was actually acquired.
            if (hProvLocal.longValue() != 0) {
                TumarCspFunctions.cpReleaseContext(hProvLocal, 0);
            }
        }

        // @see MessageDigestSpi
        put("MessageDigest.GOST3411", "kz.prilano.jce.provider.JDKMessageDigest$GOST3411");
        // Each MessageDigest entry maps an algorithm name to the class that
        // MessageDigest.getInstance instantiates; the part after $ names a nested class.
        put("MessageDigest.SHA1", "kz.prilano.jce.provider.JDKMessageDigest$SHA1");
        put("MessageDigest.SHA256", "kz.prilano.jce.provider.JDKMessageDigest$SHA256");
        put("MessageDigest.TUMAR", "kz.prilano.jce.provider.JDKMessageDigest$TUMAR");
        put("MessageDigest.GOSTR3411", "kz.prilano.jce.provider.JDKMessageDigest$CRYPTOPRO");
        put("MessageDigest.GOST3411-2012-512", "kz.prilano.jce.provider.JDKMessageDigest$GOST3411_2012_512");
        put("MessageDigest.GOST3411-2012-256", "kz.prilano.jce.provider.JDKMessageDigest$GOST3411_2012_256");
        put("MessageDigest.PKCS11", "kz.prilano.jce.provider.PKCS11MessageDigest");

        // Alias entries resolve the name on the left to the registered name on the right, so GOST
        // and GOST-3411 both yield the GOST3411 class.
        put("Alg.Alias.MessageDigest.GOST", "GOST3411");
        put("Alg.Alias.MessageDigest.GOST-3411", "GOST3411");
        put("Alg.Alias.MessageDigest.GOST2012512", "GOST3411-2012-512");
        put("Alg.Alias.MessageDigest.GOST2012256", "GOST3411-2012-256");
        // Keys built from identifier constants use the constant's string form as the lookup name.
        put("Alg.Alias.MessageDigest." + CryptoProObjectIdentifiers.gostR3411, "GOST3411");

        put("Alg.Alias.MessageDigest." + GammaObjectIndentifiers.gost34311, "GOST3411");

        put("Alg.Alias.MessageDigest." + KZObjectIndentifiers.GOST_34_11_95, "GOST3411");

        put("Alg.Alias.MessageDigest." + GammaObjectIndentifiers.tumar, "TUMAR");
        // Provider.put replaces any value already stored under the same key, so this entry
        // overrides the GOST3411 alias made above for the same identifier, and that identifier
        // resolves to GOSTR3411.
        put("Alg.Alias.MessageDigest." + CryptoProObjectIdentifiers.gostR3411, "GOSTR3411");
        put("Alg.Alias.MessageDigest.sha1", "SHA1");

        put("Alg.Alias.MessageDigest." + KZObjectIndentifiers.GOST_34_11_2015_256, "GOST3411-2012-256");
        put("Alg.Alias.MessageDigest." + KZObjectIndentifiers.GOST_34_11_2015_512, "GOST3411-2012-512");


        // @see KeyPairGeneratorSpi
        put("KeyPairGenerator.ECGOST34310", "kz.prilano.jce.provider.JDKKeyPairGenerator$ECGOST34310");
        put("KeyPairGenerator.RSA", "kz.prilano.jce.provider.JDKKeyPairGenerator$RSA");
        put("KeyPairGenerator.JaCarta", "kz.prilano.jce.provider.JDKTokenKeyPairGenerator$JaCartaGenerator");
        put("KeyPairGenerator.eToken", "kz.prilano.jce.provider.JDKTokenKeyPairGenerator$eTokenGenerator");
        put("KeyPairGenerator.SafeNet", "kz.prilano.jce.provider.JDKTokenKeyPairGenerator$SafeNetGenerator");
        put("KeyPairGenerator.KAZToken", "kz.prilano.jce.provider.JDKTokenKeyPairGenerator$KAZTokenGenerator");
        put("KeyPairGenerator.PKCS11", "kz.prilano.jce.provider.PKCS11KeyPairGenerator");

        // @see KeyStoreSpi
        put("KeyStore.BIN_BODY", "kz.prilano.jce.provider.JDKKeyStoreBinBody");
        put("KeyStore.BIN_BODY_NP", "kz.prilano.jce.provider.JDKKeyStoreBinBodyNP");
        put("KeyStore.BIN_PATH", "kz.prilano.jce.provider.JDKKeyStoreBinPath");
        put("KeyStore.BIN_PATH_NP", "kz.prilano.jce.provider.JDKKeyStoreBinPathNP");
        put("KeyStore.GKS", "kz.prilano.jce.provider.JDKKeyStoreProfile");
        put("KeyStore.PKS", "kz.prilano.jce.provider.JDKKeyStoreEx");
        put("KeyStore.PKCS12_BODY", "kz.prilano.jce.provider.JDKKeyStorePKCS12Body");
        put("KeyStore.PKCS12_BODY_NP", "kz.prilano.jce.provider.JDKKeyStorePKCS12BodyNP");
        put("KeyStore.PKCS12", "kz.prilano.jce.provider.JDKKeyStorePKCS12");
        put("KeyStore.PKCS12_NP", "kz.prilano.jce.provider.JDKKeyStorePKCS12NP");
        put("KeyStore.JACARTA", "kz.prilano.jce.provider.JDKKeyStoreJaCarta");
        put("KeyStore.SAFENET", "kz.prilano.jce.provider.JDKKeyStoreSafeNet");
        put("KeyStore.KAZTOKEN", "kz.prilano.jce.provider.JDKKeyStoreKAZToken");
        put("KeyStore.PKCS11", "kz.prilano.jce.provider.PKCS11KeyStore");

        // @see CertificateFactorySpi
        put("CertificateFactory.X.509", "kz.prilano.jce.provider.JDKX509CertificateFactory");
        // Lets both X509 and X.509 reach the same certificate factory.
        put("Alg.Alias.CertificateFactory.X509", "X.509");

        // The content type and the store kind are joined with a slash in one name, so
        // CERTIFICATE/COLLECTION and CERTIFICATE/LDAP select different classes for the same kind
        // of content.
        put("X509Store.CERTIFICATE/COLLECTION",
                "kz.prilano.jce.provider.X509StoreCertCollection");
        put("X509Store.ATTRIBUTECERTIFICATE/COLLECTION",
                "kz.prilano.jce.provider.X509StoreAttrCertCollection");
        put("X509Store.CRL/COLLECTION",
                "kz.prilano.jce.provider.X509StoreCRLCollection");
        put("X509Store.CERTIFICATEPAIR/COLLECTION",
                "kz.prilano.jce.provider.X509StoreCertPairCollection");
        put("X509Store.CERTIFICATE/LDAP",
                "kz.prilano.jce.provider.X509StoreLDAPCerts");
        put("X509Store.CRL/LDAP",
                "kz.prilano.jce.provider.X509StoreLDAPCRLs");
        put("X509Store.ATTRIBUTECERTIFICATE/LDAP",
                "kz.prilano.jce.provider.X509StoreLDAPAttrCerts");
        put("X509Store.CERTIFICATEPAIR/LDAP",
                "kz.prilano.jce.provider.X509StoreLDAPCertPairs");

        // @see X509StreamParserSpi
        put("X509StreamParser.CERTIFICATE", "kz.prilano.jce.provider.X509CertParser");
        put("X509StreamParser.ATTRIBUTECERTIFICATE", "kz.prilano.jce.provider.X509AttrCertParser");
        put("X509StreamParser.CRL", "kz.prilano.jce.provider.X509CRLParser");
        put("X509StreamParser.CERTIFICATEPAIR", "kz.prilano.jce.provider.X509CertPairParser");

        // @see SignatureSpi
        put("Signature.PKCS11", "kz.prilano.jce.provider.PKCS11Signature");

        put("Signature.ECGOST34310", "kz.prilano.jce.provider.JDKGOST3410Signer$ecgost34310");
        put("Alg.Alias.Signature.GOST3411withECGOST34310", "ECGOST34310");
        put("Alg.Alias.Signature.GOST3411withECGOST3410", "ECGOST34310");
        put("Alg.Alias.Signature." + GammaObjectIndentifiers.gost34310, "ECGOST34310");
        // Composite alias: the digest identifier, the literal text with, and the signature
        // identifier are concatenated into one lookup string.
        put("Alg.Alias.Signature." + GammaObjectIndentifiers.gost34311 + "with" + GammaObjectIndentifiers.gost34310, "ECGOST34310");

        put("Alg.Alias.Signature.GOST2012512withECGOST3410", "GOST2012512WITHECGOST3410");
        put("Alg.Alias.Signature." + GammaObjectIndentifiers.gost3410_2012_512, "GOST2012512WITHECGOST3410");

        // The gost2012_512 signer is registered as a direct Signature entry in four places: this
        // name, the CryptoPro 2012-512 identifier, GOST2012512withECGOST3410 and
        // KZWITHGOST3410-2015-512.
        put("Signature.GOST3411-2012-512withECGOST3410-2012-512", "kz.prilano.jce.provider.JDKGOST3410Signer$gost2012_512");
        //----------------------------------------------------------------------
        put("MessageDigest." + CryptoProObjectIdentifiers.gost_R3411_12_512, "kz.prilano.jce.provider.JDKMessageDigest$GOST3411_2012_512");
        put("Signature." + CryptoProObjectIdentifiers.gost_R3411_12_512_R3410, "kz.prilano.jce.provider.JDKGOST3410Signer$gost2012_512");

        //----------------------------------------------------------------------
        put("Signature." + CryptoProObjectIdentifiers.gost_R3411_12_256_R3410, "kz.prilano.jce.provider.JDKGOST3410Signer$gost2012_256");

        // ----------------------
        put("Signature.GOST2012512withECGOST3410", "kz.prilano.jce.provider.JDKGOST3410Signer$gost2012_512");

        // The gost2012_256 signer is likewise registered directly under the CryptoPro identifier
        // above, this name and KZWITHGOST3410-2015-256.
        put("Signature.GOST2012256withECGOST3410", "kz.prilano.jce.provider.JDKGOST3410Signer$gost2012_256");

        //-----------------------
        put("Signature.TUMAR", "kz.prilano.jce.provider.JDKGOST3410Signer$tumar");
        put("Alg.Alias.Signature.TUMARwithECGOST34310", "TUMAR");

        put("Signature.CRYPTOPRO", "kz.prilano.jce.provider.JDKGOST3410Signer$cryptopro");

        put("Signature.KZWITHGOST34310", "kz.prilano.jce.provider.JDKGOST3410Signer$kzgost34310");

        put("Signature.KZWITHGOST3410-2015-512", "kz.prilano.jce.provider.JDKGOST3410Signer$gost2012_512"); // 512

        put("Signature.KZWITHGOST3410-2015-256", "kz.prilano.jce.provider.JDKGOST3410Signer$gost2012_256"); // 256

        // These aliases tie the KZ signature identifiers to the KZ names registered just above.
        put("Alg.Alias.Signature." + KZObjectIndentifiers.GOST_34_310_SIGNATURE, "KZWITHGOST34310");
        put("Alg.Alias.Signature." + KZObjectIndentifiers.GOSTR_34_10_2015_SIGNATURE_256, "KZWITHGOST3410-2015-256");
        put("Alg.Alias.Signature." + KZObjectIndentifiers.GOSTR_34_10_2015_SIGNATURE_512, "KZWITHGOST3410-2015-512");

        // These three names all resolve to the CRYPTOPRO signer.
        put("Alg.Alias.Signature.GOST3411WITHGOST3410-2001", "CRYPTOPRO");
        put("Alg.Alias.Signature.1.2.643.2.2.9with1.2.643.2.2.19", "CRYPTOPRO");
        put("Alg.Alias.Signature.1.2.643.2.2.3", "CRYPTOPRO");

        put("Alg.Alias.Signature." + KZObjectIndentifiers.GOST_34_11_2015_512 + "with" + KZObjectIndentifiers.GOSTR_34_10_2015_SIGNATURE_512, "KZWITHGOST3410-2015-512");

        //-----------------------
        put("Signature.RSA", "kz.prilano.jce.provider.JDKGOST3410Signer$ecsha1");
        put("Signature.SHA256withRSA", "kz.prilano.jce.provider.JDKGOST3410Signer$ecsha256");
        put("Alg.Alias.Signature.SHA1withRSA", "RSA");
        put("Alg.Alias.Signature.RSAwhisSHA1", "RSA");
        put("Alg.Alias.Signature.SHA256with1.2.840.113549.1.1.11", "SHA256withRSA");
        put("Alg.Alias.Signature.2.16.840.1.101.3.4.2.1with1.2.840.113549.1.1.11", "SHA256withRSA");
        put("Alg.Alias.Signature.1.2.840.113549.1.1.5","RSA");


        // @see KeyFactorySpi
        put("KeyFactory.ECGOST34310", "kz.prilano.jce.provider.JDKKeyFactory$ECGOST34310");

        // Only two KeyFactory classes are registered here; setKeyAlgID then points key identifiers
        // at one of them.
        put("KeyFactory.CRYPTOPRO", "kz.prilano.jce.provider.JDKKeyFactory$CRYPTOPRO");
        // Because it runs in the constructor, each new provider replaces the static algUtil with a
        // fresh AlgParamUtil and rewrites the same alias keys.
        setKeyAlgID();

        // @see CertPathValidatorSpi
        put("CertPathValidator.PKIX",
                "kz.prilano.jce.provider.PKIXCertPathValidatorSpi");
        // Attribute entry: a space separates the attribute name from the algorithm name, and the
        // value is the attribute's text.
        put("CertPathValidator.PKIX ValidationAlgorithm",
                "RFC2459");

        // @see CertPathBuilderSpi
        put("CertPathBuilder.PKIX",
                "kz.prilano.jce.provider.PKIXCertPathBuilderSpi");
        put("CertPathBuilder.PKIX ValidationAlgorithm",
                "RFC2459");

        // @see CertStoreSpi
        put("CertStore.Collection",
                "kz.prilano.jce.provider.CertStoreCollectionSpi");
        put("CertStore.LDAP", "kz.prilano.jce.provider.X509LDAPCertStoreSpi");
        put("CertStore.Multi",
                "kz.prilano.jce.provider.MultiCertStoreSpi");
        // X509LDAP resolves to the LDAP cert store class.
        put("Alg.Alias.CertStore.X509LDAP", "LDAP");
    }

    /**
     * setKeyAlgID assigns this during construction, so it is null before any provider has been
     * built unless the public field was set directly.
     */
    public static AlgParamUtil getAlgUtil() {
        return algUtil;
    }

    /**
     * Every key of algUtil.getAlgKey() is taken as an identifier string and aliased to
     * ECGOST34310; a key that is not a String makes the cast throw ClassCastException.
     */
    public void setKeyAlgID() {
        algUtil = new AlgParamUtil();

        // Все OID ключей из AlgParamUtil обрабатываются как ECGOST34310
        Enumeration en = algUtil.getAlgKey().keys();
        while (en.hasMoreElements()) {
            String oidKey = (String) en.nextElement();
            // A later put with the same key text overwrites what the loop wrote here.
            put("Alg.Alias.KeyFactory." + oidKey, "ECGOST34310");
        }
        // This literal identifier is routed to the ECGOST34310 key factory as well.
        put("Alg.Alias.KeyFactory.1.2.840.113549.1.1.1","ECGOST34310");

        put("Alg.Alias.KeyFactory." + GammaObjectIndentifiers.gost34310, "ECGOST34310");

        // Алиасы для разных версий KZ.1.2.x.x.x точно также как ECGOST34310 за неимением альтернативы
        put("Alg.Alias.KeyFactory." + KZObjectIndentifiers.GOST_34_310_KEY, "ECGOST34310");
        put("Alg.Alias.KeyFactory." + KZObjectIndentifiers.GOSTR_34_10_2015_KEY512, "ECGOST34310");
        put("Alg.Alias.KeyFactory." + KZObjectIndentifiers.GOSTR_34_10_2015_KEY256, "ECGOST34310");
        // Key factory requests under the name RSA are also served by the ECGOST34310 class, while
        // RSA key pairs come from a separate generator class.
        put("Alg.Alias.KeyFactory.RSA", "ECGOST34310");

        // These entries are written after the loop, so if getAlgKey also contains these
        // identifiers, the CRYPTOPRO target replaces ECGOST34310.
        put("Alg.Alias.KeyFactory." + CryptoProObjectIdentifiers.gostR3410_2001, "CRYPTOPRO"); // 34.10-2001
        //----------------------------------------------------------------------
        put("Alg.Alias.KeyFactory." + CryptoProObjectIdentifiers.gostR3410_12_256, "CRYPTOPRO");
        //----------------------------------------------------------------------
        put("Alg.Alias.KeyFactory." + CryptoProObjectIdentifiers.gostR3410_12_512, "CRYPTOPRO");
    }


    /**
     * Ignores every name and value, so nothing can be configured through this interface after
     * construction.
     */
    @Override
    public void setParameter(String parameterName, Object parameter) {
    }

    /**
     * Returns the probe result of the most recently constructed provider, and false if none has
     * been constructed.
     */
    public static boolean isHaveLicense() {
        return isHaveLicense;
    }

    // Возвращает версию сборки TumarCSP или "0.0.0.0", если она недоступна
    public static String getTumarCspBuild() {
        // Queries the native library on every call; nothing is cached.
        byte[] result = TumarCspFunctions.cpGetTumarCspBuild();
        String tumarCspBuild = null;
        if (result == null) {
            tumarCspBuild = "0.0.0.0";
        } else {
            // Decodes the bytes with the platform default charset.
            tumarCspBuild = new String(result);
            tumarCspBuild = tumarCspBuild.replace(", ", ".");
        }
        return tumarCspBuild;
    }
}
