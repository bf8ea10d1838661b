/*
 * Swing applet that exposes cryptographic profile, certificate, file and ID-card operations as
 * public methods that return plain strings, booleans or integers. init registers the
 * GammaTechProvider with java.security.Security through loadProvider, destroy removes it, and most
 * public methods call checkProvider first so they fail fast when registration did not succeed.
 * Most public methods clear lastError, catch any Throwable, store a message in lastError and
 * return null or false, so callers read getLastError after such a result. Multi-value results are
 * joined into text with COLUMN_SEPARATOR between fields and ROW_SEPARATOR between records, and an
 * incoming string "null" is treated as a Java null.
 */
package kz.prilano.tumarcsp;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;

import javax.swing.JApplet;

import kz.prilano.asn1.ASN1InputStream;
import kz.prilano.asn1.DERObjectIdentifier;
import kz.prilano.asn1.DEROctetString;
import kz.prilano.asn1.DERSequence;
import kz.prilano.core.file.FileHelper;
import kz.prilano.core.utils.DateUtils;
import kz.prilano.crypto.pcsc.idcard.IdCard;
import kz.prilano.crypto.pcsc.idcard.IdCardInfo;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.tumarcsp.profile.ProfileCreator;
import kz.prilano.tumarcsp.profile.ProfileInfo;
import kz.prilano.tumarcsp.profile.ProfileList;
import kz.prilano.util.encoders.Base64;
import kz.prilano.x509.X509InstanceGetter;

/**
 * Per-instance state is the date formats and lastError, while the provider object and its state
 * are static, so applets sharing this class share one provider registration.
 */
public class CommonApplet extends JApplet {

	/**
	 * Non-null only while providerState is PROVIDER_LOADED; unloadProvider removes the provider by
	 * name and clears this reference.
	 */
	private static GammaTechProvider gammaTechProvider = null;

	/**
	 * Set when constructing or registering the provider threw; checkProvider then rejects calls
	 * until a later loadProvider succeeds.
	 */
	private static final int PROVIDER_NOT_LOADED = 0;

	private static final int PROVIDER_LOADED = 1;

	/**
	 * Initial value, and the value unloadProvider always leaves; loadProvider treats it like
	 * PROVIDER_NOT_LOADED and tries again.
	 */
	private static final int PROVIDER_UNKNOWN_STATE = 2;

	private static final long serialVersionUID = 5522436105255512983L;

	/**
	 * Состояние провайдера. Может принимать значения: {@link #PROVIDER_LOADED}, {@link #PROVIDER_NOT_LOADED} или {@link #PROVIDER_UNKNOWN_STATE}
	 */
	private static Integer providerState = PROVIDER_UNKNOWN_STATE;

	/**
	 * Знак разделения колонок. <b>(| !!! ) Принимать во внимание что для использования как знак форматирования его экранируют посредством \</b>
	 */
	public static String COLUMN_SEPARATOR = "|col|";

	/**
	 * Знак разделения колонок во вне. <b>(| !!! ) Используют для форматирования как \| при форматировании антислеш дублируют) </b>
	 */
	public static String IN_COLUMN_SEPARATOR = "\\|col\\|";

	/**
	 * Знак разделения строк. <b>(| !!! ) Принимать во внимание что для использования как знак форматирования его экранируют посредством \</b>
	 */
	public static String ROW_SEPARATOR = "|row|";

	/**
	 * Знак разделения строк во вне. <b>(| !!! ) Используют для форматирования как \| при форматировании антислеш дублируют) </b>
	 */
	public static String IN_ROW_SEPARATOR = "\\|row\\|";

	/**
	 * Краткий формат даты
	 */
	protected DateFormat sdfShort = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * Полный формат даты
	 */
	protected DateFormat sdfFull = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");

	/**
	 * Посленяя встреченная ошибка.
	 */
	protected String lastError = "";

	/**
	 * Тип данных null представленный строкой.
	 */
	protected static final String NULL_AS_STRING = "null";


	/**
	 * Logs the package manifest attributes, switches both date formats to UTC, then registers the
	 * provider; each step is guarded, so a failure in logging or time zones does not stop provider
	 * loading.
	 */
	@Override
	public void init() {
		super.init();
		System.out.println("CommonApplet loading...");

		try {
			// If getPackage returns null, the NullPointerException lands in the catch, which
			// prints unknown for all three lines; a missing manifest attribute on its own prints
			// null.
			System.out.println("CommonApplet. Implementation-Title: " + CommonApplet.class.getPackage().getImplementationTitle());
			System.out.println("CommonApplet. Implementation-Version: " + CommonApplet.class.getPackage().getImplementationVersion());
			System.out.println("CommonApplet. Implementation-Vendor: " + CommonApplet.class.getPackage().getImplementationVendor());
		} catch (Throwable t) {
			System.out.println("CommonApplet. Implementation-Title: unknown");
			System.out.println("CommonApplet. Implementation-Version: unknown");
			System.out.println("CommonApplet. Implementation-Vendor: unknown");
		}

		try {
			// A zero-offset SimpleTimeZone makes both formats render UTC, so output does not
			// depend on the client's default zone.
			sdfShort.setTimeZone(new SimpleTimeZone(0, "Z"));
			sdfFull.setTimeZone(new SimpleTimeZone(0, "Z"));
		} catch (Throwable t) {
			System.out.println("Cannot set time zones");
		}
		// A provider failure does not abort init; it only leaves providerState as
		// PROVIDER_NOT_LOADED.
		loadProvider();
		System.out.println("CommonApplet loaded");
	}

	/**
	 * The provider is removed before super.destroy so the static registration does not outlive the
	 * applet.
	 */
	@Override
	public void destroy() {
		System.out.println("CommonApplet unloading...");
		unloadProvider();
		System.out.println("CommonApplet unloaded");
		super.destroy();
	}

	/**
	 * Skips registration while already loaded, so repeated init calls add the provider once; any
	 * Throwable, errors included, marks the provider not loaded.
	 */
	protected static void loadProvider() {
		try {
			if (!providerState.equals(PROVIDER_LOADED)) {
				gammaTechProvider = new GammaTechProvider();
				// Security.addProvider returns -1 and changes nothing when a provider with the
				// same name is already installed; the state is still set to loaded.
				Security.addProvider(gammaTechProvider);
				providerState = PROVIDER_LOADED;
			}
		} catch (Throwable e) {
			e.printStackTrace();
			providerState = PROVIDER_NOT_LOADED;
		}
	}

	/**
	 * Removes the provider by name only when it is recorded as loaded, and on every path leaves
	 * PROVIDER_UNKNOWN_STATE, so a later loadProvider registers a new instance.
	 */
	protected static void unloadProvider() {
		try {
			if (providerState.equals(PROVIDER_LOADED)) {
				Security.removeProvider(GammaTechProvider.PROVIDER_NAME);
				gammaTechProvider = null;
				providerState = PROVIDER_UNKNOWN_STATE;
			}
			providerState = PROVIDER_UNKNOWN_STATE;
		} catch (Throwable e) {
			e.printStackTrace();
			providerState = PROVIDER_UNKNOWN_STATE;
		}

	}

	/**
	 * Shared precondition of most public methods; the message it throws becomes part of lastError
	 * in the callers.
	 */
	protected void checkProvider() throws Exception {
		if (!providerState.equals(PROVIDER_LOADED)) {
			throw new Exception("Провайдер не загружен. Проверьте установлен ли криптопровайдер");
		}
	}

	/**
	 * On false, lastError holds checkProvider's message without any prefix.
	 */
	public boolean isProviderLoaded() {
		try {
			lastError = "";
			checkProvider();
			return true;
		} catch (Throwable e) {
			lastError = e.getMessage();
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads the certificate attached to the user's key and returns its subject DN text, or null
	 * with lastError set on any failure.
	 */
	public String getDn(String profile, int keySpec) {
		// Zero means no handle was acquired; the finally block relies on this to skip destroy and
		// release.
		Number handleProv = 0;
		Number handleKey = 0;
		try {
			lastError = "";
			checkProvider();
			// The literal string "null" is mapped to a Java null; the same idiom is used for
			// string arguments throughout.
			profile = profile != null && profile.equals("null") ? null : profile;
			boolean profileChecking = ProfileParams.isProfile(profile);
			if (profileChecking) {
				profile = ProfileParams.getProfileName(profile, true);
			}
			// The same flag value 64 is passed to getKeySpec below, so the context and the
			// key-spec lookup use identical flags.
			handleProv = TumarCspFunctions.cpAcquireContext(profile, 64);
			if (profileChecking) {
				// For a profile the caller's keySpec selects the key; otherwise the spec stored
				// for that location is used and the keySpec argument is ignored.
				handleKey = TumarCspFunctions.cpGetUserKey(handleProv, keySpec);
			} else {
				ProfileInfo profileInfo = new ProfileInfo();
				int profileKeySpec = profileInfo.getKeySpec(profile, 64);
				handleKey = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);
			}
			// The bytes of key parameter 26 are parsed as an X.509 certificate; a parse failure
			// goes to the catch and yields null.
			byte[] userCertificateBytes = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey, 26, 0);
			X509InstanceGetter instanceGetter = new X509InstanceGetter();
			X509Certificate userCertificate = instanceGetter.getX509CertificateInstance(userCertificateBytes);
			return userCertificate.getSubjectDN().toString();
		} catch (Throwable e) {
			lastError = "Не удалось получить имя сертификата (" + e.getMessage() + ")";
			e.printStackTrace();
			return null;
		} finally {
			// The key is destroyed before its context is released, the reverse of acquisition
			// order.
			if (handleKey.longValue() != 0) {
				TumarCspFunctions.cpDestroyKey(handleProv, handleKey);
			}
			if (handleProv.longValue() != 0) {
				TumarCspFunctions.cpReleaseContext(handleProv, 0);
			}
		}
	}

	/**
	 * Normalises the six string arguments and delegates to ProfileCreator; algExch and algSign
	 * pass through unchanged, and null is returned on failure.
	 */
	public String createProfile(String name, String dev, String user, String password, String param, String cont, int algExch, int algSign) {
		try {
			lastError = "";
			checkProvider();
			name = name != null && name.equals("null") ? null : name;
			dev = dev != null && dev.equals("null") ? null : dev;
			user = user != null && user.equals("null") ? null : user;
			password = password != null && password.equals("null") ? null : password;
			param = param != null && param.equals("null") ? null : param;
			cont = cont != null && cont.equals("null") ? null : cont;
			ProfileCreator profileCreator = new ProfileCreator();
			return profileCreator.createProfile(name, dev, user, password, param, cont, algExch, algSign);
		} catch (Throwable e) {
			lastError = "Не удалось создать профайл (" + e.getMessage() + ")";
			e.printStackTrace();
			return null;
		}
	}

	public boolean isProfileExists(String profile) {
		try {
			lastError = "";
			checkProvider();
			profile = profile != null && profile.equals("null") ? null : profile;
			ProfileInfo profileInfo = new ProfileInfo();
			boolean result = profileInfo.isProfileExists(profile);
			// A missing profile is turned into an exception so that false also comes with an
			// explanatory lastError, like a lookup failure.
			if (!result) {
				throw new Exception("Профайл не существует " + profile);
			}
			return result;
		} catch (Throwable e) {
			lastError = "Не удалось проверить существование профайла (" + e.getMessage() + ")";
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Joins the names from getProfiles(false), e.g. ["a","b"] gives "a|col|b"; an empty list gives
	 * "".
	 */
	public String getProfiles() {
		try {
			lastError = "";
			checkProvider();
			ProfileList profileList = new ProfileList();
			List<String> resultList = profileList.getProfiles(false);
			StringBuilder stringBuilder = new StringBuilder();
			for (String value : resultList) {
				stringBuilder.append(value).append(COLUMN_SEPARATOR);
			}
			if (stringBuilder.length() > 0) {
				// Drops the separator after the last name; the length guard keeps an empty result
				// empty.
				stringBuilder.delete(stringBuilder.length() - COLUMN_SEPARATOR.length(), stringBuilder.length());
			}
			return stringBuilder.toString();
		} catch (Throwable e) {
			lastError = "Не удалось получить список имен профайлов (" + e.getMessage() + ")";
			e.printStackTrace();
			return null;
		}
	}

	public String getTumarCspBuild() {
		try {
			lastError = "";
			checkProvider();
			return GammaTechProvider.getTumarCspBuild();
		} catch (Throwable e) {
			lastError = "Не удалось получить версию сборки криптопровайдера TumarCSP (" + e.getMessage() + ")";
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Holds "" after a successful call and a message after a failed one; each call overwrites it,
	 * so read it right after the failing call.
	 */
	public String getLastError() {
		return lastError;
	}

	/**
	 * data is Base64 text decoded to bytes before writing to path; malformed Base64 or a write
	 * error returns false.
	 */
	public boolean saveData(String data, String path) {
		try {
			lastError = "";
			checkProvider();
			data = data != null && data.equals("null") ? null : data;
			path = path != null && path.equals("null") ? null : path;
			FileHelper fileHelper = new FileHelper();
			fileHelper.saveData(Base64.decode(data), path);

			return true;
		} catch (Throwable e) {
			lastError = "Не удалось сохранить данные в файл \"" + path + "\" (" + e.getMessage() + ")";
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Inverse of saveData: reads the file at path and returns its bytes as Base64 text.
	 */
	public String loadData(String path) {
		try {
			lastError = "";
			checkProvider();
			path = path != null && path.equals("null") ? null : path;
			FileHelper fileHelper = new FileHelper();
			byte[] fileContent = fileHelper.loadData(path);
			byte[] result = Base64.encode(fileContent);
			// Base64 output is ASCII, so building the String with the default charset gives the
			// same text on any platform.
			return new String(result);
		} catch (Throwable e) {
			lastError = "Не удалось прочитать данные из файла \"" + path + "\" (" + e.getMessage() + ")";
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A null, "null" or blank extensions value passes a null list to FileHelper.createDialog, and
	 * a missing description becomes "".
	 */
	public String createDialog(String extensions, String description, int type) {
		try {
			lastError = "";
			checkProvider();
			List list = null;
			description = (description != null && !description.equals("null")) ? description : "";

			if ((extensions != null && !extensions.equals("null")) && (extensions.trim().length() > 0)) {
				// split takes a regular expression, so the escaped IN_COLUMN_SEPARATOR is needed:
				// "pdf|col|xml" gives ["pdf","xml"], while the raw "|col|" would also match empty
				// strings and split between characters.
				String[] est = extensions.split(IN_COLUMN_SEPARATOR);
				list = Arrays.asList(est);
			}
			FileHelper fileHelper = new FileHelper();
			return fileHelper.createDialog(list, description, type);
		} catch (Throwable e) {
			lastError = "Не удалось выбрать файл (" + e.getMessage() + ")";
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Uses the same key lookup as getDn, then returns the policy OIDs of the certificate policies
	 * extension joined with COLUMN_SEPARATOR, or "" when the extension is absent.
	 */
	public String getCertificatePolicies(String profile, int keySpec) {
		ASN1InputStream extensionStream = null;
		Number handleProv = 0;
		Number handleKey = 0;
		try {
			lastError = "";
			checkProvider();
			StringBuilder stringBuilder = new StringBuilder("");
			profile = profile != null && profile.equals("null") ? null : profile;
			boolean profileChecking = ProfileParams.isProfile(profile);
			if (profileChecking) {
				profile = ProfileParams.getProfileName(profile, true);
			}
			handleProv = TumarCspFunctions.cpAcquireContext(profile, 64);
			if (profileChecking) {
				handleKey = TumarCspFunctions.cpGetUserKey(handleProv, keySpec);
			} else {
				ProfileInfo profileInfo = new ProfileInfo();
				int profileKeySpec = profileInfo.getKeySpec(profile, 64);
				handleKey = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);
			}
			byte[] userCertificateBytes = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey, 26, 0);
			X509InstanceGetter instanceGetter = new X509InstanceGetter();
			X509Certificate userCertificate = instanceGetter.getX509CertificateInstance(userCertificateBytes);
			byte[] extensionBytes = userCertificate.getExtensionValue("2.5.29.32");
			if (extensionBytes != null) {
				// getExtensionValue returns the extension wrapped in an OCTET STRING, so two
				// decoding passes are needed: first the outer octet string, then the inner
				// sequence of policy entries.
				extensionStream = new ASN1InputStream(extensionBytes);
				DEROctetString oct = (DEROctetString) extensionStream.readObject();
				extensionStream.close();
				extensionStream = new ASN1InputStream(oct.getOctets());
				DERSequence pol = (DERSequence) extensionStream.readObject();
				extensionStream.close();
				for (Enumeration p = pol.getObjects(); p.hasMoreElements();) {
					DERSequence s = (DERSequence) p.nextElement();
					// Only the first element of each entry, the policy identifier, is kept; two
					// policies give "oid1|col|oid2".
					DERObjectIdentifier oi = (DERObjectIdentifier) s.getObjectAt(0);
					stringBuilder.append(oi.getId()).append(COLUMN_SEPARATOR);
				}
				if (stringBuilder.length() > 0) {
					stringBuilder.delete(stringBuilder.length() - COLUMN_SEPARATOR.length(), stringBuilder.length());
				}
			}
			return stringBuilder.toString();
		} catch (Throwable e) {
			lastError = "Не удалось получить политики сертификата (" + e.getMessage() + ")";
			e.printStackTrace();
			return null;
		} finally {
			// Closes the stream when an exception left it open between reads.
			if (extensionStream != null) {
				try {
					extensionStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (handleKey.longValue() != 0) {
				TumarCspFunctions.cpDestroyKey(handleProv, handleKey);
			}
			if (handleProv.longValue() != 0) {
				TumarCspFunctions.cpReleaseContext(handleProv, 0);
			}
		}
	}

	/**
	 * Two-level chain: the user certificate must be signed directly by the CA.
	 */
	public boolean verifyCertificateChain(final String profile, final int keySpec, final String caCertificate) {
		return verifyCertificateChain(profile, keySpec, null, caCertificate);
	}

	/**
	 * caCertificate and subCaCertificate are Base64 DER text; each signature is checked with
	 * X509Certificate.verify, and any mismatch throws and returns false.
	 */
	public boolean verifyCertificateChain(final String profile, final int keySpec, final String subCaCertificate, final String caCertificate) {
		Number handleProv = 0;
		Number handleKey = 0;
		try {
			lastError = "";
			checkProvider();
			String prfl = profile != null && profile.equals("null") ? null : profile;
			String subCaCert = subCaCertificate != null && subCaCertificate.equals("null") ? null : subCaCertificate;
			String caCert = caCertificate != null && caCertificate.equals("null") ? null : caCertificate;
			boolean profileChecking = ProfileParams.isProfile(prfl);
			if (profileChecking) {
				prfl = ProfileParams.getProfileName(prfl, true);
			}
			handleProv = TumarCspFunctions.cpAcquireContext(prfl, 64);
			if (profileChecking) {
				handleKey = TumarCspFunctions.cpGetUserKey(handleProv, keySpec);
			} else {
				ProfileInfo profileInfo = new ProfileInfo();
				int profileKeySpec = profileInfo.getKeySpec(prfl, 64);
				handleKey = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);
			}
			byte[] userCertificateBytes = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey, 26, 0);
			X509InstanceGetter instanceGetter = new X509InstanceGetter();
			X509Certificate x509userCertificate = instanceGetter.getX509CertificateInstance(userCertificateBytes);
			X509Certificate x509caCert = instanceGetter.getX509CertificateInstance(Base64.decode(caCert));

			if (subCaCert == null) {
				// Without an intermediate, the user certificate is checked against the CA key and
				// the CA must verify with its own key, i.e. be self-signed.
				x509userCertificate.verify(x509caCert.getPublicKey());
				x509caCert.verify(x509caCert.getPublicKey());
			} else {
				X509Certificate x509subCaCert = instanceGetter.getX509CertificateInstance(Base64.decode(subCaCert));
				// With an intermediate, each link is checked in turn: user by sub-CA, sub-CA by
				// CA, CA by itself.
				x509userCertificate.verify(x509subCaCert.getPublicKey());
				x509subCaCert.verify(x509caCert.getPublicKey());
				x509caCert.verify(x509caCert.getPublicKey());
			}
			return true;
		} catch (Throwable e) {
			lastError = "Не удалось проверить цепочку сертификатов (" + e.getMessage() + ")";
			e.printStackTrace();
			return false;
		} finally {
			if (handleKey.longValue() != 0) {
				TumarCspFunctions.cpDestroyKey(handleProv, handleKey);
			}
			if (handleProv.longValue() != 0) {
				TumarCspFunctions.cpReleaseContext(handleProv, 0);
			}
		}
	}

	/**
	 * Loads a DER certificate file and returns its serial number as produced by
	 * CertificateFieldsResolver in FORMAT_HEX; the cast assumes that format yields a String.
	 */
	public String getCertificateSerialNumber(String certificatePath) {
		try {
			lastError = "";
			checkProvider();
			certificatePath = certificatePath != null && certificatePath.equals("null") ? null : certificatePath;
			FileHelper fileHelper = new FileHelper();
			byte[] certificateBytes = fileHelper.loadData(certificatePath);
			X509InstanceGetter instanceGetter = new X509InstanceGetter();
			X509Certificate x509certificate = instanceGetter.getX509CertificateInstance(certificateBytes);
			CertificateFieldsResolver certificateFieldsResolver = new CertificateFieldsResolver();
			return (String) certificateFieldsResolver.getSerialNumber(x509certificate, CertificateFieldsResolver.FORMAT_HEX);
		} catch (Throwable e) {
			lastError = "Не удалось извлечь серийный номер сертификата (" + e.getMessage()
					+ "). Сертификат должен быть в DER-кодировке.";
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns a boxed Integer so that a failure can be reported as null rather than as a key-spec
	 * value.
	 */
	public Integer getKeySpec(String url, int acquireContextFlag) {
		try {
			lastError = "";
			checkProvider();
			url = url != null && url.equals("null") ? null : url;
			ProfileInfo profileInfo = new ProfileInfo();
			return profileInfo.getKeySpec(url, acquireContextFlag);
		} catch (Throwable e) {
			lastError = "Не удалось получить тип ключа (" + e.getMessage() + ")";
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Accepts only a profile; each row has, in order, the Base64 certificate, subject DN, OID,
	 * key-usage bits, extended key usages, notBefore, notAfter and a new URL, with no separator
	 * after the last field of a row.
	 */
	public String getUserCertificates(String profile) {
		Number handleProv = 0;
		try {
			lastError = "";
			checkProvider();
			profile = profile != null && profile.equals("null") ? null : profile;
			boolean profileChecking = ProfileParams.isProfile(profile);
			if (!profileChecking) {
				throw new IllegalArgumentException("Use profile instead of url");
			} else {
				profile = ProfileParams.getProfileName(profile, true);
				handleProv = TumarCspFunctions.cpAcquireContext(profile, 64);
				KeyParams keyParams = new KeyParams(handleProv);
				StringBuilder stringBuilder = new StringBuilder();
				// The certificate, OID and serial-number lists are indexed in parallel by i; null
				// certificate slots are skipped, producing no row.
				for (int i = 0; i < keyParams.getLength(); i++) {
					Object certificate = keyParams.getCertificateList()[i];
					if (certificate != null) {
						X509Certificate x509cert = (X509Certificate) certificate;

						stringBuilder.append(new String(Base64.encode(x509cert.getEncoded()))).append(COLUMN_SEPARATOR);
						stringBuilder.append(x509cert.getSubjectDN().getName()).append(COLUMN_SEPARATOR);

						Object oid = keyParams.getSzOIDList()[i];
						stringBuilder.append((String) oid).append(COLUMN_SEPARATOR);

						// Each key-usage flag becomes one digit in index order, e.g.
						// [true,false,true] gives "101"; an absent extension leaves the field
						// empty.
						boolean[] keyUsageArray = x509cert.getKeyUsage();
						if (keyUsageArray != null) {
							for (boolean keyUsageValue : keyUsageArray) {
								if (keyUsageValue) {
									stringBuilder.append("1");
								} else {
									stringBuilder.append("0");
								}
							}
						}
						stringBuilder.append(COLUMN_SEPARATOR);

						// Extended key usage OIDs are comma-separated; an absent extension leaves
						// the field empty.
						List<String> extendedKeyUsageList = x509cert.getExtendedKeyUsage();
						if (extendedKeyUsageList != null) {
							for (int j = 0; j < extendedKeyUsageList.size(); j++) {
								String extendedKeyUsageValue = extendedKeyUsageList.get(j);
								stringBuilder.append(extendedKeyUsageValue);
								if (j < extendedKeyUsageList.size() - 1) {
									stringBuilder.append(",");
								}
							}
						}
						stringBuilder.append(COLUMN_SEPARATOR);

						String notBefore = DateUtils.getInstance().dateToString(x509cert.getNotBefore(), "dd/MM/yyyy");
						String notAfter = DateUtils.getInstance().dateToString(x509cert.getNotAfter(), "dd/MM/yyyy");
						stringBuilder.append(notBefore).append(COLUMN_SEPARATOR);
						stringBuilder.append(notAfter).append(COLUMN_SEPARATOR);

						Object serialNumber = keyParams.getSerialNumList()[i];
						// The serial number from the same index is passed with the open context to
						// build the row's URL.
						String url = TumarCspFunctions.cpUrlToNewUrl(profile, (String) serialNumber, 1, handleProv);
						stringBuilder.append(url).append(ROW_SEPARATOR);
					}
				}
				if (stringBuilder.length() > 0) {
					// Removes the ROW_SEPARATOR after the last row; with no certificates the
					// result is "".
					stringBuilder.delete(stringBuilder.length() - ROW_SEPARATOR.length(), stringBuilder.length());
				}
				return stringBuilder.toString();
			}
		} catch (Throwable e) {
			lastError = "Не удалось получить сертификаты пользователя (" + e.getMessage() + ")";
			e.printStackTrace();
			return null;
		} finally {
			if (handleProv.longValue() != 0) {
				TumarCspFunctions.cpReleaseContext(handleProv, 0);
			}
		}
	}

	/**
	 * Reads every connected ID card and returns one row per card with IIN, number, last, first and
	 * middle name, and birth date; it does not call checkProvider.
	 */
	public String getIdCardInfo() {
		try {
			lastError = "";
			// doPrivileged runs the card access with this class's permissions, so the security
			// check stops at this frame instead of also requiring them of the callers.
			return AccessController.doPrivileged(new PrivilegedAction<String>() {
				@Override
				public String run() {
					IdCard idCard = null;
					try {
						idCard = new IdCard();
						StringBuilder stringBuilder = new StringBuilder();
						Map cards = idCard.getCards();
						for (Object o : cards.entrySet()) {
							Map.Entry entry = (Map.Entry) o;
							String key = (String) entry.getKey();
							IdCardInfo idCardInfo = new IdCardInfo(idCard, key);
							Map info = idCardInfo.getInfo();
							// A key missing from the info map appends the text "null" through
							// StringBuilder.
							stringBuilder.append(info.get("iin")).append(COLUMN_SEPARATOR);
							stringBuilder.append(info.get("number")).append(COLUMN_SEPARATOR);
							stringBuilder.append(info.get("lastName")).append(COLUMN_SEPARATOR);
							stringBuilder.append(info.get("firstName")).append(COLUMN_SEPARATOR);
							stringBuilder.append(info.get("middleName")).append(COLUMN_SEPARATOR);
							Date birthDate = (Date) info.get("birthDate");
							String birthDateAsString = "";
							// A missing birth date gives an empty field instead of "null".
							if (birthDate != null) {
								birthDateAsString = DateUtils.getInstance().dateToString(birthDate, "dd/MM/yyyy");
							}
							stringBuilder.append(birthDateAsString).append(ROW_SEPARATOR);
						}
						if (stringBuilder.length() > 0) {
							stringBuilder.delete(stringBuilder.length() - ROW_SEPARATOR.length(), stringBuilder.length());
						}
						return stringBuilder.toString();
					} catch (Exception e) {
						// Checked exceptions are wrapped so they can leave run(); the outer catch
						// then sees the cause's toString as the message.
						throw new RuntimeException(e);
					} finally {
						if (idCard != null) {
							// Disconnects on every path, including a failure partway through the
							// card list.
							idCard.disconnect();
						}
					}
				}
			});
		} catch (Throwable e) {
			lastError = "Не удалось получить идентификационные данные из Id Card. Проверьте подключено ли устройство к компьютеру и запущен ли в операционной системе сервис смарт-карт (" + e.getMessage() + ")";
			e.printStackTrace();
			return null;
		}
	}

}
