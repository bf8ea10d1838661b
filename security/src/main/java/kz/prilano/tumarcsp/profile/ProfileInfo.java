/*
 * Queries the native provider about existing profiles and key containers. isProfileExists looks a
 * name up in the list that ProfileList returns. getDataFromUrl reads one data item for a URL and
 * turns its bytes into text according to the type. getKeySpec reads a serial number through
 * getDataFromUrl and matches it among the keys of a container opened on the same URL.
 */
package kz.prilano.tumarcsp.profile;

import java.io.UnsupportedEncodingException;
import java.util.List;

import kz.prilano.core.UtilCM;
import kz.prilano.crypto.RuntimeCryptoException;
import kz.prilano.tumarcsp.CSPUtil;
import kz.prilano.tumarcsp.KeyParams;
import kz.prilano.tumarcsp.ProfileParams;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class ProfileInfo {

	private ProfileList profileList = null;

	public ProfileInfo() {
		profileList = new ProfileList();
	}

	/**
	 * Returns null rather than false for a null name; both sides are normalized with the prefix
	 * flag set, so an exact string comparison decides the match.
	 */
	public Boolean isProfileExists(String profile) throws Exception {
		if (profile == null) {
			return null;
		}
		String profileLocal = ProfileParams.getProfileName(profile.trim(), true);
		List<String> list = profileList.getProfiles(true);
		Boolean profileExist = false;
		for (String prof : list) {
			if (prof.trim().equals(profileLocal)) {
				profileExist = true;
				break;
			}
		}
		return profileExist;
	}

	public String getDataFromUrl(String url, Integer type) {
		Number hProv = 0;
		try {
			hProv = TumarCspFunctions.cpAcquireContext("", -268435456);
			byte[] ret = TumarCspFunctions.cpGetDataFromUrl(hProv, url, type);

			// Types 7, 8 and 9 become a decimal string of UtilCM.byteToInt(ret, 0, 1) and type 1 a
			// hex string. Any other type becomes Cp1251 text, or null if that charset is
			// unavailable.
			if ((type == 7) || (type == 8) || (type == 9)) {

				int result = UtilCM.byteToInt(ret, 0, 1);
				return Integer.toString(result, 10);

			} else if (type == 1) {

				return UtilCM.array2hex(ret);

			} else {

				try {

					return new String(ret, "Cp1251");

				} catch (UnsupportedEncodingException e) {

				}
				return null;
			}

		} finally {
			if (hProv.longValue() != 0) {
				TumarCspFunctions.cpReleaseContext(hProv, 0);
			}
		}
	}

	public int getKeySpec(String url, int acquireContextFlag) {
		Number handleProv = 0;
		int typeKey;
		try {
			// A profile name is refused before any context is acquired, so nothing needs
			// releasing.
			boolean profileChecking = ProfileParams.isProfile(url);
			if (profileChecking) {
				throw new IllegalArgumentException("Illegal url: " + url);
			}
			handleProv = TumarCspFunctions.cpAcquireContext(url, acquireContextFlag);
			// getDataFromUrl opens and releases a separate context of its own.
			String serialNumber = getDataFromUrl(url, 1);
			try {
				KeyParams keyParams = new KeyParams(handleProv);
				if (keyParams.getLength() <= 0) {
					throw new IllegalArgumentException("Key container have not any keys");
				}
				Object[] algID = keyParams.getKeyAlgIDList();
				CSPUtil cspUtil = new CSPUtil();
				// The key whose serial number matches supplies the algorithm ID. Any failure here,
				// including an empty container, is rethrown as RuntimeCryptoException naming the
				// serial number.
				typeKey = cspUtil.getTypeKey((Integer) algID[keyParams.getIndexSN(serialNumber)]);
			} catch (Exception e) {
				throw new RuntimeCryptoException("Cannot obtain key usage for key with serial number: "
						+ serialNumber + "\n" + e.getMessage());
			}
		} finally {
			if (handleProv.longValue() != 0) {
				TumarCspFunctions.cpReleaseContext(handleProv, 0);
			}
		}
		return typeKey;
	}

}
