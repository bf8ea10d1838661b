package kz.prilano.tumarcsp.params;

import kz.prilano.core.UtilCM;
import kz.prilano.tumarcsp.KeyParams;

/**
 * One key of a CSP profile as a key store entry: the profile name, the key's serial number (the
 * entry alias) and the URL that opens the profile on that key.
 */
public class StoreObjectParam {

    private String profile;
    private String sn;

    /**
     * @param profile profile (container) name
     * @param kp      keys of that profile
     * @param index   index of the key in kp
     */
    public StoreObjectParam(String profile, KeyParams kp, int index) {
        this.profile = profile;
        this.sn = (String) kp.getSerialNumList()[index];
    }

    public String getProfile() {
        return profile;
    }

    /**
     * @return the key serial number as upper-case hex, or null when the key has none
     */
    public String getSn() {
        return sn;
    }

    /**
     * The profile URL with the key serial number added (UtilCM.getUrl mode 1), built through the CSP.
     */
    public String getFullProfile() {
        return UtilCM.getUrl(profile, sn, 1);
    }
}
