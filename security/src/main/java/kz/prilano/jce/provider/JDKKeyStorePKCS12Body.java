/*
 * Loads a PKCS#12 container whose bytes arrive in the stream. The bytes go into the inherited blob
 * field and are written to a fixed file in the user's home directory, recorded in the inherited
 * filePath. The file is then loaded by profile name through loadUrlOrProfile, and KeyParams is
 * built from the inherited hProv.
 */
package kz.prilano.jce.provider;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.ParseException;

import kz.prilano.tumarcsp.KeyParams;

public class JDKKeyStorePKCS12Body extends JDKKeyStoreByte 
{
	public JDKKeyStorePKCS12Body() {
		super();
	};

	public void engineLoad(InputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException 
	{
		// A null stream returns without loading anything.
		if (stream == null)
			return;
		
		String passwordLocal = (password == null ? 
						"" : new String(password).trim());
		
		blob = new byte[stream.available()];

		stream.read(blob);

		/**
		 * Формирование файла
		 */        
		String fileNameWithoutExt = "temporary_p12_keystore";
		String fileExt = ".p12";
		
		// The path is fixed, so each load overwrites the same file, for example
		// <home>//temporary_p12_keystore.p12.
		filePath = System.getProperty("user.home") + 
		"//" + fileNameWithoutExt+ fileExt;				
		
		FileOutputStream fos = new FileOutputStream(filePath);
		// The bytes pass through a ByteArrayOutputStream into the file, and both streams are
		// closed in the finally block even when a write fails.
		ByteArrayOutputStream  bous = new ByteArrayOutputStream();

		try {			
			bous.write(blob);
			bous.writeTo(fos);							
		} finally {
			if(fos != null) {	
				try {fos.close(); } catch (IOException e) { e.printStackTrace(); }
			}
			if(bous != null) {
				try {bous.close();} catch (IOException e) { e.printStackTrace(); }
			}
		}
		/**
		 * Непосредственная загрузка
		 */
		String profileLocal = fileNameWithoutExt;
				
		// по профилю
		loadUrlOrProfile(null, profileLocal, 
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
