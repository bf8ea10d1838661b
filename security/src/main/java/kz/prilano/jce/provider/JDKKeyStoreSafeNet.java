/*
 * Presents the objects stored on a smart-card token through the JCA KeyStore interface. engineLoad
 * must run before the card methods. It reads the reader name from the stream, keeps the password
 * and opens the token that they all share. Most card methods send a command and check the return
 * code. When the card says the command is not supported in its current context, or that no PIN was
 * verified, they select the applet again and/or verify the stored password, then repeat the
 * command. Any other non-success code, a CardException or a certificate parsing failure becomes a
 * JCEHardwareException. Keys come back as JCESafeNetPrivateKey objects built from the token, the
 * alias, an algorithm number and the password, and certificates are parsed with the GAMMA
 * provider.
 */
package kz.prilano.jce.provider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import kz.prilano.core.UtilCM;
import kz.prilano.core.archive.GzipArchiver;
import kz.prilano.crypto.pcsc.ErrorId;
import kz.prilano.crypto.pcsc.GammaErrorId;
import kz.prilano.crypto.pcsc.ResponceCard;
import javax.smartcardio.CardException;
import kz.prilano.crypto.pcsc.safenet.TokenSafeNet;
import kz.prilano.jce.exception.JCEHardwareException;
import kz.prilano.tumarcsp.DataConverter;

public class JDKKeyStoreSafeNet extends KeyStoreSpi {

	/**
	 * Card session created by engineLoad; every card method uses it, so engineLoad has to run
	 * before any of them.
	 */
	private TokenSafeNet token;
	/**
	 * Password given to engineLoad. Retries use it when the card asks for a PIN, and engineGetKey
	 * falls back to it when the caller's password is null or empty.
	 */
	private String pass;
	/**
	 * Reader name decoded from the load stream; it is passed to TokenSafeNet and quoted in every
	 * connection error message.
	 */
	private String readerName;
	
	/**
	 * Verifies the PIN, checks that a key object (type 0) exists under the alias and reads its
	 * algorithm byte from the card. It then wraps token, alias, mapped algorithm and password in a
	 * JCESafeNetPrivateKey. Nothing is cached, so each call sends these commands again.
	 */
	@Override
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		ResponceCard responceCard = null;
    	Key ret = null;
		try {			
			// A null, empty or blank alias is rejected before any card command is sent.
			if (alias == null || alias.trim().equals("")) throw new IllegalArgumentException("Private key not found. Alias is null or empty. Alias: " + alias);
			String localPass;
        	// An explicit non-empty password takes precedence over the stored one, and the chosen
        	// value is also handed to the key object.
        	if (password == null || password.length == 0) localPass = pass; else localPass = new String(password);
        	       			
		    responceCard = token.verifyPin(localPass);
		    // If PIN verification is not supported in the card's current context, the applet is
		    // selected again and the PIN is verified a second time; a second failure throws with
		    // the card's return code in the message.
		    if (responceCard.getRetCode() == GammaErrorId.ERROR_ETOKEN_COMMAND_NOT_SUPPORTED) {
		    	//токен не в том контексте - переключаем контекст
				responceCard = token.selectAplet();
		    	if (responceCard.getRetCode() != ErrorId.NO_ERROR) throw new JCEHardwareException("Engine get key error applet not available");
				responceCard = token.verifyPin(localPass);
		    	if (responceCard.getRetCode() != ErrorId.NO_ERROR) throw new JCEHardwareException("Engine get key error password not correct [" + Integer.toString(responceCard.getRetCode()) + "]");		    	
		    } else if (responceCard.getRetCode() != ErrorId.NO_ERROR) throw new JCEHardwareException("Engine get key error password not correct [" + Integer.toString(responceCard.getRetCode()) + "]");
			
		    // Type 0 is the object kind this class treats as a key entry; a certificate alone
		    // under the alias is not enough.
		    if (!token.isObjectExists(alias, (short) 0)) throw new JCEHardwareException("Engine get key not found");		    
		    responceCard = token.getKeyAlgID(alias);
		    if (responceCard.getRetCode() != ErrorId.NO_ERROR) throw new JCEHardwareException("Engine get key error [" + Integer.toString(responceCard.getRetCode()) + "]");
		    // Only the first byte of the reply is used as the card's algorithm identifier.
		    byte keyAlgID = responceCard.getData()[0];
		    // Maps card identifiers to the numbers the key object takes: 1 stays 1, 4 becomes 2,
		    // 12 and 13 stay as they are, and any other byte throws. For example, a reply starting
		    // with 4 yields alg 2.
		    int alg;
		    if (keyAlgID == 1) alg = 1;
		    else {
		    	if (keyAlgID == 4) alg = 2;
		    	else {
		    		if (keyAlgID == 12) alg = 12;
		    		else {
		    			if (keyAlgID == 13) alg = 13; else throw new JCEHardwareException("Engine get key error algorithm not supported");
		    		}
		    	}
		    }
            ret = new JCESafeNetPrivateKey(token, alias, alg, localPass);		    
		} catch (CardException e) {			
			// Unlike the other connection handlers in this class, this one keeps the CardException
			// as the cause.
			throw new JCEHardwareException("Engine get key error connect reader [" + readerName + "], " + e.getMessage(), e);
		}
		return ret;		
	}

	/**
	 * Builds the chain as the alias certificate followed by every certificate found under the
	 * fixed object name CAcrt. If CAcrt cannot be read, the chain holds only the alias certificate
	 * instead of failing.
	 */
	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		ResponceCard responceCard = null;
		List<Certificate> lst = new LinkedList<Certificate>();
    	try {
    		if (alias == null || alias.trim().equals("")) throw new IllegalArgumentException("Certificate not found. Alias - " + alias);
            responceCard = token.getCertificate(alias);                        	        	
        	// Only a not-authenticated answer leads to a PIN check and one retry. An
        	// unsupported-command answer is not recovered here and ends at the error check below.
        	if (responceCard.getRetCode() == GammaErrorId.ERROR_ETOKEN_NOT_AUTHENTICATED) {
		    	//токен не имеет необходимого контекста безопасности  - требуем PIN-код
				responceCard = token.verifyPin(pass);
		    	if (responceCard.getRetCode() != ErrorId.NO_ERROR) throw new JCEHardwareException("Engine get certificate error password not correct [" + Integer.toString(responceCard.getRetCode()) + "]");				    		    	
                responceCard = token.getCertificate(alias);
        	}	        	

        	if (responceCard.getRetCode() != ErrorId.NO_ERROR) throw new JCEHardwareException("Engine get certificate error [" + Integer.toString(responceCard.getRetCode()) + "]");
            byte [] certBodyBlob = responceCard.getData();
            // A blob that UtilCM does not recognise as a certificate is treated as gzip data and
            // unpacked before parsing.
            if (UtilCM.getCertificateBlob(certBodyBlob) == null) {
                //в карте сертификат записан в архиве
            	GzipArchiver gzipArchiver = new GzipArchiver();
                certBodyBlob = gzipArchiver.ungzip(certBodyBlob);
            }

            // Parsing needs a provider registered as GAMMA; if it is absent, the
            // NoSuchProviderException is turned into a JCEHardwareException below.
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "GAMMA");
            Certificate cert = cf.generateCertificate(new ByteArrayInputStream(certBodyBlob));
            lst.add(cert);

            //скачиваем сертификат УЦ
            responceCard = token.getCertificate("CAcrt");                            	        	
        	// Any non-success code for CAcrt, including not authenticated, skips the CA part
        	// without an error.
        	if (responceCard.getRetCode() == ErrorId.NO_ERROR) { 
	            certBodyBlob = responceCard.getData();
	            byte [] blob = UtilCM.getCertificateBlob(certBodyBlob);
	            if (blob == null) {
	                //в карте сертификат записан в архиве
	            	GzipArchiver gzipArchiver = new GzipArchiver();
	                certBodyBlob = gzipArchiver.ungzip(certBodyBlob);
	            }
	            // The data, unpacked or as stored, may hold several certificates; all of them are
	            // appended after the alias certificate, in their order.
	            List<Certificate> certs = UtilCM.getCertificatesBlob(certBodyBlob);
	            lst.addAll(certs); 
        	}            
    	} catch (CardException e) {
    		throw new JCEHardwareException("Engine get certificate error connect reader [" + readerName + "], " + e.getMessage());
        } catch (CertificateException e) {
        	throw new JCEHardwareException("Engine get certificate error parse certificate " + e.getMessage());
        } catch (NoSuchProviderException e) {
        	throw new JCEHardwareException("Engine get certificate error not found provider " + e.getMessage());
        }

    	// The array is created as X509Certificate[], so storing any element of another Certificate
    	// type throws ArrayStoreException.
    	Certificate[] chain = new X509Certificate[lst.size()];
    	for (int i=0; i<lst.size(); i++) chain[i] = lst.get(i);  
		return chain;		
	}

	/**
	 * Reads and parses the single certificate stored under the alias. Unlike
	 * engineGetCertificateChain, it recovers from both a wrong card context and a missing PIN.
	 */
	@Override
	public Certificate engineGetCertificate(String alias) {
		ResponceCard responceCard = null;
    	Certificate cert = null;		
    	try {
    		if (alias == null || alias.trim().equals("")) throw new IllegalArgumentException("Certificate not found. Alias - " + alias);
            responceCard = token.getCertificate(alias);
        	// Both recovery steps run in order, so a reply can pass through the applet reselect
        	// and still need the PIN branch below. That allows at most three getCertificate calls.
        	if (responceCard.getRetCode() == GammaErrorId.ERROR_ETOKEN_COMMAND_NOT_SUPPORTED) {
		    	//токен не в том контексте - переключаем контекст
				responceCard = token.selectAplet();
				if (responceCard.getRetCode() != ErrorId.NO_ERROR) throw new JCEHardwareException("Engine get certificate error applet not available");
				responceCard = token.verifyPin(pass);
		    	if (responceCard.getRetCode() != ErrorId.NO_ERROR) throw new JCEHardwareException("Engine get certificate error password not correct [" + Integer.toString(responceCard.getRetCode()) + "]");				    		    	
		    	responceCard = token.getCertificate(alias);
		    	
        	}
        	
        	if (responceCard.getRetCode() == GammaErrorId.ERROR_ETOKEN_NOT_AUTHENTICATED) {
		    	//токен не имеет необходимого контекста безопасности  - требуем PIN-код
				responceCard = token.verifyPin(pass);
		    	if (responceCard.getRetCode() != ErrorId.NO_ERROR) throw new JCEHardwareException("Engine get certificate error password not correct [" + Integer.toString(responceCard.getRetCode()) + "]");				    		    	
		    	responceCard = token.getCertificate(alias);
        	}	        	

        	// Whatever code the last attempt returned decides success; a retry's failure is
        	// reported, not the first one's.
        	if (responceCard.getRetCode() != ErrorId.NO_ERROR) throw new JCEHardwareException("Engine get certificate error [" + Integer.toString(responceCard.getRetCode()) + "]");
            byte [] certBodyBlob = responceCard.getData();
            if (UtilCM.getCertificateBlob(certBodyBlob) == null) {
                //в карте сертификат записан в архиве
            	GzipArchiver gzipArchiver = new GzipArchiver();
                certBodyBlob = gzipArchiver.ungzip(certBodyBlob);
            }
            // Same parsing path as the chain method, so the GAMMA provider must be registered here
            // too.
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "GAMMA");
            cert = cf.generateCertificate(new ByteArrayInputStream(certBodyBlob));
        	return cert;        	
    	} catch (CardException e) {
    		throw new JCEHardwareException("Engine get certificate error connect reader [" + readerName + "], " + e.getMessage());
        } catch (CertificateException e) {
        	throw new JCEHardwareException("Engine get certificate error parse certificate " + e.getMessage());
        } catch (NoSuchProviderException e) {
        	throw new JCEHardwareException("Engine get certificate error not found provider " + e.getMessage());
        }
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		return null;
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {		
	}
	
	@Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {		
	}

	/**
	 * Writes an encoded certificate under the alias after bringing the card into the right context
	 * and authenticating. It refuses the write if a certificate object (type 2) already uses the
	 * alias, or if no key exists when one is required.
	 */
	@Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
       ResponceCard responceCard = null;
       try {       	
           // The object count only probes the card's context and login state here; its data is not
           // used.
           responceCard = token.getObjectCount();
           if (responceCard.getRetCode() == GammaErrorId.ERROR_ETOKEN_COMMAND_NOT_SUPPORTED) {
        	   //токен не в том контексте - переключаем контекст
        	   responceCard = token.selectAplet();
		       if (responceCard.getRetCode() != ErrorId.NO_ERROR) throw new JCEHardwareException("Set certificate error applet not available");
		       responceCard = token.verifyPin(pass);
   		       if (responceCard.getRetCode() != ErrorId.NO_ERROR) throw new JCEHardwareException("Set certificate error password not correct [" + Integer.toString(responceCard.getRetCode()) + "]");   		
           } else {
           	//если в токене еще не авторизовался
           	if (responceCard.getRetCode() == GammaErrorId.ERROR_ETOKEN_NOT_AUTHENTICATED) {
		       responceCard = token.verifyPin(pass);
   		       if (responceCard.getRetCode() != ErrorId.NO_ERROR) throw new JCEHardwareException("Set certificate error password not correct [" + Integer.toString(responceCard.getRetCode()) + "]");   		
           	}	
           }
           	
           // A certificate already stored under the alias makes this throw instead of overwriting
           // it.
           if (token.isObjectExists(alias, (short) 2)) throw new JCEHardwareException("Set certificate error object exists");
           // The cast means a Certificate that is not X.509 fails with ClassCastException before
           // anything is written.
           X509Certificate xCert = (X509Certificate) cert;
           // Certificates whose key usage has bit 5 set (keyCertSign in X.509 order) may be stored
           // without a key; any other certificate, also one without key usage, needs a key object
           // (type 0) under the same alias.
           if ((xCert.getKeyUsage() == null || xCert.getKeyUsage()[5] != true) && !token.isObjectExists(alias, (short) 0)) throw new JCEHardwareException("Set certificate error key not found [" + Integer.toString(responceCard.getRetCode()) + "]");
           // The write itself can still answer not authenticated, in which case the PIN is
           // verified and the same encoded bytes are written once more.
           responceCard = token.setCertificate(alias, cert.getEncoded());           
           	if (responceCard.getRetCode() == GammaErrorId.ERROR_ETOKEN_NOT_AUTHENTICATED) {
   		       	responceCard = token.verifyPin(pass);
   		       	if (responceCard.getRetCode() != ErrorId.NO_ERROR) throw new JCEHardwareException("Set certificate error password not correct [" + Integer.toString(responceCard.getRetCode()) + "]");   		
           		responceCard = token.setCertificate(alias, cert.getEncoded());           		
           	}	
           	if (responceCard.getRetCode() != ErrorId.NO_ERROR) throw new JCEHardwareException("Set certificate error [" + Integer.toString(responceCard.getRetCode()) + "]");           	
       } catch (CardException e) {
       		throw new JCEHardwareException("Set certificate error connect reader [" + readerName + "], " + e.getMessage());
       } catch (CertificateEncodingException e) {
    	 	throw new JCEHardwareException("Set certificate error encoding certificate, " + e.getMessage());
       }
}

	/**
	 * Deletes the object the card holds under the alias. It applies the same two recovery steps as
	 * engineGetCertificate, each followed by one retry of deleteObject.
	 */
	@Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
       ResponceCard responceCard = null;
       try {       	
           responceCard = token.deleteObject(alias);           
           if (responceCard.getRetCode() == GammaErrorId.ERROR_ETOKEN_COMMAND_NOT_SUPPORTED) {
	    	   //токен не в том контексте - переключаем контекст
	    	   responceCard = token.selectAplet();
		       if (responceCard.getRetCode() != ErrorId.NO_ERROR) throw new JCEHardwareException("Engine delete entry error applet not available");
		       responceCard = token.verifyPin(pass);
		       if (responceCard.getRetCode() != ErrorId.NO_ERROR) throw new JCEHardwareException("Engine delete entry error password not correct [" + Integer.toString(responceCard.getRetCode()) + "]");		       
           	   responceCard = token.deleteObject(alias);
           } 

           if (responceCard.getRetCode() == GammaErrorId.ERROR_ETOKEN_NOT_AUTHENTICATED) {
	    	   //объект не имеет необходимого контекста безопасности  - требуем PIN-код
		       responceCard = token.verifyPin(pass);
		       if (responceCard.getRetCode() != ErrorId.NO_ERROR) throw new JCEHardwareException("Engine delete entry error password not correct [" + Integer.toString(responceCard.getRetCode()) + "]");		       
           	   responceCard = token.deleteObject(alias);
           }
           	
           // Any other final code, from the first attempt or a retry, ends in an exception, so a
           // refused delete is never silent.
           if (responceCard.getRetCode() != ErrorId.NO_ERROR) throw new JCEHardwareException("Engine delete entry error del object [" + Integer.toString(responceCard.getRetCode()) + "]");
       } catch (CardException e) {
           throw new JCEHardwareException("Engine delete entry error connect reader [" + readerName + "], " + e.getMessage());
       }
	}
	
	/**
	 * Reads the object count, then asks for each object's name by index and returns the names in
	 * index order. Only the applet is reselected on a wrong context; no PIN is verified here.
	 */
	@Override
	public Enumeration<String> engineAliases() {
	   ResponceCard responceCard = null;
	   String aliases[];
	   try {
	       responceCard = token.getObjectCount();
	       	// After a successful reselect the count is requested again, so the size below always
	       	// comes from a reply read in the right context.
	       	if (responceCard.getRetCode() == GammaErrorId.ERROR_ETOKEN_COMMAND_NOT_SUPPORTED) {
		    	//токен не в том контексте - переключаем контекст
				responceCard = token.selectAplet();
	    		if (responceCard.getRetCode() == ErrorId.NO_ERROR) responceCard = token.getObjectCount(); else 
	    			throw new JCEHardwareException("engine aliases error applet not available");
	       }
		    if (responceCard.getRetCode() != ErrorId.NO_ERROR) throw new JCEHardwareException("Engine aliases error get count object [" + Integer.toString(responceCard.getRetCode()) + "]");
		    // The count is decoded by UtilCM.byteToShort from offset 0 with length 1; a count of 3
		    // leads to name requests for indexes 0, 1 and 2.
		    short size = UtilCM.byteToShort(responceCard.getData(), 0, 1);
		    //получаем список имен
		    aliases = new String[size];		    
		    for (int i=0; i<size; i++) {
		   		responceCard = token.getObjectName((short)i);
		   		// A failed name read is retried exactly once before the whole call gives up.
		   		if (responceCard.getRetCode() != ErrorId.NO_ERROR) {
		   			//повторная попытка получить имя объекта
		   			responceCard = token.getObjectName((short)i);
		   			if (responceCard.getRetCode() != ErrorId.NO_ERROR) throw new JCEHardwareException("Engine aliases error get object name [" + Integer.toString(responceCard.getRetCode()) + "]");
		   		}
		   		// Only the first getSizeWithoutNulls bytes of the reply form the name. new String
		   		// without a charset decodes them with the platform default, unlike the Cp1251 used
		   		// for the reader name.
		   		int sizeWithoutNulls = DataConverter.getSizeWithoutNulls(responceCard.getData(), 0);		   				   		
		   		aliases[i] = new String(UtilCM.copyByte(responceCard.getData(), 0, sizeWithoutNulls));
		   	}
	    } catch (CardException e) {
            throw new JCEHardwareException("engine aliases error connect reader [" + readerName + "], " + e.getMessage());
	    }
	       
	    // The enumeration walks this snapshot, so later card changes are not reflected. Calling
	    // nextElement past the end throws ArrayIndexOutOfBoundsException from Array.get.
	    final String[] finalAliases = aliases;
	    return new Enumeration() {
	       int size = Array.getLength(finalAliases);
	       int cursor;
	       public boolean hasMoreElements() {
	           return cursor < size;
	       }
	       public Object nextElement() {
	           return Array.get(finalAliases, cursor++);
	       }
	    };		
	}

	/**
	 * Returns true if the alias names a key object (type 0) or, failing that, a certificate object
	 * (type 2). The object-count call only checks the card's context, and any other error code
	 * from it is ignored.
	 */
	@Override
	public boolean engineContainsAlias(String alias) {
		ResponceCard responceCard = null;		
		boolean isAlias = false;
	    try {
          responceCard = token.getObjectCount();
           	if (responceCard.getRetCode() == GammaErrorId.ERROR_ETOKEN_COMMAND_NOT_SUPPORTED) {
		    	//токен не в том контексте - переключаем контекст
				responceCard = token.selectAplet();
	    		if (responceCard.getRetCode() != ErrorId.NO_ERROR) throw new JCEHardwareException("engine is alias error applet not available");
           	}
           	isAlias = token.isObjectExists(alias, (short) 0);
           	if (!isAlias) {
           		isAlias = token.isObjectExists(alias, (short) 2);
           	}
           	return isAlias;
	    } catch (CardException e) {
	            throw new JCEHardwareException("engine is alias error connect reader [" + readerName + "], " + e.getMessage());
	    }
    }

	/**
	 * Returns the same object count that engineAliases uses to size its name list, refreshed after
	 * an applet reselect when needed.
	 */
	@Override
	public int engineSize() {
		ResponceCard responceCard = null;
		try {
			responceCard = token.getObjectCount();
			if (responceCard.getRetCode() == GammaErrorId.ERROR_ETOKEN_COMMAND_NOT_SUPPORTED) {
				// токен не в том контексте - переключаем контекст
				responceCard = token.selectAplet();
				if (responceCard.getRetCode() == ErrorId.NO_ERROR) {
					responceCard = token.getObjectCount();
				} else {
					throw new JCEHardwareException("Engine size error applet not available");
				}
			}
			if (responceCard.getRetCode() != ErrorId.NO_ERROR) {
				throw new JCEHardwareException(
						"Engine size error get count object [" + Integer.toString(responceCard.getRetCode()) + "]");
			}
			int size = UtilCM.byteToShort(responceCard.getData(), 0, 1);
			return size;
		} catch (CardException e) {
			throw new JCEHardwareException(
					"Engine size error connect reader [" + readerName + "], " + e.getMessage());
		}
	}

	/**
	 * Checks only for a key object (type 0) under the alias; no PIN is verified here.
	 */
	@Override
	public boolean engineIsKeyEntry(String alias) {
	   ResponceCard responceCard = null;
	   boolean isKey = false;
	   try {
          responceCard = token.getObjectCount();
           if (responceCard.getRetCode() == GammaErrorId.ERROR_ETOKEN_COMMAND_NOT_SUPPORTED) {
		    	//токен не в том контексте - переключаем контекст
				responceCard = token.selectAplet();
	    		if (responceCard.getRetCode() != ErrorId.NO_ERROR) throw new JCEHardwareException("engine is key error applet not available");			
           } 
           isKey = token.isObjectExists(alias, (short) 0);
           return isKey;           
	    } catch (CardException e) {
	            throw new JCEHardwareException("engine is key error connect reader [" + readerName + "], " + e.getMessage());
	    }	
	}

	/**
	 * Checks only for a certificate object (type 2). An alias holding both a key and a certificate
	 * makes this and engineIsKeyEntry both return true.
	 */
	@Override
	public boolean engineIsCertificateEntry(String alias) {
	   ResponceCard responceCard = null;
	   boolean isCert = false;
	   try {
          responceCard = token.getObjectCount();
           if (responceCard.getRetCode() == GammaErrorId.ERROR_ETOKEN_COMMAND_NOT_SUPPORTED) {
		    	//токен не в том контексте - переключаем контекст
				responceCard = token.selectAplet();
	    		if (responceCard.getRetCode() != ErrorId.NO_ERROR) throw new JCEHardwareException("engine is certificate error applet not available");			
           } 
           isCert = token.isObjectExists(alias, (short) 2);
           return isCert;          
	    } catch (CardException e) {
	            throw new JCEHardwareException("engine is certificate error connect reader [" + readerName + "], " + e.getMessage());
	    }	
	}
	
	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		return null;
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		new java.lang.Throwable("Method is not implemented");
	}

	/**
	 * The stream carries the reader name rather than keystore data, and the password becomes the
	 * PIN stored for the other methods.
	 */
	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		//в качестве stream пришел массив байт который содержит имя токена 
        byte [] blob = new byte[stream.available()];
        // available() sizes the buffer and a single read fills it, so the whole name must be
        // available at once, as with a ByteArrayInputStream; zero available bytes give an empty
        // name.
        int sz = stream.read(blob);
        readerName = new String(blob, 0, sz, "Cp1251");
        // A null password throws NullPointerException here. An empty one is kept and means no PIN
        // is verified during load.
        pass = new String(password);
		try {
	    	// Each load opens a new token for the named reader and replaces any token from an
	    	// earlier load.
	    	token = new TokenSafeNet(readerName);
    		//выбираем апплет
    		ResponceCard responceCard = token.selectAplet();
    		if (responceCard.getRetCode() != ErrorId.NO_ERROR) throw new JCEHardwareException("Key load error applet not available");
    		if (pass.length() != 0) {
    			//если установлен режим авторизации требуем PIN-код
				responceCard = token.verifyPin(pass);
		        if (responceCard.getRetCode() != ErrorId.NO_ERROR) throw new JCEHardwareException("Key load error password not correct [" + Integer.toString(responceCard.getRetCode()) + "]");		       
    		}	    			    		
		} catch (CardException e) {
			//выдаем исключение
			throw new JCEHardwareException("Key load error connect reader [" + readerName + "], " + e.getMessage());
		}
	}
}
