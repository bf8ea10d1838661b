/*
 * Builds public keys for a KeyFactory from X.509 SubjectPublicKeyInfo data. For the listed GOST
 * key identifiers, the key is built from the whole encoded info plus the curve identifier taken
 * from the algorithm parameters. Any other identifier uses the raw public key bits plus the
 * algorithm identifier. The two nested factories both accept only X509EncodedKeySpec and parse it
 * through createPublicKeyFromDERStream. Private key generation, key spec export and key
 * translation return null throughout.
 */
package kz.prilano.jce.provider;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import kz.prilano.asn1.ASN1InputStream;
import kz.prilano.asn1.ASN1Sequence;
import kz.prilano.asn1.DERObjectIdentifier;
import kz.prilano.asn1.DERSequence;
import kz.prilano.asn1.cryptopro.CryptoProObjectIdentifiers;
import kz.prilano.asn1.cryptopro.KZObjectIndentifiers;
import kz.prilano.asn1.x509.SubjectPublicKeyInfo;

public class JDKKeyFactory
    extends KeyFactorySpi
{
    /**
     * The base factory builds nothing, so each of these SPI methods returns null.
     */
    protected PublicKey engineGeneratePublic(
        KeySpec keySpec)
        throws InvalidKeySpecException
    {
        return null;
    }

    protected PrivateKey engineGeneratePrivate(
        KeySpec keySpec)
        throws InvalidKeySpecException
    {
        return null;
    }

    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
        return null;
    }

    protected Key engineTranslateKey(Key key)
        throws InvalidKeyException
    {
        return null;
    }

    /**
     * The GOST branch covers the six listed identifiers and expects the algorithm parameters to be
     * a sequence whose first element is an object identifier.
     */
    static PublicKey createPublicKeyFromPublicKeyInfo(
        SubjectPublicKeyInfo    info)
    {
        String id = info.getAlgorithmId().getObjectId().getId();
        if (id.equals(CryptoProObjectIdentifiers.gostR3410_2001.getId())
                || id.equals(KZObjectIndentifiers.GOST_34_310_KEY.getId())
                || id.equals(KZObjectIndentifiers.GOSTR_34_10_2015_KEY256.getId())
                || id.equals(KZObjectIndentifiers.GOSTR_34_10_2015_KEY512.getId())
                || id.equals(CryptoProObjectIdentifiers.gostR3410_12_256.getId())
                || id.equals(CryptoProObjectIdentifiers.gostR3410_12_512.getId())) {
            try {
                // Any failure here returns null instead of throwing. Examples are parameters that
                // are not a DERSequence, a first element that is not an identifier, or an encoding
                // error.
                DERSequence derSequence = (DERSequence) info.getAlgorithmId().getParameters();
                DERObjectIdentifier keyOid = (DERObjectIdentifier) derSequence.getObjectAt(0);
                return new JCEECPublicKey(info.getEncoded(), keyOid.getId());
            } catch (Exception ex){
                return null;
            }
        }  else
           return new JCEECPublicKey(info.getPublicKeyData().getBytes(), id);
    }

    static PublicKey createPublicKeyFromDERStream(
          byte[]   in)
          throws IOException, InvalidKeySpecException
      {

          // Reads one ASN.1 object from the bytes. Input that is not a sequence fails the cast,
          // and callers turn that into InvalidKeySpecException.
          return createPublicKeyFromPublicKeyInfo(
                  new SubjectPublicKeyInfo((ASN1Sequence)new ASN1InputStream(in).readObject()));

      }

    public static class ECGOST34310
            extends JDKKeyFactory {
        String algorithm;

        public ECGOST34310() {
            this("ECGOST34310");
        }

        public ECGOST34310(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
            return null;
        }

        @Override
        protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
            // Only X509EncodedKeySpec is parsed, and any other spec type gives null without an
            // exception.
            if (keySpec instanceof X509EncodedKeySpec){
                try
                {
                    return createPublicKeyFromDERStream(((X509EncodedKeySpec)keySpec).getEncoded());
                }
                catch (Exception e)
                {
                    // Only the exception's text is carried into the new exception, not the
                    // exception itself as cause.
                    throw new InvalidKeySpecException(e.toString());
                }
            }

            return null;
        }

    }

    /**
     * Behaves like ECGOST34310. Only the default algorithm string stored by the no-argument
     * constructor differs.
     */
    public static class CRYPTOPRO
            extends JDKKeyFactory {
        String algorithm;

        public CRYPTOPRO() {
            this("CRYPTOPRO");
        }

        public CRYPTOPRO(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
            return null;
        }

        @Override
        protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
            if (keySpec instanceof X509EncodedKeySpec){
                try
                {
                    return createPublicKeyFromDERStream(((X509EncodedKeySpec)keySpec).getEncoded());
                }
                catch (Exception e)
                {
                    throw new InvalidKeySpecException(e.toString());
                }
            }

            return null;
        }

    }
}
