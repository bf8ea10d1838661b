/*
 * Creates RSA key pairs on a PKCS#11 token through the JNA wrapper. initialize takes a
 * PKCS11AlgorithmParameterSpec, keeps its fields and opens a session with the PIN. generateKeyPair
 * uses that session to check that the label is free, create both keys on the token with a shared
 * label and id, and read back the public key value. initialize must run first, because
 * generateKeyPair relies on the session field it sets.
 */
package kz.prilano.jce.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.AlgorithmParameterSpec;

import kz.prilano.core.UtilCM;
import kz.prilano.jce.exception.JCEException;
import kz.prilano.pkcs11.jna.CK_ATTRIBUTE;
import kz.prilano.pkcs11.jna.CK_MECHANISM;
import kz.prilano.pkcs11.jna.PKCS11Utils;
import kz.prilano.pkcs11.jna.Pkcs11JnaWrapper;

public class PKCS11KeyPairGenerator extends KeyPairGenerator {

    private char[] pass;
    private String keyLabel;
    private int keySize;
    private boolean isKeyExchange;
    /**
     * Session handle from PKCS11Utils.connect; generateKeyPair uses it, and finalize closes it.
     */
    private long session;

    protected PKCS11KeyPairGenerator(String algorithm) {
        super(algorithm);
    }

    public PKCS11KeyPairGenerator() {
        super("RSA");
    }

    @Override
    public void initialize(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (params instanceof PKCS11AlgorithmParameterSpec) {
            pass = ((PKCS11AlgorithmParameterSpec) params).getPass();
            keyLabel = ((PKCS11AlgorithmParameterSpec) params).getKeyLabel();
            keySize = ((PKCS11AlgorithmParameterSpec) params).getKeySize();
            isKeyExchange = ((PKCS11AlgorithmParameterSpec) params).isKeyExchange();
            session = PKCS11Utils.connect(pass);
        } else {
            // Any other spec type, including null, raises IllegalArgumentException.
            throw new IllegalArgumentException("Wrong params");
        }
    }

    @Override
    public KeyPair generateKeyPair() {
        // Labels must be unique: an existing private key with this label stops generation before
        // anything is created.
        try {
            // CKO_PRIVATE_KEY
            if (PKCS11Utils.isEntryExists(session, keyLabel, 3L)) {
                throw new JCEException("key already exists");
            }

            // The same id and label go into both templates, so the public and private objects can
            // be matched as a pair.
            byte[] keyId = UtilCM.makeIDKey();

            // CKM_RSA_PKCS_KEY_PAIR_GEN
            CK_MECHANISM ckmRSAKeyGenMech = new CK_MECHANISM(0L);

            //Public key params
            CK_ATTRIBUTE[] publicKeyTemplates = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE.ByReference().toArray(9);
            publicKeyTemplates[0].setAttr(0L, 2L); // CKA_CLASS = CKO_PUBLIC_KEY
            publicKeyTemplates[1].setAttr(3L, keyLabel); // CKA_LABEL
            publicKeyTemplates[2].setAttr(258L, keyId); // CKA_ID
            publicKeyTemplates[3].setAttr(1L, true); // CKA_TOKEN
            // isKeyExchange enables encryption on the public key and decryption on the private
            // key, while verifying and signing are set to true in every case.
            publicKeyTemplates[4].setAttr(260L, isKeyExchange); // CKA_ENCRYPT
            publicKeyTemplates[5].setAttr(266L, true); // CKA_VERIFY
            publicKeyTemplates[6].setAttr(2L, false); // CKA_PRIVATE
            publicKeyTemplates[7].setAttr(289L, keySize); // CKA_MODULUS_BITS
            publicKeyTemplates[8].setAttr(290L, PKCS11Utils.publicExponent); // CKA_PUBLIC_EXPONENT

            //Private key params
            CK_ATTRIBUTE[] privateKeyTemplates = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE.ByReference().toArray(7);
            privateKeyTemplates[0].setAttr(0L, 3L); // CKA_CLASS = CKO_PRIVATE_KEY
            privateKeyTemplates[1].setAttr(3L, keyLabel); // CKA_LABEL
            privateKeyTemplates[2].setAttr(258L, keyId); // CKA_ID
            privateKeyTemplates[3].setAttr(261L, isKeyExchange); // CKA_DECRYPT
            privateKeyTemplates[4].setAttr(264L, true); // CKA_SIGN
            privateKeyTemplates[5].setAttr(1L, true); // CKA_TOKEN
            privateKeyTemplates[6].setAttr(2L, true); // CKA_PRIVATE

            long[] hKeys = Pkcs11JnaWrapper.C_GenerateKeyPair(session, ckmRSAKeyGenMech, publicKeyTemplates, privateKeyTemplates);

            // Only the first returned handle is read back. The private key object is built from
            // the label, the PIN and the byte length of that public value, not from a handle.
            byte[] publicKeyValue = PKCS11Utils.getPublicKeyValue(session, hKeys[0]);
            return new KeyPair(new PKCS11PublicKey(publicKeyValue),
                    new PKCS11PrivateKey(keyLabel, pass, publicKeyValue.length));
        } catch (Exception e) {
            // Any exception raised in the block, from the token or the wrapper, is rethrown
            // wrapped in JCEException.
            throw new JCEException(e);
        }
    }

    @Override
    protected void finalize() {
        // Runs when the generator is garbage-collected and closes the session that initialize
        // opened.
        PKCS11Utils.closeSession(session);
    }
}
