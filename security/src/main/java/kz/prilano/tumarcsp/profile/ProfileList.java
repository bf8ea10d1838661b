/*
 * Lists profile names by repeatedly asking the provider for parameter 57 under one context until a
 * call returns null. Names are returned in the order received, each normalized with or without the
 * prefix.
 */
package kz.prilano.tumarcsp.profile;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import kz.prilano.tumarcsp.DataConverter;
import kz.prilano.tumarcsp.ProfileParams;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class ProfileList {

		public List<String> getProfiles(boolean isPrefixNeed) throws UnsupportedEncodingException {

			Number hProv = 0;

			try {

				List<String> profilesList = new LinkedList<String>();
				hProv = TumarCspFunctions.cpAcquireContext("", -268435456);
				byte[] result = null;
				// Only the first call uses flag 1; after any result it is set to 0 for every later
				// call.
				int dwFlags = 1;

				do {

					result = TumarCspFunctions.cpGetProvParamByte(hProv, 57, dwFlags, 0);

					if (result == null) {
						break;
					} else {
						dwFlags = 0;
						// Bytes are decoded as Cp1251 up to the length that
						// DataConverter.getSizeWithoutNulls reports.
						String profile = new String(result, 0, DataConverter.getSizeWithoutNulls(result, 0), "Cp1251");
						profile = ProfileParams.getProfileName(profile.trim(), isPrefixNeed);
						profilesList.add(profile);
					}

				} while (result != null);

				return profilesList;

			} finally {
				if (hProv.longValue() != 0) {
					TumarCspFunctions.cpReleaseContext(hProv, 0);
				}
			}
		}
}
