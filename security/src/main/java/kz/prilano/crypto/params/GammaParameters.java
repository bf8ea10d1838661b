/*
 * Holds the key material for a signing or verification step, together with a hash algorithm id. It
 * stores either a public key wrapped as JCEECPublicKey, or a private key whose provider handle and
 * key type are read back. Each constructor sets only one of the two keys, so the getters for the
 * other side throw NullPointerException.
 */
package kz.prilano.crypto.params;

import java.security.AccessController;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

import kz.prilano.asn1.ASN1EncodableVector;
import kz.prilano.asn1.DERInteger;
import kz.prilano.asn1.DERSequence;
import kz.prilano.asn1.pkcs.PKCSObjectIdentifiers;
import kz.prilano.crypto.CipherParameters;
import kz.prilano.jce.provider.JCEECPrivateKey;
import kz.prilano.jce.provider.JCEECPublicKey;

public class GammaParameters implements CipherParameters {

    private PrivateKey privKey = null;

    private JCEECPublicKey pubKey = null;

    /**
     * Defaults to 32797, the same default id that GammaGost3411Digest uses.
     */
    private int hashAlgID = 32797;

    public GammaParameters(PublicKey key) {

        // Proverka javl li kliuch JCEECPublicKey
        if (key instanceof JCEECPublicKey) {
            pubKey = (JCEECPublicKey) key;
        } else {
            // Any key that is not a JCEECPublicKey is cast to RSAPublicKey, so other key types
            // throw ClassCastException. The modulus and exponent are DER-encoded as a two-integer
            // SEQUENCE and wrapped with the rsaEncryption object identifier.
            AccessController.doPrivileged( //
                    new PrivilegedAction<Void>() {
                        @Override
                        public Void run() {
                            // sozdaem kliuch iz obicnogo RSA
                            RSAPublicKey myKey = (RSAPublicKey) key;
                            ASN1EncodableVector seq = new ASN1EncodableVector();
                            DERInteger n = new DERInteger(myKey.getModulus());
                            DERInteger e = new DERInteger(myKey.getPublicExponent());
                            seq.add(n);
                            seq.add(e);
                            DERSequence keySeq = new DERSequence(seq);
                            pubKey = new JCEECPublicKey(keySeq.getDEREncoded(),
                                    PKCSObjectIdentifiers.rsaEncryption.getId());
                            return null;
                        }
                    });
        }
    }

    public GammaParameters(PrivateKey key) {
        privKey = key;
    }

    public byte[] getPublicKey() {
        return pubKey.getEncoded();
    }

    public Number getCSPHandle() {
        // The stored private key must be a JCEECPrivateKey, otherwise the cast throws
        // ClassCastException.
        return ((JCEECPrivateKey) privKey).getHandleProv();
    }

    public int getCSPkeyType() {
        return ((JCEECPrivateKey) privKey).getAlgType();
    }

    public void sethashAlgID(int hshAlgID) {
        this.hashAlgID = hshAlgID;
    }

    public int gethashAlgID() {
        return hashAlgID;
    }

    public String getPublicKeyAlg() {
        return pubKey.getAlgorithm();
    }

    public PrivateKey getPrivKey() {
        return privKey;
    }
}
