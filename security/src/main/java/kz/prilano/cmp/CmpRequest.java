/*
 * Runs one full request build. createRequest resets the fields, checks that profile and
 * acquireContextFlag are present and, for profile names, creates a missing profile. It then
 * acquires the context and calls the subclass create, which must fill request. Finally it
 * re-imports the request to read the transaction id (param 81). The finally block releases
 * handleKey1, handleKey2 and then the context. Because all of this lives in instance fields, one
 * instance serves one call at a time.
 */
package kz.prilano.cmp;

import java.util.Map;

import kz.prilano.tumarcsp.ProfileParams;
import kz.prilano.tumarcsp.TumarCspFunctions;

public abstract class CmpRequest extends CmpData {

    protected byte[] request;
    protected byte[] serverCertificate;

    public byte[] getRequest() {
        return request;
    }

    public byte[] getServerCertificate() {
        return serverCertificate;
    }

    /**
     * Extends the base reset so that a previous call's request and server certificate do not carry
     * over.
     */
    protected void initFields() {
        super.initFields();
        request = null;
        serverCertificate = null;
    }

    /**
     * Final, so subclasses can change only the create step and not the order of setup and cleanup.
     */
    public final byte[] createRequest(Map params) {
        try {
            initFields();

            profile = (String) params.get("profile");
            if (profile == null || profile.trim().length() == 0)
                throw new NullPointerException("parameter profile is required");
            this.serverCertificate = (byte[]) params.get("serverCertificate");
            // A value that is not an Integer fails with ClassCastException here.
            this.acquireContextFlag = (Integer) params.get("acquireContextFlag");
            if (acquireContextFlag == null)
                throw new NullPointerException("parameter acquireContextFlag is required");

            boolean profileChecking = ProfileParams.isProfile(profile);

            if (profileChecking) {
                try {
                    Boolean result = profileInfo.isProfileExists(profile);

                    // create a missing profile unless the machine keyset is used
                    if ((result == null || !result) && acquireContextFlag.intValue() != -268435456) {
                        profile = ProfileParams.getProfileName(profile.trim(), false);
                        profileCreator.createProfile(profile, "file", profile, "", fileHelper.getDefaultKeysPath(), "bin", 41041, 43578);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Normalised with getProfileName(..., true) whether or not a profile was just
                // created.
                profile = ProfileParams.getProfileName(profile, true);
            }

            handleProv = TumarCspFunctions.cpAcquireContext(profile, acquireContextFlag.intValue());
            if (!profileChecking) {
                // The key spec is looked up only for non-profile names; profile names keep the
                // default 2.
                profileKeySpec = profileInfo.getKeySpec(profile, acquireContextFlag);
            }
            // The return value is ignored; create must store its output in request, which is read
            // below.
            create(params);

            // import request to key
            if (handleKey1.intValue() != 0)
                TumarCspFunctions.cpDestroyKey(handleProv, handleKey1);
            // Whatever create left in handleKey1, such as the user key or the polling response,
            // was destroyed just before this reuse.
            handleKey1 = TumarCspFunctions.cpImportKey(handleProv, request, request.length, 0, 0);
            // get transaction id
            byte[] transId = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, 81, 0);
            // The transaction id bytes are decoded with the platform default charset.
            transactionId = new String(transId);

            return request;
        } finally {
            // close all
            if (handleKey1.longValue() != 0L)
                TumarCspFunctions.cpDestroyKey(handleProv, handleKey1);
            if (handleKey2.longValue() != 0L)
                TumarCspFunctions.cpDestroyKey(handleProv, handleKey2);
            // The context is released after the keys that belong to it.
            if (handleProv.longValue() != 0L)
                TumarCspFunctions.cpReleaseContext(handleProv, 0);
        }
    }


    /**
     * Must set request and may leave handles in handleKey1 and handleKey2 for createRequest to
     * release.
     */
    protected abstract byte[] create(Map params);

}
