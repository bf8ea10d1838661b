package kz.prilano.tumarcsp.profile;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import kz.prilano.tumarcsp.DataConverter;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.ProfileParams;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class ProfileList {
  /**
   * Returns an empty list when the first call yields nothing.
   */
  public List<String> getProfiles(boolean isPrefixNeed) 
      throws UnsupportedEncodingException {
    List<String> profilesList = new LinkedList<String>(); 
    Number hProv = 0;
    hProv = TumarCspFunctions.cpAcquireContext("", 
        -268435456,
        LibraryWrapper.PV_TABLE);
    String profile = "";
    
    byte[] result = null;
    // flag 1 starts the enumeration, 0 continues it
    int dwFlags = 1;
    do {
      // Each call returns one profile name until the provider returns null.
      result = TumarCspFunctions.cpGetProvParamByte(hProv, 
          57, dwFlags, 0);
      if(result != null) { 
        dwFlags = 0;
        // Decodes only up to the length getSizeWithoutNulls reports, as Windows-1251.
        profile = new String(result, 0,
            DataConverter.getSizeWithoutNulls(result, 0),"Cp1251");
        profile = ProfileParams.getProfileName(profile.trim(), isPrefixNeed);
        profilesList.add(profile);
      } else if(result == null){
        break;
      }
    } while(result != null);
    
    TumarCspFunctions.cpReleaseContext(hProv, 0);
    return profilesList;
  }
}
