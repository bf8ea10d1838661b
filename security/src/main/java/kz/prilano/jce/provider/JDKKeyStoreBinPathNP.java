/*
 * Loads a keystore whose stream holds a key file's path text. The path is split into directory,
 * base name and extension, and cpCreateUrl turns these into an explicit container URL that also
 * carries the password and the two GOST algorithm IDs. That URL goes to loadUrlOrProfile with no
 * profile, and kps is built from the context it opens. The temporary context used to create the
 * URL is always released.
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

public class JDKKeyStoreBinPathNP extends JDKKeyStore{

	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		Number hProvLocal = 0;
		try {
			if (stream == null)
				return;

			String passwordLocal = password == null ? "" : new String(password).trim();
			String filePath;
			
			// the stream carries the key file path, not the key data
			byte[] filePathBytes = new byte[stream.available()];
			int bytesRead = stream.read(filePathBytes);
			// Decodes with sun.jnu.encoding, falling back to Cp1251.
			filePath = new String(filePathBytes, 0, bytesRead, System.getProperty("sun.jnu.encoding", "Cp1251"));
			
			File file = new File(filePath);
			
			String filePrefix = "temporary_bin_";
			
			// The name needs a dot, or substring throws. For example, /home/u/keys/user.p12 gives
			// ext ".p12", extType "p12", baseName "user", parent "/home/u/keys" and profile
			// "temporary_bin_user".
			String ext = file.getName().substring(file.getName().lastIndexOf('.')); 
			String extType = file.getName().substring(file.getName().lastIndexOf('.') + 1); 
			String baseName = file.getName().substring(0, file.getName().length() - ext.length());
			
			String profileLocal = filePrefix + baseName;
			
			hProvLocal = TumarCspFunctions.cpAcquireContext("", -268435456);
			// Unlike the bytes-based loader, the URL points at the real file's directory, base
			// name and extension.
			String urlLocal = TumarCspFunctions.cpCreateUrl(
					profileLocal, 
					"file", 
					baseName, 
					passwordLocal, 
					file.getParent(), 
					extType, 
					ProviderAlgs.EC_256_512_GOST_34_310_2004_A_Xch.alg, 
					ProviderAlgs.EC_256_512_GOST_34_310_2004_A.alg,
					hProvLocal);
			
			// No profile is passed, so the container is opened from urlLocal.
			loadUrlOrProfile(urlLocal, null, passwordLocal, true);

			try {
				kps = new KeyParams(hProv);
			} catch (NoSuchProviderException e) {
				throw new IOException("Error get key param. " + e.getMessage());
			} catch (ParseException e) {
				throw new IOException("Error get key param. " + e.getMessage());
			}
		} finally {
			if (hProvLocal.longValue() != 0L) {
				TumarCspFunctions.cpReleaseContext(hProvLocal, 0);
			}
		}
	}
}
