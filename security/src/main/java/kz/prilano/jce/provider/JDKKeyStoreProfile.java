package kz.prilano.jce.provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.ParseException;

import kz.prilano.tumarcsp.KeyParams;

/**
 * Key store "GKS" on a TumarCSP profile: the stream carries the profile name (Cp1251). With an
 * empty password the profile is opened with the password it stores; otherwise the given password
 * is put into the profile's URL.
 */
public class JDKKeyStoreProfile extends JDKKeyStore 
{
	public JDKKeyStoreProfile() {
		super();
	};
	
	/** 
	 * Функция чтения ключевой информации по профилю
	 * 
	 * @param stream   содержит имя профиля 
	 * @param password пароль (пустой - пароль берётся из профиля)
	 * 
	 */
	public void engineLoad(InputStream stream, char[] password) throws IOException,
			NoSuchAlgorithmException, CertificateException
	{
		if (stream == null)
			return;
		
		String passwordLocal = (password == null ? 
						"" : new String(password).trim());
		
		ByteArrayOutputStream bous = new ByteArrayOutputStream();
		byte[] buf = new byte[256];
		int length;
		while ((length = stream.read(buf)) > 0)
			bous.write(buf, 0, length);
		
		String profileLocal = new String(bous.toByteArray(), "Cp1251").trim();
		
		/**
		 * Непосредственная загрузка
		 */
		loadUrlOrProfile(null, profileLocal, 
				passwordLocal, true);

		/**
		 * Создание объекта хранения
		 */
		try {
			kps = new KeyParams(hProv);
		} catch (NoSuchProviderException e) {
			throw new IOException("Error get key param. " + e.getMessage());
		} catch (ParseException e) {
			throw new IOException("Error get key param. " + e.getMessage());
		}	
	}

}
