/*
 * Loads a file key container whose path arrives as the stream's bytes. The profile name is built
 * by prefixing "temporary_p12_" to the file's base name. Unlike JDKKeyStorePKCS12, the CSP context
 * stays open through loadUrlOrProfile and KeyParams creation, and is released in the finally block
 * only when it was acquired.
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

public class JDKKeyStorePKCS12NP extends JDKKeyStore 
{
	public JDKKeyStorePKCS12NP() {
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
		// Starts at 0, so the finally block skips the release for a null stream or a failure
		// before acquiring a context.
		Number hProvLocal = 0;
		try {
			if (stream == null)
				return;
			
			// A null password becomes "", and any other password is trimmed.
			String passwordLocal = (password == null ? 
							"" : new String(password).trim());
			byte blob[] = new byte[stream.available()];
	
			int length = stream.read(blob);
	
			// The path bytes are decoded with sun.jnu.encoding, falling back to Cp1251.
			String filePath = new String(blob, 0, length,  
					System.getProperty("sun.jnu.encoding", "Cp1251") );
			
			File f = new File (filePath);
			String filePrefix = "temporary_p12_";
			
			// For "dir/user.p12": ext is ".p12", extType is "p12", the base name is "user" and the
			// profile is "temporary_p12_user". With no dot, dotIndex is -1 and substring throws.
			int dotIndex = f.getName().lastIndexOf('.');
			String ext 	   = f.getName().substring(dotIndex);
		
			String extType = f.getName().substring( dotIndex+1 );
			
			String fileNameWithoutExt = f.getName().replace(ext, "");	
			
			String profileLocal = filePrefix + fileNameWithoutExt;
			
			hProvLocal = 	
					TumarCspFunctions.cpAcquireContext("", 0xF0000000); 	
					
			// The prefixed profile name is separate from the real file name, which the URL also
			// receives.
			String urlLocal = TumarCspFunctions.cpCreateUrl(profileLocal, 
					"file", 
					fileNameWithoutExt, 
					passwordLocal, 
					f.getParent(), 
					extType, 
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
		  // A nonzero handle means cpAcquireContext ran, so the context is released even when the
		  // load fails.
		  if(hProvLocal.longValue() != 0) 
				TumarCspFunctions.cpReleaseContext(hProvLocal, 0);	
		}
	}

}
