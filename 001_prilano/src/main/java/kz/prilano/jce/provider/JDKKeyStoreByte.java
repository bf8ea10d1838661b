package kz.prilano.jce.provider;

import java.io.File;

/**
 * Base of the key stores whose stream carries the key container body itself (BIN_BODY,
 * BIN_BODY_NP, PKCS12_BODY, PKCS12_BODY_NP). A subclass reads the body into {@link #blob}, writes
 * it to the temporary file {@link #filePath} and opens that file as a key store. The temporary
 * file holds key material, so it is deleted when the key store is finalized.
 */
public abstract class JDKKeyStoreByte extends JDKKeyStore
{
	/**
	 * Тело ключевого контейнера, прочитанное из потока
	 */
	protected byte[] blob = null;
	
	/**
	 * Путь к временному файлу, в который записано тело контейнера
	 */
	protected String filePath = null;
	
	public JDKKeyStoreByte() {
		super();
	};
	
	/**
	 * Deletes the temporary file written by the last load, if any. The file name is fixed per
	 * subclass, so a later load of another store of the same kind writes it again.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			if (filePath != null) {
				File f = new File(filePath);
				if (f.exists() && !f.delete())
					f.deleteOnExit();
				filePath = null;
			}
		} finally {
			super.finalize();
		}
	}
}
