package kz.prilano.tumarcsp.profile;

import kz.prilano.core.file.FileHelper;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.ProfileParams;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Creates profiles through the provider; every device uses container "bin" and the same pair of
 * algorithm IDs.
 */
public class ProfileCreator {

  /**
   * Picks the user for the device, so name and dev must be non-null; dev is trimmed only for
   * matching and is passed on untrimmed.
   */
  public String createProfile(String name, String dev, String password, String param)
          throws Exception {
    String ret = "";
    
    password = (password == null) ? "" : password.trim();
    String nameLocal = ProfileParams.getProfileName(name.trim(), false);

    if (dev.trim().equals("file")) {
      // A "file" profile needs its file at param before the provider is called; if the file cannot
      // be created, this throws instead.
      Boolean isExists = (new FileHelper()).createFile(param);
      // For file profiles the profile name is also the user.
      String userAsProfile = nameLocal;
      if(!(isExists)) {
        throw new Exception("Cannot create profile \""+nameLocal+"\" for dev \" "+dev+" \""+" on path \""+param+"\"");
      } else {
        ret = createProfile(
            nameLocal, 
            dev, 
            userAsProfile,
            password, 
            param, 
            "bin", 
            41029,
            43578);
      }
      
    } else if (dev.trim().equals("artoken")) {
      ret = createProfile(
          nameLocal, 
          dev, 
          "artoken",
          password, 
          param, 
          "bin", 
          41029,
          43578);
      
    } else if (dev.trim().equals("g-token")) {
      ret = createProfile(
          nameLocal, 
          dev, 
          "gtoken",
          password, 
          param, 
          "bin", 
          41029,
          43578);
      
    } else if (dev.trim().equals("j-token")) {
      ret = createProfile(
          nameLocal, 
          dev, 
          "jtoken",
          password, 
          param, 
          "bin", 
          41029,
          43578);
      
    }  else if (dev.trim().equals("idcard")) {
      ret = createProfile(
          nameLocal, 
          dev, 
          "idcard",
          password, 
          param, 
          "bin", 
          41029,
          43578);
      
    } else if (dev.trim().equals("kztoken")) {
      ret = createProfile(
          nameLocal, 
          dev, 
          "kztoken",
          password, 
          param, 
          "bin", 
          41029,
          43578);
    } else if (dev.trim().equals("picard")) {
        ret = createProfile(
            nameLocal, 
            dev, 
            "picard",
            password, 
            param, 
            "bin", 
            41029,
            43578);  
    } else if (dev.trim().equals("etokenpro")) {
        ret = createProfile(
            nameLocal, 
            dev, 
            "etokenpro",
            password, 
            param, 
            "bin", 
            41029,
            43578);
    } else {
      // Devices that match no known name still get a profile, with the user "unknown".
      ret = createProfile(
          nameLocal, 
          dev, 
          "unknown",
          password, 
          param, 
          "bin", 
          41029,
          43578);
    }

    return ret;
  }

  
  /**
   * A null password becomes empty. The name is normalised again here, so this overload can be
   * called directly.
   */
  public String createProfile(String name, String dev, String user, String password, String param, String cont, Integer algExch, Integer algSign) {
    password = (password == null) ? "" : password.trim();
    String nameLocal = ProfileParams.getProfileName(name.trim(), false);
    int dwFlag = -268435392;
    // Opens the context with no container name; it is released straight after the single create
    // call.
    Number hProv = TumarCspFunctions.cpAcquireContext("", dwFlag, LibraryWrapper.PV_TABLE);
    String ret = TumarCspFunctions.cpCreateProfile(nameLocal, dev, user, password, param, cont, algExch, algSign, hProv);
    TumarCspFunctions.cpReleaseContext(hProv, 0);
    
    return ret;
  }
  
  /**
   * Same steps as createProfile, but the provider builds a URL for these settings instead of
   * creating a profile.
   */
  public String createUrl(String name, String dev, String user, String password, String param, String cont, Integer algExch, Integer algSign) {
    password = (password == null) ? "" : password.trim();
    String nameLocal = ProfileParams.getProfileName(name.trim(), false);
    int dwFlag = -268435392;
    Number hProv = TumarCspFunctions.cpAcquireContext("", dwFlag, LibraryWrapper.PV_TABLE);
    String ret = TumarCspFunctions.cpCreateUrl(nameLocal, dev, user, password, param, cont, algExch, algSign, hProv);
    TumarCspFunctions.cpReleaseContext(hProv, 0);

    return ret;
  }
  
}
