/*
 * Loads a keystore whose stream holds a key file's path text, not key bytes. Only the file name is
 * used: its base name, with the last extension removed and "temporary_bin_" prepended, becomes the
 * profile name passed to loadUrlOrProfile, and kps is built from the resulting context.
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

public class JDKKeyStoreBinPath extends JDKKeyStore{

	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		if(stream == null)
			return;
		
		String passwordLocal = password == null ? "" : new String(password).trim();
		String filePath;
		
		// the stream carries the key file path, not the key data
		byte[] filePathBytes = new byte[stream.available()];
		int bytesRead = stream.read(filePathBytes);
		// Decodes with the JVM's sun.jnu.encoding, or Cp1251 if that property is absent.
		filePath = new String(filePathBytes, 0, bytesRead, System.getProperty("sun.jnu.encoding", "Cp1251"));

		File file = new File(filePath);
		
		String filePrefix = "temporary_bin_";
		
		// The name must contain a dot, or substring throws. For example, /keys/a.b.bin gives ext
		// ".bin", base "a.b" and profile "temporary_bin_a.b".
		String ext = file.getName().substring(file.getName().lastIndexOf('.')); 
		String baseName = file.getName().substring(0, file.getName().length() - ext.length());
		
		String profileLocal = filePrefix + baseName;
		
		loadUrlOrProfile(null, profileLocal, passwordLocal, true);

		try {
			kps = new KeyParams(hProv);
		} catch (NoSuchProviderException e) {
			throw new IOException("Error get key param. " + e.getMessage());
		} catch (ParseException e) {
			throw new IOException("Error get key param. " + e.getMessage());
		}
	}
}
