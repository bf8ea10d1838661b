/*
 * Runs AES operations on a PKCS#11 token through a JNA wrapper, over one session opened in the
 * constructor. The mechanism chosen at construction, CBC with or without padding, is reused by
 * every encrypt and decrypt call, either one-shot or as an init, update and final sequence.
 * genSecretKey creates a stored AES key, wrapKey encrypts a key under an RSA public key, and
 * unwrapKey stores a wrapped key using a private key found by label. close ends the session.
 */
package kz.prilano.crypto.chiper;

import kz.prilano.pkcs11.jna.CK_ATTRIBUTE;
import kz.prilano.pkcs11.jna.CK_MECHANISM;
import kz.prilano.pkcs11.jna.PKCS11Utils;
import kz.prilano.pkcs11.jna.Pkcs11Exception;
import kz.prilano.pkcs11.jna.Pkcs11JnaWrapper;
import kz.prilano.pkcs11.jna.Utils;

import com.sun.jna.NativeLong;

public class PKCS11Cipher {
    private long session;
    private CK_MECHANISM mechanism;
	private boolean withPadding;
    /**
     * Only the two AES CBC ids are accepted, and withPadding is later passed to C_Encrypt in
     * doEncrypt.
     */
    private void processMechanism(long mechanismId){
		if(mechanismId== 4229L){ // CKM_AES_CBC_PAD
			withPadding = true;
		}else if(mechanismId==4226L){ // CKM_AES_CBC
			withPadding = false;
		}else{
			throw new IllegalArgumentException("Unsupported mechanism Id: "+mechanismId);
		}
	}

    public PKCS11Cipher(char[] tokenPassword, long mechanismId){
		// The mechanism is checked before connecting, so an unsupported id throws before any
		// session is opened.
		processMechanism(mechanismId);
        session = PKCS11Utils.connect(tokenPassword);
        // CBC needs a 16-byte IV and this API carries none: a zero IV, the same for every call.
        this.mechanism = new CK_MECHANISM(new NativeLong(mechanismId), Utils.getPointerFromData(new byte[16]), new NativeLong(16));
    }

    /**
     * For multi-part use, call encryptInit with a key handle, then encryptUpdate for each chunk,
     * then encryptFinal for the rest. PKCS#11 allows one active encryption per session, so a new
     * init needs the previous operation to be finished.
     */
    public void encryptInit(long hKey) throws Pkcs11Exception {
        Pkcs11JnaWrapper.C_EncryptInit(session, mechanism, hKey);
    }

    public byte[] encryptUpdate(byte[] part) throws Pkcs11Exception {
        return Pkcs11JnaWrapper.C_EncryptUpdate(session, part);
    }

    public byte[] encryptFinal() throws Pkcs11Exception {
        return Pkcs11JnaWrapper.C_EncryptFinal(session);
    }

    public void decryptInit(long hKey) throws Pkcs11Exception {
        Pkcs11JnaWrapper.C_DecryptInit(session, mechanism, hKey);
    }

    public byte[] decryptUpdate(byte[] part) throws Pkcs11Exception {
        return Pkcs11JnaWrapper.C_DecryptUpdate(session, part);
    }

    public byte[] decryptFinal() throws Pkcs11Exception {
        return Pkcs11JnaWrapper.C_DecryptFinal(session);
    }

    public byte[] doEncrypt(byte[] data, long hKey) throws Pkcs11Exception{
        // Init is repeated on each call, so no earlier encryptInit is needed.
        Pkcs11JnaWrapper.C_EncryptInit(session, mechanism, hKey);
        return Pkcs11JnaWrapper.C_Encrypt(session, data, withPadding);
    }

    public byte[] doDecrypt(byte[] data, long hKey) throws Pkcs11Exception{
        Pkcs11JnaWrapper.C_DecryptInit(session, mechanism, hKey);
        return Pkcs11JnaWrapper.C_Decrypt(session, data);
    }
    
    public long genSecretKey(String keyName, int secretKeySizeBytes) throws Exception {
        // The array length must match the nine attributes set below. secretKeySizeBytes is the AES
        // key length in bytes, such as 16 or 32. The key is kept on the token, and the returned
        // value is its handle.
        CK_ATTRIBUTE attributes[] = (CK_ATTRIBUTE[])new CK_ATTRIBUTE.ByReference().toArray(9);
        attributes[0].setAttr(0L, 4L); // CKA_CLASS = CKO_SECRET_KEY
        attributes[1].setAttr(256L, 31L); // CKA_KEY_TYPE = CKK_AES
        attributes[2].setAttr(1L, true); // CKA_TOKEN
        attributes[3].setAttr(260L, true); // CKA_ENCRYPT
        attributes[4].setAttr(261L, true); // CKA_DECRYPT
        attributes[5].setAttr(3L, keyName); // CKA_LABEL
        attributes[6].setAttr(262L, true); // CKA_WRAP
        attributes[7].setAttr(353L, secretKeySizeBytes); // CKA_VALUE_LEN
        attributes[8].setAttr(354L, true); // CKA_EXTRACTABLE, so wrapKey can wrap it

        CK_MECHANISM aesKeyGenMech = new CK_MECHANISM(4224L); // CKM_AES_KEY_GEN
        return Pkcs11JnaWrapper.C_GenerateKey(session, aesKeyGenMech, attributes);
    }

    public byte[] wrapKey(long hKeyToBeWrapped, byte[] publicKeyValue, int keySizeBytes) throws Pkcs11Exception {
        // An existing public key object with this value is reused. Otherwise a temporary one is
        // created and destroyed after wrapping, and errors from that destroy are ignored.
        long publicKeyId = PKCS11Utils.getPublicKey(session, publicKeyValue);
        long tempPublicKeyId=0;
        if(publicKeyId==0){
            publicKeyId = PKCS11Utils.createPublicKey(session, publicKeyValue);
            tempPublicKeyId=publicKeyId;
        }
        try {
            // mechanism 1 = CKM_RSA_PKCS
            return Pkcs11JnaWrapper.C_WrapKey(session, 1L, publicKeyId, hKeyToBeWrapped, keySizeBytes);
        }finally{
            if(tempPublicKeyId!=0){
                try {
                    Pkcs11JnaWrapper.C_DestroyObject(session, tempPublicKeyId);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Uses the template of genSecretKey without CKA_VALUE_LEN, which the wrapped value gives, so
     * the unwrapped key is stored on the token with the same attributes.
     */
    public long unwrapKey(String privateKeyName, byte[] wrappedKey, String keyName, int secretKeySizeBytes) throws Pkcs11Exception {
        // The unwrapping private key is looked up by label on the same session in which the
        // unwrapped key is created.
        long hUnwrappingKey = PKCS11Utils.getPrivateKeyId(session, privateKeyName);
        CK_ATTRIBUTE attributes[] = (CK_ATTRIBUTE[])new CK_ATTRIBUTE.ByReference().toArray(8);
        attributes[0].setAttr(0L, 4L); // CKA_CLASS = CKO_SECRET_KEY
        attributes[1].setAttr(256L, 31L); // CKA_KEY_TYPE = CKK_AES
        attributes[2].setAttr(1L, true); // CKA_TOKEN
        attributes[3].setAttr(260L, true); // CKA_ENCRYPT
        attributes[4].setAttr(261L, true); // CKA_DECRYPT
        attributes[5].setAttr(3L, keyName); // CKA_LABEL
        attributes[6].setAttr(262L, true); // CKA_WRAP
        attributes[7].setAttr(354L, true); // CKA_EXTRACTABLE

        // mechanism 1 = CKM_RSA_PKCS
        return Pkcs11JnaWrapper.C_UnwrapKey(session, 1L, hUnwrappingKey, wrappedKey, attributes);
    }

	public byte[] getPublicKeyValue(String keyLabel) throws Pkcs11Exception {
		long hPublicKey = PKCS11Utils.getPublicKey(session, keyLabel);
		// A handle of 0 means no public key has this label, and null is returned.
		if(hPublicKey!=0){
			return PKCS11Utils.getPublicKeyValue(session, hPublicKey);
		}
		return null;
	}

	public void close() {
		try {
			PKCS11Utils.closeSession(session);
			// session is cleared only when closing succeeds, and errors are ignored.
			session=0;
		} catch (Exception ignored) {
		}
	}

	/**
	 * Closes whatever session handle remains when the object is collected, which is 0 after a
	 * successful close.
	 */
	@Override
	protected void finalize() {
		PKCS11Utils.closeSession(session);
	}
}
