package kz.prilano.jce.provider;

/**
 * Base of the key stores whose stream carries the key container body itself (BIN_BODY,
 * BIN_BODY_NP, PKCS12_BODY, PKCS12_BODY_NP). A subclass reads the body into {@link #blob}, writes
 * it to the temporary file {@link #filePath} and opens that file as a key store. */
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
	
}
