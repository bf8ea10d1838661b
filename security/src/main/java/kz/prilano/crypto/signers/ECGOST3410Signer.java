/*
 * Signs and verifies data as a DSA whose single field, keyParam, is set by init, so init must run
 * before generateSignature or verifySignature. Signing picks a path by the class of the private
 * key: a CSP handle that hashes and signs the message; three card token types that send the
 * message and retry once after an applet select or PIN check; or a PKCS#11 session through
 * PKCS11Utils. Verification always goes through a local CSP context, whatever the key type. It
 * imports the public key, hashes the message, checks the signature, and releases each handle it
 * created.
 */
package kz.prilano.crypto.signers;

import kz.prilano.asn1.cryptopro.CryptoProObjectIdentifiers;
import kz.prilano.core.GammaGOST3410PublicKey;
import kz.prilano.core.UtilCM;
import kz.prilano.crypto.CipherParameters;
import kz.prilano.crypto.DSA;
import kz.prilano.crypto.params.GammaParameters;
import kz.prilano.crypto.pcsc.ErrorId;
import kz.prilano.crypto.pcsc.GammaErrorId;
import kz.prilano.crypto.pcsc.ResponceCard;
import javax.smartcardio.CardException;
import kz.prilano.crypto.pcsc.jacarta.TokenGammaJaCarta;
import kz.prilano.crypto.pcsc.kztoken.TokenKzToken;
import kz.prilano.crypto.pcsc.safenet.TokenSafeNet;
import kz.prilano.jce.exception.JCEHardwareException;
import kz.prilano.jce.provider.JCEECPrivateKey;
import kz.prilano.jce.provider.JCEHsmPkcs11PrivateKey;
import kz.prilano.jce.provider.JCEJaCartaPrivateKey;
import kz.prilano.jce.provider.JCEKAZTokenPrivateKey;
import kz.prilano.jce.provider.JCESafeNetPrivateKey;
import kz.prilano.jce.provider.ProviderAlgs;
import kz.prilano.pkcs11.jna.PKCS11Utils;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class ECGOST3410Signer implements DSA
{
	/**
	 * Stays null on a new instance until init gets a GammaParameters, so calling either operation
	 * earlier throws NullPointerException.
	 */
	private GammaParameters         keyParam;

	public ECGOST3410Signer()
	{
	}

	@Override
	public void init(boolean forSigning, CipherParameters param) {
		// Any other parameter type is ignored without an error and keeps the earlier value;
		// forSigning is not read, so one parameter object serves both signing and verifying.
		if (param instanceof GammaParameters) {
			keyParam = (GammaParameters) param;
		}
	}
    
    
    @Override
    public byte[] generateSignature(byte[] message)
    {
    	byte[] rsign = null;
    	
	   	// Starting at 0 lets the finally block tell whether cpCreateHash returned a handle before
	   	// something threw.
	   	Number hHash = 0;
	   	
	   	// The software key path hashes inside the CSP: it creates a hash object with the
	   	// configured algorithm, loads the message into it with parameter id 2, and signs it with
	   	// the stored key type.
	   	if (keyParam.getPrivKey() instanceof JCEECPrivateKey) {
			try {
				hHash = TumarCspFunctions.cpCreateHash(keyParam.getCSPHandle(), keyParam.gethashAlgID(), 0, 0);

				TumarCspFunctions.cpSetHashParam(keyParam.getCSPHandle(), hHash, 2, message, 0);

				rsign = TumarCspFunctions.cpSignHashData(keyParam.getCSPHandle(), hHash, keyParam.getCSPkeyType(), "", 0);

			} finally {
				if (hHash.longValue() != 0L) {
					TumarCspFunctions.cpDestroyHash(keyParam.getCSPHandle(), hHash);
				}
			}
	   	} else {
			ResponceCard responceCard = null;
			
			// The token branches send the message bytes to the card as they are, with no hashing
			// in this method.
			byte[] rHash = message;
			
			if (keyParam.getPrivKey() instanceof JCEJaCartaPrivateKey){
				JCEJaCartaPrivateKey privKeyJacarta = (JCEJaCartaPrivateKey)keyParam.getPrivKey();
				TokenGammaJaCarta tokenGammaJaCarta = privKeyJacarta.getToken();
    			
				try {
					responceCard = tokenGammaJaCarta.signature(privKeyJacarta.getName(), rHash);
        			// There is at most one retry. A command-not-supported code leads to applet
        			// selection, PIN verification, then a second signature. A not-authenticated
        			// code skips the select and goes straight to the PIN check. The final return
        			// code is checked below in every case.
        			if (responceCard.getRetCode() == GammaErrorId.ERROR_ETOKEN_COMMAND_NOT_SUPPORTED){
        				responceCard = tokenGammaJaCarta.selectApplet();
        				if (responceCard.getRetCode() == ErrorId.NO_ERROR){
        					responceCard = tokenGammaJaCarta.verifyPin(privKeyJacarta.getPassword());
        					if (responceCard.getRetCode() != ErrorId.NO_ERROR) {
        						throw new JCEHardwareException("Signature error password not correct [" + Integer.toString(responceCard.getRetCode()) + "]");
        					}
        					responceCard = tokenGammaJaCarta.signature(privKeyJacarta.getName(), rHash);
        				} else {
                			throw new JCEHardwareException("Signature error applet not available");
        				}
        			} else if (responceCard.getRetCode() == GammaErrorId.ERROR_NOT_AUTHENTICATED){
        				responceCard = tokenGammaJaCarta.verifyPin(privKeyJacarta.getPassword());
        				if (responceCard.getRetCode() != ErrorId.NO_ERROR) {
            				throw new JCEHardwareException("Signature error password not correct [" + Integer.toString(responceCard.getRetCode()) + "]");
        				}
            			responceCard = tokenGammaJaCarta.signature(privKeyJacarta.getName(), rHash);
        			}
        			if (responceCard.getRetCode() != ErrorId.NO_ERROR) {
        				throw new JCEHardwareException("Signature error [" + Integer.toString(responceCard.getRetCode()) + "]");
        			}
					// Only this token branch passes the card's signature bytes through
					// UtilCM.reverseParts; the next branch returns the card data as is.
					rsign = UtilCM.reverseParts(responceCard.getData(), 0);
				} catch (CardException e) {
					throw new JCEHardwareException("Signature error " + e.getMessage());
				}
			} else if (keyParam.getPrivKey() instanceof JCESafeNetPrivateKey){
				JCESafeNetPrivateKey privKeySafeNet = (JCESafeNetPrivateKey)keyParam.getPrivKey();
				TokenSafeNet tokenSafeNet = privKeySafeNet.getToken();
				
				try {
        			responceCard = tokenSafeNet.signature(privKeySafeNet.getName(), rHash);
        			// Same recovery sequence as the branch above, using this token's selectAplet.
        			if (responceCard.getRetCode() == GammaErrorId.ERROR_ETOKEN_COMMAND_NOT_SUPPORTED){
        				responceCard = tokenSafeNet.selectAplet();
        				if (responceCard.getRetCode() == ErrorId.NO_ERROR){
        					responceCard = tokenSafeNet.verifyPin(privKeySafeNet.getPassword());
        					if (responceCard.getRetCode() != ErrorId.NO_ERROR) {
        						throw new JCEHardwareException("Signature error password not correct [" + Integer.toString(responceCard.getRetCode()) + "]");
        					}
        					responceCard = tokenSafeNet.signature(privKeySafeNet.getName(), rHash);
        				} else {
                			throw new JCEHardwareException("Signature error applet not available");
        				}
        			} else if (responceCard.getRetCode() == GammaErrorId.ERROR_NOT_AUTHENTICATED){
        				responceCard = tokenSafeNet.verifyPin(privKeySafeNet.getPassword());
        				if (responceCard.getRetCode() != ErrorId.NO_ERROR) {
            				throw new JCEHardwareException("Signature error password not correct [" + Integer.toString(responceCard.getRetCode()) + "]");
        				}
            			responceCard = tokenSafeNet.signature(privKeySafeNet.getName(), rHash);
        			}
        			if (responceCard.getRetCode() != ErrorId.NO_ERROR) {
        				throw new JCEHardwareException("Signature error [" + Integer.toString(responceCard.getRetCode()) + "]");
        			}
					rsign = responceCard.getData();
				} catch (CardException e) {
					throw new JCEHardwareException("Signature error " + e.getMessage());
				}
    		} else if (keyParam.getPrivKey() instanceof JCEKAZTokenPrivateKey){
    			JCEKAZTokenPrivateKey privKeyKazToken = (JCEKAZTokenPrivateKey)keyParam.getPrivKey();
    			TokenKzToken tokenKzToken = privKeyKazToken.getToken();

    			try {
    				responceCard = tokenKzToken.signature(privKeyKazToken.getIdKey(), rHash);
    				// This token has no applet select step. When the card returns 0x6414, the PIN
    				// is verified with reference byte 2 and the signature is requested once more.
    				if (responceCard.getRetCode() == 0x6414){
    					responceCard = tokenKzToken.verifyPin((byte) 2, privKeyKazToken.getPassword());
    					if (responceCard.getRetCode() != ErrorId.NO_ERROR) {
    						throw new JCEHardwareException("Signature error password not correct [" + Integer.toString(responceCard.getRetCode()) + "]");
    					}
    					responceCard = tokenKzToken.signature(privKeyKazToken.getIdKey(), rHash);
    				}
    				if (responceCard.getRetCode() != ErrorId.NO_ERROR) {
    					throw new JCEHardwareException("Signature error [" + Integer.toString(responceCard.getRetCode()) + "]");
    				}
    				rsign = responceCard.getData();
    			} catch (CardException e) {
    				throw new JCEHardwareException("Signature error " + e.getMessage());
    			}
			} else if (keyParam.getPrivKey() instanceof JCEHsmPkcs11PrivateKey){
				JCEHsmPkcs11PrivateKey privateKey = (JCEHsmPkcs11PrivateKey)keyParam.getPrivKey();
				try {
					// When the key is marked synchronized, signing holds the key's sync object, so
					// only one thread at a time signs through that lock. Otherwise PKCS11Utils is
					// called directly with the same arguments.
					if (privateKey.isSynchronized()) {
						synchronized (privateKey.getSyncObject()) {
							rsign = PKCS11Utils.sign(privateKey.getSession(), privateKey.getPrivateKey(), message, privateKey.getMechanismId(), privateKey.getPublicKeyLen());
						}
					} else {
						rsign = PKCS11Utils.sign(privateKey.getSession(), privateKey.getPrivateKey(), message, privateKey.getMechanismId(), privateKey.getPublicKeyLen());
					}
				} catch (Exception e) {
					throw new JCEHardwareException("Signature error " + e.getMessage());
				}
			} else {
        		// A private key of any other class cannot be signed with here.
        		throw new JCEHardwareException("Unknown private key ");
    		}
	   	}
        return rsign;
    }

    @Override
    public boolean verifySignature(byte[] message, byte[] sign)
    {
    	boolean valid = false;

    	// All three handles start at 0, so the finally block releases only the ones that were
    	// actually obtained.
    	Number hProvLocal = 0;
    	Number hPubKey = 0;
    	Number hHash = 0;
    	
		try {

			// 0xF0000000 - контекст только для проверки подписи
			hProvLocal = TumarCspFunctions.cpAcquireContext("", -268435456);
    		
			byte[] publicKey;
			// A public key whose algorithm is the 512-bit GOST R 34.10-2012 OID is converted with
			// GammaGOST3410PublicKey before import; any other key is imported as stored.
			if (CryptoProObjectIdentifiers.gostR3410_12_512.getId().equals(keyParam.getPublicKeyAlg())) {
				publicKey = GammaGOST3410PublicKey.convertToGammaPublicKey(keyParam.getPublicKey(), ProviderAlgs.EC_512_1024_GOST_34_10_2012_A.alg);
			} else {
				publicKey = keyParam.getPublicKey();
			}
			
			hPubKey = TumarCspFunctions.cpImportKey(hProvLocal, publicKey, publicKey.length, 0, 0);
				 
			hHash = TumarCspFunctions.cpCreateHash(hProvLocal, keyParam.gethashAlgID(), 0, 0);

			TumarCspFunctions.cpSetHashParam(hProvLocal, hHash, 2, message, 0);

			// The signature counts as valid only when the CSP returns a nonzero result; 0 leaves
			// valid false.
			int res = TumarCspFunctions.cpVerifySignature(hProvLocal, hHash, sign, sign.length, hPubKey, "", 0);
			
			if (res != 0) {
				valid = true;
			}

		} catch (Exception e) {
	        // An exception from context, import, hash or verify makes the method return false
	        // instead of throwing.
	        valid = false;
		} finally {
	    	// The key and the hash are destroyed before the context is released, because both
	    	// handles were created in that context.
	    	if (hPubKey.longValue() != 0L)
	    		TumarCspFunctions.cpDestroyKey(hProvLocal, hPubKey);
	
	        if (hHash.longValue() != 0L)
	        	TumarCspFunctions.cpDestroyHash(hProvLocal, hHash);
	        
	        if (hProvLocal.longValue() != 0L)
	        	TumarCspFunctions.cpReleaseContext(hProvLocal, 0);
		}
        return valid;
    }
}
