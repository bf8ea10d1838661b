/*
 * Exposes a smart-card token as a JCA KeyStore, and engineLoad must run first: it reads the reader
 * name from the stream, opens the token, fills the shared alias-to-object-id map from the card's
 * container and checks the PIN. Every later card call turns the alias into an object id through
 * that map. When the card answers 0x6414, the call verifies the stored PIN and repeats the request
 * once. Deleting an entry removes the card object and rewrites the container from the map. Card
 * failures surface as JCEHardwareException.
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
import kz.prilano.crypto.pcsc.kztoken.KzTokenMapKeyFile;
import kz.prilano.crypto.pcsc.kztoken.TokenKzToken;
import kz.prilano.jce.exception.JCEHardwareException;

public class JDKKeyStoreKAZToken extends KeyStoreSpi {
	/**
	 * Created in engineLoad and null until then, so calling any card-backed method before
	 * engineLoad ends in a NullPointerException.
	 */
	private TokenKzToken token;
	
	/**
	 * PIN given to engineLoad. It is reused for the verify-and-retry after a 0x6414 reply, and as
	 * the default password in engineGetKey.
	 */
	private String pass;
	/**
	 * Used to open the token and to label error messages.
	 */
	private String readerName;
	/**
	 * Alias-to-object-id map. engineLoad clears it and refills it from the card container, and
	 * engineDeleteEntry writes it back. engineAliases and engineSize read only this map and never
	 * query the card.
	 */
	KzTokenMapKeyFile mapKeyFile = new KzTokenMapKeyFile();
	
	public JDKKeyStoreKAZToken() 
	{
		
	};

	/**
	 * An empty or null password falls back to the PIN given to engineLoad. A card error throws
	 * JCEHardwareException. The returned key holds this store's token, PIN and alias map.
	 */
	@Override
	public Key engineGetKey(String alias, char[] password)
			throws NoSuchAlgorithmException, UnrecoverableKeyException 
	{
		ResponceCard responceCard = null;
		Key ret = null;
		try {
			if(alias == null || alias.trim().equals(""))
				throw new IllegalArgumentException("Private key not found. Alias is null or empty. Alias: " + alias);
			
			String localPass;
			if(password == null || password.length == 0 )
				localPass = pass;
			else
				localPass = new String(password);
			
			// The PIN is checked before the key's existence, so a wrong PIN fails even for an
			// alias with no key.
			responceCard = token.verifyPin((byte)2, localPass);
			if(responceCard.getRetCode() != 0x9000)
				throw new JCEHardwareException("Engine get key error password not correct ["+Integer.toString(responceCard.getRetCode())+"]");
			
			// Object kind 0 is the same kind engineIsKeyEntry tests, so only aliases with a key
			// object on the card yield a key.
			if(!token.isObjectExists(mapKeyFile.getIdElement(alias), (short)0))
				throw new JCEHardwareException("Engine get key not found");
			
			// The algorithm id is read from the card and passed into the key object.
			int alg = token.getKeyAlgID(mapKeyFile.getIdElement(alias));
			
			ret = new JCEKAZTokenPrivateKey(token, alias, alg, localPass, mapKeyFile);
			
		}
		catch(CardException ce)
		{
			throw new JCEHardwareException("Engine get key error connect reader ["+readerName+"], "+ce.getMessage(), ce);
		}
		return ret;
	}
	
	@Override
	public Certificate[] engineGetCertificateChain(String alias) 
	{
		ResponceCard responceCard = null;
		List<Certificate> certificates = new LinkedList<Certificate>();
		try {
			if(alias == null || alias.trim().equals(""))
				throw new IllegalArgumentException("Certificate not found. Alias - " + alias);

			// The first read is tried without a PIN. Only a 0x6414 reply triggers PIN verification
			// and a single repeat, and any final code other than 0x9000 throws.
			responceCard = token.getCertificate(mapKeyFile.getIdElement(alias));
			if(responceCard.getRetCode() == 0x6414)
			{
				responceCard = token.verifyPin((byte)2, pass);
				if(responceCard.getRetCode() == 0x9000)
					responceCard = token.getCertificate(mapKeyFile.getIdElement(alias));
				else
					throw new JCEHardwareException("Engine get certificate error password not correct ["+Integer.toString(responceCard.getRetCode())+"]");
			}
			if(responceCard.getRetCode() == 0x9000)
			{
				byte[] certBodyBlob = responceCard.getData();
				
				// A null result is taken to mean the data is gzip-packed, so it is unpacked.
				// Otherwise the card data is parsed as stored, and the returned blob itself is not
				// used.
				byte[] blob = UtilCM.getCertificateBlob(certBodyBlob);
				if(blob == null) {
					GzipArchiver gzipArchiver = new GzipArchiver();
					certBodyBlob = gzipArchiver.ungzip(certBodyBlob);
				}
				// The "GAMMA" provider must be registered; if it is not, NoSuchProviderException
				// is rethrown as JCEHardwareException.
				CertificateFactory cf = CertificateFactory.getInstance("X.509", "GAMMA");
				Certificate cert = cf.generateCertificate(new ByteArrayInputStream(certBodyBlob));
				certificates.add(cert);
				// CA certificates sit under the fixed alias "CAcrt" with no PIN retry. On any
				// reply other than 0x9000 the chain holds only the entry's certificate.
				responceCard = token.getCertificate(mapKeyFile.getIdElement("CAcrt")); 
				if(responceCard.getRetCode() == 0x9000)
				{
					
					certBodyBlob = responceCard.getData();
					byte[] certBlob = UtilCM.getCertificateBlob(certBodyBlob);
					if(certBlob == null) {
						GzipArchiver gzipArchiver = new GzipArchiver();
						certBodyBlob = gzipArchiver.ungzip(certBodyBlob);
					}
					// The CA data, unpacked or as stored, may hold several certificates. All of
					// them are appended after the entry's certificate.
					List<Certificate> certs = UtilCM.getCertificatesBlob(certBodyBlob);
					certificates.addAll(certs);
				}
			}
			else 
				throw new JCEHardwareException("Engine get certificate error ["+Integer.toString(responceCard.getRetCode())+"]");
		}
		catch(CardException ce)
		{
			ce.printStackTrace();
			throw new JCEHardwareException("Engine get certificate error connect reader ["+readerName+"], "+ce.getMessage());
		}
		catch(CertificateException ce)
		{
			throw new JCEHardwareException("Engine get certificate error parse certificate "+ ce.getMessage());
		}
		catch(NoSuchProviderException ne)
		{
			throw new JCEHardwareException("Engine get certificate error not found provider "+ ne.getMessage());
		}
		// The entry's certificate comes first, followed by the CA certificates in the order they
		// were parsed.
		Certificate[] chain = new X509Certificate[certificates.size()];
		for(int i = 0; i <certificates.size(); i++)
		{
			chain[i] = certificates.get(i);
		}
		return chain;
	}
	
	@Override
	public Certificate engineGetCertificate(String alias) 
	{
		// Uses the same read, PIN retry and unpacking as engineGetCertificateChain, but returns
		// only the entry's own certificate.
		ResponceCard responceCard = null;
		Certificate cert = null;
		try {
			if(alias == null || alias.trim().equals(""))
				throw new IllegalArgumentException("Certificate not found. Alias - " + alias);
			responceCard = token.getCertificate(mapKeyFile.getIdElement(alias));
			if(responceCard.getRetCode() == 0x6414)
			{
				responceCard = token.verifyPin((byte)2, pass);
				if(responceCard.getRetCode() == 0x9000)
					responceCard = token.getCertificate(mapKeyFile.getIdElement(alias));
				else
					throw new JCEHardwareException("Engine get certificate error password not correct ["+Integer.toString(responceCard.getRetCode())+"]");
			}
			if(responceCard.getRetCode() == 0x9000)
			{
				byte[] certBodyBlob = responceCard.getData();
				
				byte[] blob = UtilCM.getCertificateBlob(certBodyBlob);
				if(blob == null) {
					GzipArchiver gzipArchiver = new GzipArchiver();
					certBodyBlob = gzipArchiver.ungzip(certBodyBlob);
				}
				CertificateFactory cf = CertificateFactory.getInstance("X.509", "GAMMA");
				cert = cf.generateCertificate(new ByteArrayInputStream(certBodyBlob));
			}
			else
				throw new JCEHardwareException("Engine get certificate error ["+Integer.toString(responceCard.getRetCode())+"]");
		}
		catch(CardException ce)
		{
			throw new JCEHardwareException("Engine get certificate error connect reader ["+readerName+"], "+ce.getMessage());
		}
		catch(CertificateException ce)
		{
			throw new JCEHardwareException("Engine get certificate error parse certificate "+ ce.getMessage());
		}
		catch(NoSuchProviderException ne)
		{
			throw new JCEHardwareException("Engine get certificate error not found provider "+ ne.getMessage());
		}
		return cert;
	}

	@Override
	public Date engineGetCreationDate(String alias) 
	{
		// Creation dates are not tracked, so this always returns null.
		return null;
	}

	/**
	 * Does nothing, so keys cannot be written through this store.
	 */
	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password,
			Certificate[] chain) throws KeyStoreException 
	{
		
	}

	/**
	 * Does nothing, like the other engineSetKeyEntry.
	 */
	@Override
	public void engineSetKeyEntry(String alias, byte[] key,
			Certificate[] chain) throws KeyStoreException 
	{
		
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert)
			throws KeyStoreException 
	{
		ResponceCard responceCard = null;
		try 
		{
			// Refuses to overwrite an existing certificate object (kind 2). The X509Certificate
			// casts below throw ClassCastException for any other certificate type.
			if(token.isObjectExists(mapKeyFile.getIdElement(alias), (short)2))
				throw new JCEHardwareException("Set certificate error object exists");
			
			// a non-CA certificate needs its private key on the token
		    if(((X509Certificate) (cert)).getKeyUsage() == null || !((X509Certificate) (cert)).getKeyUsage()[5])	
			if(!token.isObjectExists(mapKeyFile.getIdElement(alias), (short)0))
				throw new JCEHardwareException("Set certificate error key not found");
			
			// The DER encoding is written, and a 0x6414 reply leads to PIN verification and one
			// repeated write.
			responceCard = token.setCertificate(mapKeyFile.getIdElement(alias), cert.getEncoded());
			
			if(responceCard.getRetCode() == 0x6414)
			{
				responceCard = token.verifyPin((byte)2, pass);
				if(responceCard.getRetCode() == 0x9000)
					responceCard = token.setCertificate(mapKeyFile.getIdElement(alias), cert.getEncoded());
				else
					throw new JCEHardwareException("Set certificate error password not correct ["+Integer.toString(responceCard.getRetCode())+"]");
			}
			if(responceCard.getRetCode() != 0x9000)
				throw new JCEHardwareException("Set certificate error ["+Integer.toString(responceCard.getRetCode())+"]");
		}
		catch(CardException ce)
		{
			throw new JCEHardwareException("Set certificate error connect reader ["+readerName+"], "+ce.getMessage());
		}
		catch(CertificateEncodingException ce)
		{
			throw new JCEHardwareException("Set certificate error encoding certificate, "+ce.getMessage());
		}
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException 
	{
		ResponceCard responceCard = null;
		try 
		{
			// An alias missing from the map throws before the card is contacted.
			if(!mapKeyFile.isNameExists(alias))
				throw new IllegalArgumentException("Engine delete entry key not found: "+alias);
			
			responceCard = token.delObject(mapKeyFile.getIdElement(alias));
			
			if(responceCard.getRetCode() == 0x6414)
			{
				responceCard = token.verifyPin((byte)2, pass);
				if(responceCard.getRetCode() == 0x9000)
					responceCard = token.delObject(mapKeyFile.getIdElement(alias));
				else
					throw new JCEHardwareException("Engine delete entry error password not correct ["+Integer.toString(responceCard.getRetCode())+"]");
			}
			if(responceCard.getRetCode() != 0x9000)
				throw new JCEHardwareException("Engine delete entry error del object ["+Integer.toString(responceCard.getRetCode())+"]");
			
			// The map is changed only after the card object is deleted. The whole map is then
			// written back as the container.
			mapKeyFile.delElement(alias);
			responceCard = token.writeContainer(mapKeyFile.getElementsBuffer());
			if(responceCard.getRetCode() != 0x9000)
				throw new JCEHardwareException("Engine delete entry error write container ["+Integer.toString(responceCard.getRetCode())+"]");
		}
		catch(CardException ce)
		{
			throw new JCEHardwareException("Engine delete entry error connect reader ["+readerName+"], "+ce.getMessage());
		}
	}

	@Override
	public Enumeration<String> engineAliases() 
	{
		// Takes a snapshot of the map's names, so later deletions do not affect an enumeration
		// already returned.
		Object names[] = mapKeyFile.getNamesElement();
		String aliases[] = new String[names.length];
		for(int i = 0; i < names.length; i++)
		{
			aliases[i] = (String)names[i];
		}
		
		final String[] finalAliases = aliases;
		// The cursor starts at 0. Calling nextElement past the end throws
		// ArrayIndexOutOfBoundsException from Array.get.
		return new Enumeration() 
		{
	        int size = Array.getLength(finalAliases);
	 
	        int cursor;
	 
	        @Override
	        public boolean hasMoreElements() 
	        {
	            return cursor < size;
	    	}
	 
	        @Override
	        public Object nextElement() 
	        {
	            return Array.get(finalAliases, cursor++);
	    	}
    	};
	}

	@Override
	public boolean engineContainsAlias(String alias) 
	{
		boolean isAlias = false;
		try 
		{
			// True when either a key object (kind 0) or a certificate object (kind 2) exists for
			// the alias's id. This costs up to two card queries.
			isAlias = (token.isObjectExists(mapKeyFile.getIdElement(alias), (short)0) ||
			 		   token.isObjectExists(mapKeyFile.getIdElement(alias), (short)2)); 
		}
		catch(CardException ce)
		{
			throw new JCEHardwareException("engine is alias error connect reader ["+readerName+"], "+ce.getMessage());
		}	
		return isAlias;
	}

	@Override
	public int engineSize() 
	{
		// Counts names in the map loaded from the container, not objects found on the card.
		return mapKeyFile.getNamesElement().length;
	}

	@Override
	public boolean engineIsKeyEntry(String alias) 
	{
		boolean isKey = false;
		try 
		{
			isKey = token.isObjectExists(mapKeyFile.getIdElement(alias), (short)0);
		}
		catch(CardException ce)
		{
			throw new JCEHardwareException("engine is key error connect reader ["+readerName+"], "+ce.getMessage());
		}	
		return isKey;
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) 
	{
		boolean isCert = false;
		try 
		{
			isCert = token.isObjectExists(mapKeyFile.getIdElement(alias), (short)2);
		}
		catch(CardException ce)
		{
			throw new JCEHardwareException("engine is certificate error connect reader ["+readerName+"], "+ce.getMessage());
		}	
		return isCert;
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) 
	{
		// Reverse lookup is not supported, so this always returns null.
		return null;
	}

	@Override
	public void engineStore(OutputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException 
	{
		new Throwable("Method is not implemented");
	}

	@Override
	public void engineLoad(InputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException 
	{
		 ResponceCard responceCard = null;
		 // The stream carries the reader name, not key data: available() bytes are taken in one
		 // read and decoded as Cp1251. The password must be non-null, or new String throws
		 // NullPointerException.
		 byte blob[] = new byte[stream.available()];
		 int length = stream.read(blob);
		 readerName = new String(blob, 0, length, "Cp1251");
		 pass = new String(password);
		 
		 try 
		 {
			token = new TokenKzToken(readerName);
			
			// Cleared so that reloading never mixes aliases from an earlier token.
			mapKeyFile.clear();
						
			// If there is no container (a reply other than 0x9000), the map stays empty. A
			// container that exists but cannot be read throws.
			responceCard = token.isContainer();
			if(responceCard.getRetCode() == 0x9000)
			{
				 responceCard = token.readContainer();
				 if(responceCard.getRetCode() == 0x9000)
				 {
					 mapKeyFile.addElements(responceCard.getData());
				 }
				 else throw new CardException(Integer.toString(responceCard.getRetCode()));
			}
			// An empty PIN skips verification here. Later calls then send the empty PIN whenever
			// the card asks for one.
			if(pass.length() != 0) 
			{
				responceCard = token.verifyPin((byte)2, pass);
				if(responceCard.getRetCode() != 0x9000)
					throw new JCEHardwareException("Key load error password not correct ["+Integer.toString(responceCard.getRetCode())+"]");
			}
		 }
		 
		catch(CardException ce)
		{
	    	throw new JCEHardwareException("Key load error connect reader ["+readerName+"], "+ce.getMessage());
		}
	}

}
