package kz.prilano.tumarcsp.profile;

import java.io.UnsupportedEncodingException;
import java.util.List;

import kz.prilano.core.UtilCM;
import kz.prilano.crypto.RuntimeCryptoException;
import kz.prilano.tumarcsp.CSPUtil;
import kz.prilano.tumarcsp.KeyParams;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.ProfileParams;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class ProfileInfo {
  private ProfileList profileList = null;
  
  public ProfileInfo() {
    profileList = new ProfileList();
  }
  
  /**
   * Returns null, not false, for a null profile.
   */
  public Boolean isProfileExists(String profile) throws Exception {
    if (profile==null) {
      return null;
    }

    // Keeps the prefix so the name compares with getProfiles(true) entries.
    String profileLocal = ProfileParams.getProfileName(profile.trim(), true);
    List<String> list=profileList.getProfiles(true);
    Boolean profileExist = false;
    for(String prof : list) {
      if(prof.trim().equals(profileLocal)) {
        profileExist = true;
        break;
      }
    }
    
    return profileExist;
  }
  
  public String getDataFromUrl(String url, Integer type) {

    Number hProv = TumarCspFunctions.cpAcquireContext("", -268435456, LibraryWrapper.PV_TABLE);
    byte[] ret = TumarCspFunctions.cpGetDataFromUrl(hProv, url, type);
    TumarCspFunctions.cpReleaseContext(hProv, 0);

    // types 7, 8 and 9 return a number, type 1 raw bytes shown as hex, the rest text
    if (type == 7 || type == 8 || type == 9) {
      Integer result = UtilCM.byteToInt(ret, 0, 1);
      return Integer.toString(result, 10);
    } else if (type == 1) {
      return UtilCM.array2hex(ret);
    } else {
      try {
        // Other types come back as Windows-1251 text, or null if that charset is unavailable.
        return new String(ret, "Cp1251");
      } catch (UnsupportedEncodingException ex) {
        return null;
      }
    }
  }

  /**
   * The url must not be a profile name. Any failure while reading keys is rethrown as
   * RuntimeCryptoException naming the serial number.
   */
  public int getKeySpec(String url, int acquireContextFlag) {
    // Starts at 0 so the finally block skips release when acquiring never ran.
    Number handleProv=0;
    int typeKey=0;
    try {
      boolean profileChecking = ProfileParams.isProfile(url);
      if (profileChecking) {
        throw new IllegalArgumentException("Illegal url: " + url);
      }
      handleProv= TumarCspFunctions.cpAcquireContext(url, acquireContextFlag, LibraryWrapper.PV_TABLE);
      // Type 1 gives the serial number as hex, which picks the key whose algorithm ID sets the
      // type.
      String serialNumber = getDataFromUrl(url, 1);
      try {
        KeyParams keyParams = new KeyParams(handleProv);
        // An empty container is rejected here and then rewrapped by the catch below.
        if (keyParams.getLength()<=0) {throw new IllegalArgumentException("Key container have not any keys");}
        Object[] algID = keyParams.getKeyAlgIDList();
        CSPUtil cspUtil = new CSPUtil();
        typeKey=cspUtil.getTypeKey(((Integer) algID[keyParams.getIndexSN(serialNumber)]));
      } catch (Exception e){
        throw new RuntimeCryptoException("Cannot obtain key usage for key with serial number: "+serialNumber);
      }
    } finally {
      if (handleProv.longValue() != 0L) {
        TumarCspFunctions.cpReleaseContext(handleProv, 0);
      }
    }
    return typeKey;
  }  
}
