package kz.prilano.tumarcsp;

import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import kz.prilano.tumarcsp.params.StoreObjectParam;

public class ProfileParams {
	public Hashtable<String, KeyParams> profileList = new Hashtable<String, KeyParams>();
	public List<StoreObjectParam> lst = new ArrayList<StoreObjectParam>();

	public ProfileParams() throws NoSuchProviderException, ParseException, CertificateException {
		createList();
	}

	// Создание списка профилей и соответствующих параметров
	private void createList() throws NoSuchProviderException, ParseException, CertificateException {
		Number hProvOuter = 0;
		Number hProvInner = 0;
		try {
			// контекст без ключевого контейнера
			hProvOuter = TumarCspFunctions.cpAcquireContext("", -268435456);
						
			// 1 - первый элемент перечисления, далее 0
			int dwFlags = 1;
			byte[] result = new byte[1];
			
			// Enumeration ends only when the provider returns null. Flag 1 requests the first
			// entry; every later call, even after a failed profile, uses 0.
			while (result != null) {
				// 57 - перечисление контейнеров
				result = TumarCspFunctions.cpGetProvParamByte(hProvOuter, 57, dwFlags, 0);
				try {					
					if (result != null) {
						// Only the first getSize bytes are decoded as Cp1251. The prefix is then
						// added, so map keys take the same form that ProfileLoader passes to the
						// provider.
						String profile = new String(result, 0, getSize(result, 0), "Cp1251");
						profile = getProfileName(profile, true);
						
						hProvInner = TumarCspFunctions.cpAcquireContext(profile, 64);
						
						KeyParams pKey = new KeyParams(hProvInner);
						profileList.put(profile, pKey);
	  
						Object[] oidList = pKey.getSzOIDList();
						Object[] certList = pKey.getCertificateList();
						Object[] snList = pKey.getSerialNumList();
						 
						// Indexes the three arrays up to getLength(). Slots missing any of the
						// three values are skipped, so lst may hold fewer entries than there are
						// keys.
						for (int i = 0; i < pKey.getLength(); i++) {
								 
							if (oidList[i] == null || certList[i] == null || snList[i] == null) 
								continue;
							 
							 StoreObjectParam prm = new StoreObjectParam(profile, pKey, i);	 
							 lst.add(prm);
						}
						
						if(hProvInner.longValue() != 0) {
							TumarCspFunctions.cpReleaseContext(hProvInner, 0);
							hProvInner = 0;
						}
						
						dwFlags = 0;
					}
					
				} catch (Exception e) {
					if(hProvInner.longValue() != 0) {
						TumarCspFunctions.cpReleaseContext(hProvInner, 0);
						hProvInner = 0;
					}
					dwFlags = 0;
					continue;
				}				
			}			
		} finally {
			if(hProvInner.longValue() != 0) {
				TumarCspFunctions.cpReleaseContext(hProvInner, 0);
			}			
			if(hProvOuter.longValue() != 0) {
				TumarCspFunctions.cpReleaseContext(hProvOuter, 0);
			}									
		}
	}

	public int getSize(byte[] data, int offset) {
		return DataConverter.getSizeWithoutNulls(data, offset);		 
	}
	
	public static String getProfileName(String profileParam, Boolean isPrefixNeed) {
		if (profileParam == null)
			return null;

		if (profileParam.trim().length() == 0)
			return profileParam;

		if (isProfile(profileParam)) {
			if (isPrefixNeed) {
				if (!profileParam.trim().startsWith("profile://")) {
					profileParam = "profile://".concat(profileParam);
				}
			} else if (profileParam.trim().startsWith("profile://")) {
				profileParam = profileParam.substring("profile://".length());
			}
		}
		return profileParam;
	}
	
	public static boolean isProfile(String profile) {
		if (profile.contains("://") && !profile.contains("profile://"))
			return false;
		return true;
	}
	
}
