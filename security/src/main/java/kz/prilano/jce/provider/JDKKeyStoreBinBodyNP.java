/*
 * Loads a keystore from raw key-file bytes and writes them to temporary_bin_keystore.bin in the
 * user's home directory. Rather than opening a profile by name, it builds an explicit container
 * URL with cpCreateUrl from that file's name, directory and extension and the two GOST algorithm
 * IDs. It passes that URL to loadUrlOrProfile with no profile, then builds kps from the opened
 * context. The context used to create the URL is released in finally, even when loading fails.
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

public class JDKKeyStoreBinBodyNP extends JDKKeyStoreByte{
	
	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		Number hProvLocal = 0;
		try {
			if (stream == null)
				return;

			String passwordLocal = password == null ? "" : new String(password).trim();

			// available() sizes the buffer for one read, so the whole key must be readable at
			// once.
			blob = new byte[stream.available()];
			stream.read(blob);

			String fileNameWithoutExt = "temporary_bin_keystore";
			String fileExt = ".bin";
			
			filePath = System.getProperty("user.home") + "//" + fileNameWithoutExt
					+ fileExt;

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

			// Rebuilds the path written above so that getParent supplies the directory for the
			// URL.
			File file = new File(System.getProperty("user.home") + "//" + fileNameWithoutExt + fileExt);

			String profileLocal = fileNameWithoutExt;
			hProvLocal = TumarCspFunctions.cpAcquireContext("", -268435456);
			// URL parts: profile name temporary_bin_keystore, file storage, base name, password,
			// home directory, extension "bin", and the two algorithm IDs.
			String urlLocal = TumarCspFunctions.cpCreateUrl(
					profileLocal, 
					"file", 
					fileNameWithoutExt, 
					passwordLocal,
					file.getParent(), 
					"bin", 
					ProviderAlgs.EC_256_512_GOST_34_310_2004_A_Xch.alg, 
					ProviderAlgs.EC_256_512_GOST_34_310_2004_A.alg,
					hProvLocal);
			// The profile argument is null, so the store is opened from urlLocal.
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
