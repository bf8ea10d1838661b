/*
 * Loads a PKCS#12 container whose bytes arrive in the stream. The bytes are written to a fixed
 * file in the user's home directory. A CSP URL for that file is then built under a context that
 * stays open through loadUrlOrProfile and KeyParams creation. The outer finally releases that
 * context whenever it was acquired, including on failure.
 */
package kz.prilano.jce.provider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.ParseException;

import kz.prilano.tumarcsp.KeyParams;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class JDKKeyStorePKCS12BodyNP extends JDKKeyStoreByte 
{
	public JDKKeyStorePKCS12BodyNP() {
		super();
	};	
	
	public void engineLoad(InputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException 
	{
		// Starts at 0, so the finally block skips the release when the method returns early or
		// fails before acquiring a context.
		Number hProvLocal = 0;
		try {
			if (stream == null)
				return;		
			
			String passwordLocal = (password == null ? 
							"" : new String(password).trim());
			
			blob = new byte[stream.available()];
	
			// The bytes are kept in the inherited blob field, and the path in the inherited
			// filePath.
			stream.read(blob);
	
			/**
			 * Формирование файла
			 */        
			String fileNameWithoutExt = "temporary_p12_keystore";
			String fileExt = ".p12";
			
			// The file is fixed, so each load overwrites the same
			// <home>//temporary_p12_keystore.p12.
			filePath = System.getProperty("user.home") + 
			"//" + fileNameWithoutExt+ fileExt;
			
			FileOutputStream fos = new FileOutputStream(filePath);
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
			
			// Points at the file just written; only its parent directory is used below.
			File f = new File(System.getProperty("user.home") + 
					"//" + fileNameWithoutExt+ fileExt);
			String profileLocal = fileNameWithoutExt;
			
			hProvLocal = 	
					TumarCspFunctions.cpAcquireContext("", 0xF0000000); 	
					
			// The profile name and the file name are both "temporary_p12_keystore", and the
			// extension is fixed to "p12".
			String urlLocal = TumarCspFunctions.cpCreateUrl(profileLocal, 
					"file", 
					fileNameWithoutExt, 
					passwordLocal, 
					f.getParent(), 
					"p12", 
					ProviderAlgs.EC_256_512_GOST_34_310_2004_A_Xch.alg, 
					ProviderAlgs.EC_256_512_GOST_34_310_2004_A.alg,
					hProvLocal);					
			/**
			 * Непосредственная загрузка
			 */
			loadUrlOrProfile(urlLocal, null, 
					passwordLocal, true);
	
			/**
			 * Создание объекта хранения
			 */
			try {
				// Built from the inherited hProv set by loadUrlOrProfile. Failures are rethrown as
				// IOException carrying only the message.
				kps = new KeyParams(hProv);
			} catch (NoSuchProviderException e) {
				throw new IOException("Error get key param. " + e.getMessage());
			} catch (ParseException e) {
				throw new IOException("Error get key param. " + e.getMessage());
			}		
		} finally {
		   // A nonzero handle means cpAcquireContext ran, so it is released on every path after
		   // that point.
		   if(hProvLocal.longValue() != 0) 
				TumarCspFunctions.cpReleaseContext(hProvLocal, 0);	
		}
		
	}

}
