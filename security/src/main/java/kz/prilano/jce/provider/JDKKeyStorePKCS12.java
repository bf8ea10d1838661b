/*
 * Loads a file key container whose path arrives as the stream's bytes. The path is decoded and
 * split into base name and extension, and a CSP URL is built under a short-lived context. The URL
 * is then loaded through the inherited loadUrlOrProfile, after which KeyParams is built from the
 * inherited hProv that this load sets.
 */
package kz.prilano.jce.provider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.ParseException;

import kz.prilano.tumarcsp.KeyParams;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class JDKKeyStorePKCS12 extends JDKKeyStore 
{
	public JDKKeyStorePKCS12() {
		super();
	};
	
	/** 
	 * Функция чтения ключевой информации из файла
	 * 
	 * @param stream   содержит путь к файлу ключевого контейнера 
	 * @param password пароль
	 * 
	 */
	public void engineLoad(InputStream stream, char[] password) throws IOException,
			NoSuchAlgorithmException, CertificateException
	{
		// A null stream returns without loading anything.
		if (stream == null)
			return;
		
		// A null password becomes "", and any other password is trimmed.
		String passwordLocal = (password == null ? 
						"" : new String(password).trim());
		byte blob[] = new byte[stream.available()];

		int length = stream.read(blob);

		// The path bytes are decoded with the platform's sun.jnu.encoding, falling back to Cp1251.
		String filePath = new String(blob, 0, length,  
				System.getProperty("sun.jnu.encoding", "Cp1251") );
		
		File f = new File (filePath);
		
		// Имя файла без расширения
		String ext = f.getName().substring( f.getName().lastIndexOf('.') );
		
		// For "keys.p12", ext is ".p12" and extType is "p12". A name with no dot makes lastIndexOf
		// return -1, so the substring above throws StringIndexOutOfBoundsException.
		String extType = f.getName().substring( f.getName().lastIndexOf('.')+1 );
		
		// replace drops every occurrence of ext, so "a.p12.p12" gives "a".
		String fileNameWithoutExt = f.getName().replace(ext, "");	
			
		Number hProvLocal = 	
				TumarCspFunctions.cpAcquireContext("", 0xF0000000); 	

		/**
		 * Непосредственная загрузка
		 */
		String urlLocal;
		try {
			// The base name serves as both the profile name and the file name.
			urlLocal = TumarCspFunctions.cpCreateUrl(fileNameWithoutExt, 
					"file", 
					fileNameWithoutExt, passwordLocal, f.getParent(), extType, 
					ProviderAlgs.EC_256_512_GOST_34_310_2004_A_Xch.alg, 
					ProviderAlgs.EC_256_512_GOST_34_310_2004_A.alg,
					hProvLocal);					
		} finally {
			// The context only builds the URL; the key store opens its own in loadUrlOrProfile.
			TumarCspFunctions.cpReleaseContext(hProvLocal, 0);
		}
		loadUrlOrProfile(urlLocal, null, 
				passwordLocal, true);

		/**
		 * Создание объекта хранения
		 */
		try {
			// A provider or parse failure is rethrown as IOException carrying only the message.
			kps = new KeyParams(hProv);
		} catch (NoSuchProviderException e) {
			throw new IOException("Error get key param. " + e.getMessage());
		} catch (ParseException e) {
			throw new IOException("Error get key param. " + e.getMessage());
		}	
		
	}

}
