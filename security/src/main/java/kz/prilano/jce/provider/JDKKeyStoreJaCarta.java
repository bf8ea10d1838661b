/*
 * Exposes certificates and private keys stored on a smart card token, reached through a PC/SC
 * reader, as a Java KeyStore. engineLoad must run first: it opens the token for the reader named
 * in the stream, selects the applet and keeps the reader name and PIN in fields that the other
 * methods reuse. Each other method sends card commands through the token and reads their status
 * words, treating 0x9000 as success. On 0x6D00 most of them select the applet again, and on 0x6414
 * several verify the stored PIN and repeat the command. Card objects are addressed by alias plus a
 * type, 0 for keys and 2 for certificates. CardException and parsing failures are rethrown as
 * JCEHardwareException.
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
import kz.prilano.crypto.pcsc.ResponceCard;
import javax.smartcardio.CardException;
import kz.prilano.crypto.pcsc.jacarta.TokenGammaJaCarta;
import kz.prilano.jce.exception.JCEHardwareException;
import kz.prilano.tumarcsp.DataConverter;

public class JDKKeyStoreJaCarta extends KeyStoreSpi{

	/**
	 * Set only by engineLoad; until then it is null, so any other engine method called first fails
	 * with a NullPointerException on its first card call.
	 */
	private TokenGammaJaCarta token;
	/**
	 * PIN given to engineLoad, reused for every repeat verification and as the default key
	 * password in engineGetKey.
	 */
	private String pass;	
	/**
	 * Reader name read from the engineLoad stream; after loading it only appears in error
	 * messages.
	 */
	private String readerName;
	
	/**
	 * Checks the PIN, confirms that a key object with this alias exists and reads its algorithm
	 * ID, then returns a JCEJaCartaPrivateKey bound to the same token. No card data is copied out;
	 * the returned key keeps the token, alias and PIN. The method returns a key or throws; it
	 * never returns null.
	 */
	@Override
	public Key engineGetKey(String alias, char[] password)
			throws NoSuchAlgorithmException, UnrecoverableKeyException {
		ResponceCard responceCard = null;
		Key ret = null;		
		try{
			if(alias == null || alias.trim().equals("")) 
				throw new IllegalArgumentException("Private key not found. Alias is null or empty. Alias: "+alias);
			
			String localPass;
			// A null or empty password falls back to the PIN stored by engineLoad, so callers can
			// pass null after loading.
			if(password == null || password.length == 0) 
				localPass = pass;
			else localPass = new String(password);
				
			// The PIN is verified before every key lookup, not only when the card asks for it.
			responceCard = token.verifyPin(localPass);
			// On 0x6D00 the applet is selected again and localPass is verified once more.
			if(responceCard.getRetCode() == 0x6D00){
				responceCard = token.selectApplet();
				if(responceCard.getRetCode() != 0x9000) 
					throw new JCEHardwareException("Engine get key error applet not available");
				responceCard = token.verifyPin(localPass);
				if(responceCard.getRetCode() != 0x9000)
					throw new JCEHardwareException("Engine get key error password not correct ["+Integer.toString(responceCard.getRetCode())+"]");
			}
			else if(responceCard.getRetCode() != 0x9000)
				throw new JCEHardwareException("Engine get key error password not correct ["+Integer.toString(responceCard.getRetCode())+"]");
			
			// object type 0 is a key, 2 is a certificate
			if(token.isObjectExists(alias, (short) 0) == false)
				throw new JCEHardwareException("Engine get key not found");
			
			responceCard = token.getKeyAlgID(alias);
			if(responceCard.getRetCode() != 0x9000)
				throw new JCEHardwareException("Engine get key error ["+Integer.toString(responceCard.getRetCode())+"]");
			
			int alg;
			// Only card IDs 1 and 4 are accepted. For example, ID 4 sets alg to 2, which is the
			// value passed to JCEJaCartaPrivateKey; any other byte throws.
			byte keyAlgID = responceCard.getData()[0];
			if(keyAlgID == 1)
				alg = 1;
			else if(keyAlgID == 4)
            	alg = 2;
			else throw new JCEHardwareException("Engine get key error algorithm not supported");
			
			ret = new JCEJaCartaPrivateKey(token, alias, alg, localPass);
		} 
		catch(CardException ex){
			// This handler keeps the CardException as the cause; the handlers in the other methods
			// pass on only its message.
			throw new JCEHardwareException("Engine get key error connect reader ["+readerName+"], "+ex.getMessage(), ex);
		}		
		return ret;		
	}
	
	/**
	 * Builds the chain with the alias's own certificate first, followed by every certificate
	 * parsed from the card object "CAcrt". On 0x6414 the stored PIN is verified and the read is
	 * repeated once. Unlike engineGetCertificate, 0x6D00 is not handled here and leads to an
	 * exception.
	 */
	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		ResponceCard responceCard = null;
		List<Certificate> lst = new LinkedList<Certificate>();
		try{
			if(alias == null || alias.trim().equals(""))
				throw new IllegalArgumentException("Certificate not found. Alias - "+alias);
			
			responceCard = token.getCertificate(alias);
			if(responceCard.getRetCode() == 0x6414){
				responceCard = token.verifyPin(pass);
				if(responceCard.getRetCode() != 0x9000)
					throw new JCEHardwareException("Engine get certificate error password not correct ["+Integer.toString(responceCard.getRetCode())+"]");
				responceCard = token.getCertificate(alias);
			}
			if(responceCard.getRetCode() != 0x9000) 
				throw new JCEHardwareException("Engine get certificate error ["+Integer.toString(responceCard.getRetCode())+"]");
			
			byte[] certBodyBlob = responceCard.getData();
			// Data that UtilCM.getCertificateBlob cannot recognise is treated as gzip and unpacked
			// before parsing.
			if(UtilCM.getCertificateBlob(certBodyBlob) == null)
			{
				GzipArchiver gzipArchiver = new GzipArchiver();
				certBodyBlob = gzipArchiver.ungzip(certBodyBlob);
			}			
			// Parsing needs the security provider named "GAMMA"; if it is not registered, the
			// NoSuchProviderException is rethrown below.
			CertificateFactory cf = CertificateFactory.getInstance("X.509","GAMMA");
			Certificate cert = cf.generateCertificate(new ByteArrayInputStream(certBodyBlob));			
			lst.add(cert);
			
			// The CA object is optional. Any non-0x9000 status is ignored without a PIN retry, and
			// the chain then holds only the alias's certificate.
			responceCard = token.getCertificate("CAcrt");
			if(responceCard.getRetCode() == 0x9000)
			{
				certBodyBlob = responceCard.getData();
				byte[] blob = UtilCM.getCertificateBlob(certBodyBlob);
				if(blob == null)
				{
					GzipArchiver gzipArchiver = new GzipArchiver();
					certBodyBlob = gzipArchiver.ungzip(certBodyBlob);				
				}
				// All certificates UtilCM.getCertificatesBlob returns are appended in the order it
				// returns them.
				List<Certificate> certs = UtilCM.getCertificatesBlob(certBodyBlob);
				lst.addAll(certs);
			}				
		}
		catch(CardException ex){	
			throw new JCEHardwareException("Engine get certificate error connect reader ["+readerName+"], "+ex.getMessage());
		}
		catch(CertificateException ex){			
			throw new JCEHardwareException("Engine get certificate error parse certificate "+ex.getMessage());
		}
		catch(NoSuchProviderException ex){			
			throw new JCEHardwareException("Engine get certificate error not found provider "+ex.getMessage());
		}
	
		// The runtime array type is X509Certificate[], so callers can cast the result; storing a
		// non-X509 certificate into it would throw ArrayStoreException.
		Certificate[] chain = new X509Certificate[lst.size()];
		for(int i=0; i<lst.size(); i++) chain[i] = lst.get(i);
		return chain;
	}

	/**
	 * Reads and parses one certificate, recovering from two card states in sequence. For example:
	 * the read returns 0x6D00, the applet is selected, the PIN is verified and the read is
	 * repeated; if that repeat returns 0x6414, the PIN is verified again and the read is tried a
	 * third time. Only a final 0x9000 leads to parsing.
	 */
	@Override
	public Certificate engineGetCertificate(String alias) {
		ResponceCard responceCard = null;
		Certificate cert = null;
		try{
			if(alias == null || alias.trim().equals("")) 
				throw new IllegalArgumentException("Certificate not found. Alias - "+alias);
				
			responceCard = token.getCertificate(alias);
			if(responceCard.getRetCode() == 0x6D00){
				responceCard = token.selectApplet();
				if(responceCard.getRetCode() != 0x9000) 
					throw new JCEHardwareException("Engine get certificate error applet not available");
				responceCard = token.verifyPin(pass);
				if(responceCard.getRetCode() != 0x9000)
					throw new JCEHardwareException("Engine get certificate error password not correct ["+Integer.toString(responceCard.getRetCode())+"]");
				responceCard = token.getCertificate(alias);
			}
			if(responceCard.getRetCode() == 0x6414){
				responceCard = token.verifyPin(pass);
				if(responceCard.getRetCode() != 0x9000)
					throw new JCEHardwareException("Engine get certificate error password not correct ["+Integer.toString(responceCard.getRetCode())+"]");
				responceCard = token.getCertificate(alias);
			}
			if(responceCard.getRetCode() != 0x9000) 
				throw new JCEHardwareException("Engine get certificate error ["+Integer.toString(responceCard.getRetCode())+"]");
			
			byte[] certBodyBlob = responceCard.getData();
			if(UtilCM.getCertificateBlob(certBodyBlob) == null)
			{
				GzipArchiver gzipArchiver = new GzipArchiver();
				certBodyBlob = gzipArchiver.ungzip(certBodyBlob);
			}	
			CertificateFactory cf = CertificateFactory.getInstance("X.509","GAMMA");
			cert = cf.generateCertificate(new ByteArrayInputStream(certBodyBlob));			
		}
		catch(CardException ex){					
			throw new JCEHardwareException("Engine get certificate error connect reader ["+readerName+"], "+ex.getMessage());
		}
		catch(CertificateException ex){			
			throw new JCEHardwareException("Engine get certificate error parse certificate "+ex.getMessage());
		}
		catch(NoSuchProviderException ex){			
			throw new JCEHardwareException("Engine get certificate error not found provider "+ex.getMessage());
		}	
		return cert;
	}

	/**
	 * Always returns null; the card holds no creation dates that this class reads.
	 */
	@Override
	public Date engineGetCreationDate(String alias) {
		return null;
	}

	/**
	 * Does nothing, so keys cannot be written through this keystore.
	 */
	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password,Certificate[] chain) throws KeyStoreException {
	}

	/**
	 * Does nothing, like the other engineSetKeyEntry.
	 */
	@Override
	public void engineSetKeyEntry(String alias, byte[] key,Certificate[] chain) throws KeyStoreException {	
	}

	/**
	 * Writes a certificate under an alias. getObjectCount is sent first only to learn the card
	 * state: on 0x6D00 the applet is selected and the PIN verified, and on 0x6414 the PIN is
	 * verified. An alias that already holds a certificate is refused. The DER encoding is then
	 * written, with one PIN retry on 0x6414.
	 */
	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		ResponceCard responceCard = null;
		try{
			responceCard = token.getObjectCount();
			if(responceCard.getRetCode() == 0x6D00){
				responceCard = token.selectApplet();
				if(responceCard.getRetCode() != 0x9000) 
					throw new JCEHardwareException("Set certificate error applet not available");
				responceCard = token.verifyPin(pass);
				if(responceCard.getRetCode() != 0x9000)
					throw new JCEHardwareException("Set certificate error password not correct ["+Integer.toString(responceCard.getRetCode())+"]");	
			} 
			else if(responceCard.getRetCode() == 0x6414){
				responceCard = token.verifyPin(pass);
				if(responceCard.getRetCode() != 0x9000)
					throw new JCEHardwareException("Set certificate error password not correct ["+Integer.toString(responceCard.getRetCode())+"]");	
			}
			
			// Duplicate certificate aliases are rejected rather than overwritten.
			if(token.isObjectExists(alias, (short) 2))
				 throw new JCEHardwareException("Set certificate error object exists");
			
			// Key usage bit 5 is keyCertSign. A certificate without it, or without a KeyUsage
			// extension, must have a key object (type 0) under the same alias. The certificate must
			// be an X509Certificate.
			if( ((X509Certificate)cert).getKeyUsage() == null || ((X509Certificate)cert).getKeyUsage()[5] == false ) {
				if(token.isObjectExists(alias, (short) 0) == false)
					throw new JCEHardwareException("Set certificate error key not found ["+Integer.toString(responceCard.getRetCode())+"]");
			}
				
			// A CertificateEncodingException from getEncoded is rethrown as JCEHardwareException
			// below.
			responceCard = token.setCertificate(alias, cert.getEncoded());
			if(responceCard.getRetCode() == 0x6414){
				responceCard = token.verifyPin(pass);
				if(responceCard.getRetCode() != 0x9000)
					throw new JCEHardwareException("Set certificate error password not correct ["+Integer.toString(responceCard.getRetCode())+"]");	
				responceCard = token.setCertificate(alias, cert.getEncoded());
			}			
			if(responceCard.getRetCode() != 0x9000)
				throw new JCEHardwareException("Set certificate error ["+Integer.toString(responceCard.getRetCode())+"]");	
		}
		catch(CardException ex){			
			throw new JCEHardwareException("Set certificate error connect reader ["+readerName+"], "+ex.getMessage());
		}
		catch(CertificateEncodingException ex){			
			throw new JCEHardwareException("Set certificate error encoding certificate, "+ex.getMessage());
		}
		
	}

	/**
	 * Deletes the object with this alias regardless of its type. It uses the same recovery order
	 * as engineGetCertificate: 0x6D00 triggers applet selection, PIN verification and a retry, and
	 * a 0x6414 result, including one from that retry, triggers PIN verification and another retry.
	 */
	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {	
		ResponceCard responceCard = null;
		try{
			responceCard = token.deleteObject(alias);
			if(responceCard.getRetCode() == 0x6D00){
				responceCard = token.selectApplet();
				if(responceCard.getRetCode() != 0x9000) 
					throw new JCEHardwareException("Engine delete entry error applet not available");
				responceCard = token.verifyPin(pass);
				if(responceCard.getRetCode() != 0x9000)
					throw new JCEHardwareException("Engine delete entry error password not correct ["+Integer.toString(responceCard.getRetCode())+"]");
				responceCard = token.deleteObject(alias);
			}
			if(responceCard.getRetCode() == 0x6414){
				responceCard = token.verifyPin(pass);
				if(responceCard.getRetCode() != 0x9000)
					throw new JCEHardwareException("Engine delete entry error password not correct ["+Integer.toString(responceCard.getRetCode())+"]");
				responceCard = token.deleteObject(alias);
			}
			if(responceCard.getRetCode() != 0x9000)
				throw new JCEHardwareException("Engine delete entry error del object ["+Integer.toString(responceCard.getRetCode())+"]");
		
		}
		catch(CardException ex){			
			throw new JCEHardwareException("Engine delete entry error connect reader ["+readerName+"], "+ex.getMessage());
		}
	}

	/**
	 * Reads the object count, then reads each object's name by index from 0 to count minus 1. On
	 * 0x6D00 the applet is selected and the count is read again without verifying the PIN. The
	 * names are collected into an array before the Enumeration is built, so the card is not read
	 * during iteration.
	 */
	@Override
	public Enumeration<String> engineAliases() {
		ResponceCard responceCard = null;
		String[] aliases;
		try{
			responceCard = token.getObjectCount();
			if(responceCard.getRetCode() == 0x6D00){
				responceCard = token.selectApplet();
				if(responceCard.getRetCode() != 0x9000) 
					throw new JCEHardwareException("engine aliases error applet not available");
				responceCard = token.getObjectCount();
			}
			if(responceCard.getRetCode() != 0x9000) 
				throw new JCEHardwareException("Engine aliases error get count object ["+Integer.toString(responceCard.getRetCode())+"]");
			
			// The count comes from UtilCM.byteToShort over the response data at offset 0; zero
			// yields an empty enumeration.
			short size = UtilCM.byteToShort(responceCard.getData(),0,1);	
			aliases = new String[size];
			for(int i=0; i<size; i++){
				responceCard = token.getObjectName((short)i);
				if(responceCard.getRetCode() != 0x9000)
					throw new JCEHardwareException("Engine aliases error get object name ["+Integer.toString(responceCard.getRetCode())+"]");
				// Each name is cut to the length DataConverter.getSizeWithoutNulls reports, then
				// decoded with the platform default charset.
				int sizeWithoutNulls = DataConverter.getSizeWithoutNulls(responceCard.getData(), 0);
				aliases[i] = new String(UtilCM.copyByte(responceCard.getData(), 0, sizeWithoutNulls));
			}
		}
		catch(CardException ex){			
			throw new JCEHardwareException("engine aliases error connect reader ["+readerName+"], "+ex.getMessage());
		}
	
		// A final copy lets the anonymous Enumeration capture the array.
		final String[] finalAliases = aliases;
	
		return new Enumeration<String>() {
			int cursor;
			int size = Array.getLength(finalAliases);				
			public boolean hasMoreElements() {
				return cursor < size;
			}
			// Calling nextElement after the last name makes Array.get throw
			// ArrayIndexOutOfBoundsException.
			public String nextElement() {
				return (String) Array.get(finalAliases, cursor++);
			}
		};
	}

	/**
	 * Probes the card state with getObjectCount and selects the applet again on 0x6D00, without
	 * verifying the PIN. The alias counts as present if a key (type 0) or a certificate (type 2)
	 * exists under it; the certificate check is skipped once a key is found.
	 */
	@Override
	public boolean engineContainsAlias(String alias) {
		ResponceCard responceCard = null;
		boolean isAlias = false;
		try{
			responceCard = token.getObjectCount();
			if(responceCard.getRetCode() == 0x6D00){
				responceCard = token.selectApplet();
				if(responceCard.getRetCode() != 0x9000) 
					throw new JCEHardwareException("engine is alias error applet not available");
			}
			isAlias = token.isObjectExists(alias, (short) 0);
			isAlias = isAlias || token.isObjectExists(alias, (short) 2);
		}
		catch(CardException ex){			
			throw new JCEHardwareException("engine is alias error connect reader ["+readerName+"], "+ex.getMessage());
		}
		return isAlias;
	}

	/**
	 * Returns the object count the card reports, so it covers keys and certificates alike, as
	 * engineAliases does. After 0x6D00 the applet is selected and the count is read once more.
	 */
	@Override
	public int engineSize() {
		ResponceCard responceCard = null;
		try{
			responceCard = token.getObjectCount();
			if(responceCard.getRetCode() == 0x6D00){
				responceCard = token.selectApplet();
				if(responceCard.getRetCode() != 0x9000) 
					throw new JCEHardwareException("Engine size error applet not available");
				responceCard = token.getObjectCount();
			}
			if(responceCard.getRetCode() != 0x9000) 
				throw new JCEHardwareException("Engine size error get count object ["+Integer.toString(responceCard.getRetCode())+"]");
			
			int size = UtilCM.byteToShort(responceCard.getData(),0,1);	
			return size;
		}
		catch(CardException ex){			
			throw new JCEHardwareException("Engine size error connect reader ["+readerName+"], "+ex.getMessage());
		}
	}

	/**
	 * True only when a type 0 object exists under the alias; a certificate alone gives false.
	 */
	@Override
	public boolean engineIsKeyEntry(String alias) {
		ResponceCard responceCard = null;
		boolean isKey = false;
		try{
			responceCard = token.getObjectCount();
			if(responceCard.getRetCode() == 0x6D00){
				responceCard = token.selectApplet();
				if(responceCard.getRetCode() != 0x9000) 
					throw new JCEHardwareException("engine is key error applet not available");
			}
			isKey = token.isObjectExists(alias, (short) 0);
		}
		catch(CardException ex){			
			throw new JCEHardwareException("engine is key error connect reader ["+readerName+"], "+ex.getMessage());
		}
		return isKey;
	}

	/**
	 * True only when a type 2 object exists under the alias, whether or not a key shares it.
	 */
	@Override
	public boolean engineIsCertificateEntry(String alias) {
		ResponceCard responceCard = null;
		boolean isCert = false;
		try{
			responceCard = token.getObjectCount();
			if(responceCard.getRetCode() == 0x6D00){
				responceCard = token.selectApplet();
				if(responceCard.getRetCode() != 0x9000) 
					throw new JCEHardwareException("engine is certificate error applet not available");
			}
			isCert = token.isObjectExists(alias, (short) 2);			
		}
		catch(CardException ex){			
			throw new JCEHardwareException("engine is certificate error connect reader ["+readerName+"], "+ex.getMessage());
		}
		return isCert;
	}

	/**
	 * Always returns null; certificates are not looked up by content.
	 */
	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		return null;
	}

	@Override
	public void engineStore(OutputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		new Throwable("Method is not implemented");
	}

	/**
	 * Must be called before any other method. The stream holds only the reader name, encoded in
	 * Cp1251. The password becomes the stored PIN, and it is verified now only if it is non-empty.
	 */
	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		ResponceCard responceCard = null;
		// The whole name is read with a single read call sized by available(). With an empty
		// stream, blob has length 0, read returns 0 and readerName becomes empty.
		byte[] blob = new byte[stream.available()];
		int sz = stream.read(blob);
		
		readerName = new String(blob,0,sz,"Cp1251");
		// A null password makes this String constructor throw NullPointerException.
		pass = new String(password);
        try{
        	token = new TokenGammaJaCarta(readerName);   		
        	responceCard = token.selectApplet();	
        	if(responceCard.getRetCode() != 0x9000) 
        		throw new JCEHardwareException("Key load error applet not available");	
			 
			// An empty PIN skips verification here; later methods may still send the empty PIN
			// when the card asks for verification.
			if(pass.length() != 0){
				responceCard = token.verifyPin(pass);		
				if(responceCard.getRetCode() != 0x9000)
					throw new JCEHardwareException("Key load error password not correct ["+Integer.toString(responceCard.getRetCode())+"]");
			}		
        }
        catch(CardException ex){
        	throw new JCEHardwareException("Key load error connect reader ["+readerName+"], "+ex.getMessage());
        }       
	}
}
