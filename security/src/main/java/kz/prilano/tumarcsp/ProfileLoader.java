package kz.prilano.tumarcsp;

public class ProfileLoader {
	public LoadProfileResult loadProfile(String profileParam, String password, String serialNumber, int dwFlags) {

		Number hProv = 0;

		profileParam = ProfileParams.getProfileName(profileParam, true);

		profileParam = profileParam == null ? "" : profileParam.trim();
		password = password == null ? "" : password.trim();
		serialNumber = serialNumber == null ? "" : serialNumber.trim();

		if (serialNumber.length() != 0) {
			try {
				// контекст без ключевого контейнера
				hProv = TumarCspFunctions.cpAcquireContext("", -268435456);

				// 1 - добавление серийного номера в URL
				profileParam = TumarCspFunctions.cpUrlToNewUrl(profileParam, serialNumber, 1, hProv);
				
				// The temporary keyless context is released at once and zeroed, so the catch does
				// not release it a second time.
				TumarCspFunctions.cpReleaseContext(hProv, 0);
				hProv = 0;
			} catch (Throwable t) {				
				if (hProv.longValue() != 0)
					TumarCspFunctions.cpReleaseContext(hProv, 0);
				return new LoadProfileResult();
			}
		}

		if (password.length() == 0) {
			try {
				hProv = TumarCspFunctions.cpAcquireContext(profileParam, dwFlags);
			} catch (Throwable t) {
				hProv = 0;
			}
		}

		// Reached when a password was given or the password-less acquire failed. The password,
		// possibly empty, is then merged into the URL and acquisition retried.
		if (hProv.longValue() == 0) {
			Number hProvLocal = 0;
			try {
				hProvLocal = TumarCspFunctions.cpAcquireContext("", -268435456);

				// 0 - добавление пароля в URL
				profileParam = TumarCspFunctions.cpUrlToNewUrl(profileParam, password,
						 0, hProvLocal);
				TumarCspFunctions.cpReleaseContext(hProvLocal, 0);
				hProvLocal = 0;
				
				hProv = TumarCspFunctions.cpAcquireContext(profileParam, dwFlags);
			} catch (Throwable t) {
				if (hProvLocal.longValue() != 0)
					TumarCspFunctions.cpReleaseContext(hProvLocal, 0);
				hProv = 0;
			}
		}

		return new LoadProfileResult(hProv, profileParam);
	}	
}
