/*
 * Base KeyStoreSpi for keystores backed by a CSP container. A subclass's engineLoad calls
 * loadUrlOrProfile to open hProv and then builds kps from that context. Every lookup maps the
 * alias through kps.getIndexSN to one index into parallel lists of keys, certificates, CA
 * certificates and creation times, and engineAliases returns kps.getSerialNum. Most lookups catch
 * exceptions, print the trace and return null. The one write that reaches the container is
 * engineSetCertificateEntry, which stores a certificate on the container's user key.
 */
package kz.prilano.jce.provider;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import kz.prilano.jce.exception.CSPException;
import kz.prilano.tumarcsp.CSPUtil;
import kz.prilano.tumarcsp.ErrorResolver;
import kz.prilano.tumarcsp.KeyParams;
import kz.prilano.tumarcsp.ProfileParams;
import kz.prilano.tumarcsp.TumarCspFunctions;

public abstract class JDKKeyStore extends KeyStoreSpi{
	protected String profile = null;
	protected String url = null;
	protected String pass = null;
	/**
	 * Context handle opened by loadUrlOrProfile. A value of 0 means no context.
	 */
	protected Number hProv = 0;
	/**
	 * Stays null until a subclass load succeeds.
	 */
	protected KeyParams kps = null;
	protected CSPUtil util = new CSPUtil();
	
	@Override
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		if(alias == null || alias.trim().equals(""))
		{
			throw new IllegalArgumentException("Private key not found. Alias is null or empty. Alias: " + alias);
		}
		try {
			// The same index picks the entry from the private-key list. An unknown alias, a null
			// kps or any other failure returns null rather than throwing
			// UnrecoverableKeyException.
			return (Key) kps.getPrivateKeyList()[kps.getIndexSN(alias).intValue()];
		}
		catch(Exception ex) { 
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		if(alias == null || alias.trim().equals("")) {
			throw new IllegalArgumentException("Certificate not found. Alias - " + alias);
		}
		try {
			// The chain always has exactly two entries: the entry's certificate, then the CA
			// certificate stored at the same index.
			Certificate[] chain = new Certificate[2];
			 chain[0] = (Certificate) kps.getCertificateList()[kps.getIndexSN(alias).intValue()];
			 X509Certificate caCert = (X509Certificate) kps.getCaCertificateList()[kps.getIndexSN(alias).intValue()];
			 chain[1] = caCert;
			return chain;
		}
		catch(Exception ex) { 
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		// There is no alias check here, and kps is read outside the try, so calling this before
		// load throws instead of returning null.
		Object[] cert = kps.getCertificateList();
		try {
			return (Certificate) cert[kps.getIndexSN(alias).intValue()];
		}
		catch(Exception ex) { 
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		Object[] time = kps.getCreateTimeList();
		try {
			return (Date) time[kps.getIndexSN(alias).intValue()];
		}
		catch(Exception ex) { 
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
	}
	
	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
	}

	/**
	 * The alias is ignored. The certificate's DER encoding is written to the container's user key
	 * as key parameter 26.
	 */
	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		Number hKey = 0;
		
		try {
	    	// Spec 2 is tried first. A CSPException with any other error code is swallowed and
	    	// leaves hKey at 0.
	    	int keySpec = 2;
	    	
	    	try {
	    		hKey = TumarCspFunctions.cpGetUserKey(hProv, keySpec);
	    	} catch(CSPException ex) {
	    		// no key of the first kind in the container: try the other key spec
	    		if(ex.errorRes.getError() == -2146893811) {
	    			keySpec = 1;
	    			hKey = TumarCspFunctions.cpGetUserKey(hProv, keySpec);
	    		}
	    	}
	    	
            try {
            	TumarCspFunctions.cpSetKeyParam(hProv, hKey, 26, cert.getEncoded(), 0);
            } catch (CertificateEncodingException e) {
                throw new KeyStoreException("Certificate to container not imported", e);
            }
		} finally {
	    	// Only the key handle is destroyed. hProv stays open for the keystore's later calls.
	    	if(hKey.longValue() != 0L)
	    		TumarCspFunctions.cpDestroyKey(hProv, hKey);
		}
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {}

	@Override
	public Enumeration<String> engineAliases() {
		return kps.getSerialNum();
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return false;
	}

	@Override
	public int engineSize() {
		return kps.getLength();
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		return false;
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return false;
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		return null;
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		new Throwable("Method is not implemented");
	}
	
	/**
	 * Normalizes url, profile and pass, with null becoming "". useProfFromConfig must be non-null
	 * because it is unboxed. With a configured profile and no password, it checks the device and
	 * opens the profile directly. Otherwise it builds a URL from the profile when url is empty, or
	 * from url when the profile is empty; when both are given, url becomes "". Any failure on the
	 * URL path throws RuntimeException. The method otherwise returns true.
	 */
	protected boolean loadUrlOrProfile(String url, String profile, String pass, Boolean useProfFromConfig) {
		
		this.url = url == null ? "" : url.trim();
		
		profile = ProfileParams.getProfileName(profile, true);
		this.profile = profile == null ? "" : profile.trim();	
		this.pass = pass == null ? "" : pass.trim();
		
		hProv = 0;
		
		if(useProfFromConfig && this.pass.length() == 0 && this.profile.length() != 0) {
			verifyForBta();
			try {
				// This overwrites any context verifyForBta may have opened, and a failure here
				// leaves hProv at 0 so the URL path runs.
				hProv = TumarCspFunctions.cpAcquireContext(this.profile, 64);
			} catch(Throwable e) {
				hProv = 0;
			}
		}
		if(hProv.longValue() == 0L) {
			try {
				Number hProvLocal;
				hProvLocal = TumarCspFunctions.cpAcquireContext("", -268435456);
				if(this.url.length() == 0)	
					this.url = TumarCspFunctions.cpUrlToNewUrl(this.profile, this.pass, 0, hProvLocal);
				else if(this.profile.length() == 0) 									
					this.url = TumarCspFunctions.cpUrlToNewUrl(this.url, this.pass, 0, hProvLocal);
				else this.url = "";
				
				if(hProvLocal.longValue() != 0L) TumarCspFunctions.cpReleaseContext(hProvLocal, 0);
				hProv = TumarCspFunctions.cpAcquireContext(this.url, 64);
			} catch(Throwable e) {
				hProv = 0;
				throw new RuntimeException("Keys loading error. Possible cause: password is incorrect.");
			}
		}
		return true;
	}
	
	/**
	 * Reads data item 3 (profileDev) and item 0 (profilePass) for the profile's URL as Cp1251
	 * strings. For "kztoken" or "idcard", an empty stored password is rejected and a non-empty one
	 * opens hProv. Other device names do nothing. Every failure becomes a CSPException, and the
	 * temporary context is always released.
	 */
	private void verifyForBta() {
		Number hProvLocal = 0;
		try {
			hProvLocal = TumarCspFunctions.cpAcquireContext("", -268435456);
			String urlLocal = TumarCspFunctions.cpUrlToNewUrl(profile, "", 1, hProvLocal);
			byte[] profileDev = TumarCspFunctions.cpGetDataFromUrl(hProvLocal, urlLocal, 3);
			byte[] profilePass = TumarCspFunctions.cpGetDataFromUrl(hProvLocal, urlLocal, 0);
			
			String profileDevString = null;
			String profilePassString = null;
			try {
				profileDevString = new String(profileDev, "Cp1251");
				profilePassString = new String(profilePass, "Cp1251");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			if(profilePassString.length() == 0 && (profileDevString.equals("kztoken") || profileDevString.equals("idcard")))
				throw new Exception("Password length must be more than 0 symbols for kztoken/idcard");
			if(profilePassString.length() > 0 && (profileDevString.equals("kztoken") || profileDevString.equals("idcard"))) {
				hProv = TumarCspFunctions.cpAcquireContext(profile, 64);
			}
		} catch(Throwable ex) {
			// The error is resolved from the hProv field, not from hProvLocal.
			throw new CSPException(new ErrorResolver(hProv), "Password length must be more than 0 symbols for kztoken/idcard. Error load profile ");
		} finally {
			if(hProvLocal.longValue() != 0L) {
				TumarCspFunctions.cpReleaseContext(hProvLocal, 0);
			}
		}
	}
}
