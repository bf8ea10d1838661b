/*
 * Holds the state shared by CMP requests and responses: the CSP context handle, two key handles,
 * the acquire-context flag, the profile name and key spec, the transaction id and the CA
 * certificate, together with profile and file helpers. initFields resets all of these to defaults
 * (handles 0, flag 64, key spec 2). Cleanup code treats a zero handle as nothing to release.
 */
package kz.prilano.cmp;

import kz.prilano.core.file.FileHelper;
import kz.prilano.tumarcsp.profile.ProfileCreator;
import kz.prilano.tumarcsp.profile.ProfileInfo;

public abstract class CmpData {

    protected String transactionId;

    /**
     * Subclasses choose what each key handle holds, for example an imported request or response,
     * or the user key.
     */
    protected Number handleKey1;
    protected Number handleKey2;
    protected Number handleProv;
    protected Integer acquireContextFlag;

    protected byte[] caCertificate;

    protected String profile;
    /**
     * The default key spec of 2 is kept for profile names, because CmpRequest looks up the key
     * spec only for other names.
     */
    protected int profileKeySpec = 2;

    protected ProfileCreator profileCreator = new ProfileCreator();
    protected ProfileInfo profileInfo = new ProfileInfo();
    protected FileHelper fileHelper = new FileHelper();

    protected void initFields() {
        transactionId = null;
        handleKey1 = 0;
        handleKey2 = 0;
        handleProv = 0;
        acquireContextFlag = 64;
        caCertificate = null;
        profile = null;
        profileKeySpec = 2;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public Number getHandleKey1() {
        return handleKey1;
    }

    public Number getHandleKey2() {
        return handleKey2;
    }

    public Number getHandleProv() {
        return handleProv;
    }

    public Integer getAcquireContextFlag() {
        return acquireContextFlag;
    }

    public byte[] getCaCertificate() {
        return caCertificate;
    }

    public String getProfile() {
        return profile;
    }

    public int getProfileKeySpec() {
        return profileKeySpec;
    }

}
