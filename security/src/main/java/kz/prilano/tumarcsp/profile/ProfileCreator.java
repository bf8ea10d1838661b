/*
 * Creates key profiles and profile URLs through native provider calls. The four-argument
 * createProfile picks a user name from the device string. For the "file" device it first creates a
 * backing file, then hands off to the eight-argument createProfile. That overload and createUrl
 * each acquire a provider context, make one native call with it, and release the context in a
 * finally block. Every path here passes container "bin" and the same exchange and signature
 * algorithm pair.
 */
package kz.prilano.tumarcsp.profile;

import kz.prilano.core.file.FileHelper;
import kz.prilano.jce.provider.ProviderAlgs;
import kz.prilano.tumarcsp.ProfileParams;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class ProfileCreator {

	/**
	 * dev is compared after trimming but passed on unchanged, and a null name or dev throws
	 * NullPointerException at trim. For example, dev " g-token " matches the g-token branch and
	 * uses user "gtoken".
	 */
	public String createProfile(String name, String dev, String password, String param) throws Exception {
		String ret = "";
		password = (password == null) ?
				"" :
				password.trim();
		String nameLocal = ProfileParams.getProfileName(name.trim(), false);

		if (dev.trim().equals("file")) {

			// param is the file path; the file-device profile is created only after createFile
			// returns true.
			Boolean isExists = new FileHelper().createFile(param);
			// For files the profile name itself serves as the user name.
			String userAsProfile = nameLocal;

			if (!isExists) { // Если файл не создан
				throw new Exception("Cannot create profile \"" + nameLocal + "\" for dev \" " + dev + " \" on path \"" + param + "\"");
			}

			ret= createProfile(nameLocal, dev, userAsProfile,  password, param, "bin", ProviderAlgs.EC_256_512_GOST_34_310_2004_A_Xch.alg, ProviderAlgs.EC_256_512_GOST_34_310_2004_A.alg);

		} else if (dev.trim().equals("artoken")) {

			ret= createProfile(nameLocal, dev, "artoken",  password, param, "bin", ProviderAlgs.EC_256_512_GOST_34_310_2004_A_Xch.alg, ProviderAlgs.EC_256_512_GOST_34_310_2004_A.alg);

		} else if (dev.trim().equals("g-token")) {

			ret= createProfile(nameLocal, dev, "gtoken",  password, param, "bin", ProviderAlgs.EC_256_512_GOST_34_310_2004_A_Xch.alg, ProviderAlgs.EC_256_512_GOST_34_310_2004_A.alg);

		} else if (dev.trim().equals("j-token")) {

			ret= createProfile(nameLocal, dev, "jtoken",  password, param, "bin", ProviderAlgs.EC_256_512_GOST_34_310_2004_A_Xch.alg, ProviderAlgs.EC_256_512_GOST_34_310_2004_A.alg);

		} else if (dev.trim().equals("idcard")) {

			ret= createProfile(nameLocal, dev, "idcard",  password, param, "bin", ProviderAlgs.EC_256_512_GOST_34_310_2004_A_Xch.alg, ProviderAlgs.EC_256_512_GOST_34_310_2004_A.alg);

		} else if (dev.trim().equals("kztoken")) {

			ret= createProfile(nameLocal, dev, "kztoken",  password, param, "bin", ProviderAlgs.EC_256_512_GOST_34_310_2004_A_Xch.alg, ProviderAlgs.EC_256_512_GOST_34_310_2004_A.alg);

		} else if (dev.trim().equals("picard")) {

			ret= createProfile(nameLocal, dev, "picard",  password, param, "bin", ProviderAlgs.EC_256_512_GOST_34_310_2004_A_Xch.alg, ProviderAlgs.EC_256_512_GOST_34_310_2004_A.alg);

		} else if (dev.trim().equals("etokenpro")) {

			ret= createProfile(nameLocal, dev, "etokenpro",  password, param, "bin", ProviderAlgs.EC_256_512_GOST_34_310_2004_A_Xch.alg, ProviderAlgs.EC_256_512_GOST_34_310_2004_A.alg);

		} else {

			// Any unmatched device string, including an empty one, still creates a profile, with
			// user "unknown".
			ret= createProfile(nameLocal, dev, "unknown",  password, param, "bin", ProviderAlgs.EC_256_512_GOST_34_310_2004_A_Xch.alg, ProviderAlgs.EC_256_512_GOST_34_310_2004_A.alg);

		}

		return ret;
	}

	/**
	 * Normalizes name and password, acquires a context with an empty container name, and returns
	 * the string that cpCreateProfile gives back.
	 */
	public String createProfile(String name, String dev, String user,  String password, String param,
								  String cont, Integer algExch, Integer algSign)
	{
		// Starts at 0 so that if cpAcquireContext throws, the finally block sees 0 and skips the
		// release.
		Number hProv = 0;

		try {

			password = (password == null) ?
					"" :
					password.trim();
			String nameLocal = ProfileParams.getProfileName(name.trim(), false);

			int dwFlags = -268435392;
			hProv = TumarCspFunctions.cpAcquireContext("", dwFlags);

			return TumarCspFunctions.cpCreateProfile(nameLocal, dev, user, password, param,
					cont, algExch, algSign, hProv);

		} finally {
			// Runs on both return and exception, so the acquired handle is always released before
			// the method leaves.
			if (hProv.longValue() != 0) {
				TumarCspFunctions.cpReleaseContext(hProv, 0);
			}
		}

	}

	/**
	 * Handles the context the same way as the eight-argument createProfile, but calls cpCreateUrl
	 * and returns its result.
	 */
	public String createUrl(String name, String dev, String user,  String password, String param,
							  String cont, Integer algExch, Integer algSign)
	{
		Number hProv = 0;

		try {

			password = (password == null) ?
					"" :
					password.trim();
			String nameLocal = ProfileParams.getProfileName(name.trim(), false);

			int dwFlags = -268435392;
			hProv = TumarCspFunctions.cpAcquireContext("", dwFlags);

			return TumarCspFunctions.cpCreateUrl(nameLocal, dev, user, password, param,
					cont, algExch, algSign, hProv);

		} finally {
			if (hProv.longValue() != 0) {
				TumarCspFunctions.cpReleaseContext(hProv, 0);
			}
		}

	}

}
