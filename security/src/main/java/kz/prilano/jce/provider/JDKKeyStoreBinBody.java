/*
 * Loads a keystore from raw key-file bytes. It copies the stream into blob and writes the bytes to
 * temporary_bin_keystore.bin in the user's home directory. It then opens the profile named by that
 * file's base name through loadUrlOrProfile and builds kps. A null stream returns at once and
 * leaves the store unloaded.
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

public class JDKKeyStoreBinBody extends JDKKeyStoreByte{

		@Override
		public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
			if(stream == null)
				return;
			
			String passwordLocal = password == null ? "" : new String(password).trim();

			// The buffer is sized by available() and filled by a single read, so the stream must
			// offer all its bytes at once.
			blob = new byte[stream.available()];
			stream.read(blob);

			String fileNameWithoutExt = "temporary_bin_keystore";
	    	String fileExt = ".bin";
	    	
	    	// The name is fixed, so each load overwrites the same file.
	    	filePath = System.getProperty("user.home") + "//" + fileNameWithoutExt + fileExt;
	    	
	    	FileOutputStream fos = new FileOutputStream(filePath);
			ByteArrayOutputStream bous = new ByteArrayOutputStream();
	
			try {
				bous.write(blob);
				bous.writeTo(fos);
	
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (bous != null) {
					try {
						bous.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			// The profile name is the file's base name, without ".bin".
			String profileLocal = fileNameWithoutExt;
			loadUrlOrProfile(null, profileLocal, passwordLocal, true);
				
			// KeyParams failures are rethrown as IOException carrying the cause's message.
			try {
				kps = new KeyParams(hProv);
			} catch (NoSuchProviderException e) {
				throw new IOException("Error get key param. " + e.getMessage());
			} catch (ParseException e) {
				throw new IOException("Error get key param. " + e.getMessage());
			}
		}
}
