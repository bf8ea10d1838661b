/*
 * Parses and checks a CMP response passed in the params map by importing it as a key object
 * through the cp* provider calls and reading its fields as key parameters. verifyResponse resets
 * state, checks the required params, prepares a profile or a key spec, acquires a provider context
 * and imports the response. It then branches on the response type. An error type fills the status
 * and failure texts and returns false. Any other type records the transaction id and signer
 * certificate and may check signatures before the subclass's verify runs. The finally block
 * destroys both key handles and releases the context afterwards.
 */
package kz.prilano.cmp;

import java.util.Map;

import kz.prilano.core.UtilCM;
import kz.prilano.crypto.RuntimeCryptoException;
import kz.prilano.tumarcsp.CSPUtil;
import kz.prilano.tumarcsp.KeyParams;
import kz.prilano.tumarcsp.ProfileParams;
import kz.prilano.tumarcsp.TumarCspFunctions;

public abstract class CmpResponse extends CmpData {
    /**
     * Raw response bytes from the params entry "response"; subclasses read the same entry again.
     */
    protected byte[] response;
    /**
     * Taken from the first byte of key parameter 80 of the imported response; 23 marks an error
     * response.
     */
    protected int responseTypeCode;
    protected String responseType;
    /**
     * Set only for error responses (type 23) and null otherwise.
     */
    protected String errorCmpStatus;
    /**
     * Stays null when the failure code is 255 or cannot be read.
     */
    protected String errorCmpFail;
    /**
     * Read from parameter 26 of a non-error response; stays null for error responses.
     */
    protected byte[] signerCertificate;
    protected byte[] usefulData;

    public byte[] getResponse() {
        return response;
    }

    public int getResponseTypeCode() {
        return responseTypeCode;
    }

    public String getResponseType() {
        return responseType;
    }

    public String getErrorCmpStatus() {
        return errorCmpStatus;
    }

    public String getErrorCmpFail() {
        return errorCmpFail;
    }

    public byte[] getSignerCertificate() {
        return signerCertificate;
    }

    public byte[] getUsefulData() {
        return usefulData;
    }

    /**
     * Runs after the CmpData reset so that a reused object never keeps the type, errors or
     * certificate of an earlier call.
     */
    protected void initFields() {
        super.initFields();

        response = null;
        responseTypeCode = 0;
        responseType = null;
        errorCmpStatus = null;
        errorCmpFail = null;
        signerCertificate = null;
        usefulData = null;
    }

    /**
     * params must hold a non-blank String "profile", a byte[] "response" and an Integer
     * "acquireContextFlag"; a missing one raises NullPointerException. Returns false for an error
     * response and otherwise returns whatever verify returns. Provider failures propagate as
     * exceptions, but the finally block still frees the handles first.
     */
    public boolean verifyResponse(Map params) {
        try {
            // Must come first so that the getters reflect only this call.
            initFields();
            profile = (String) params.get("profile");

            if (profile == null || profile.trim().length() == 0) {
                throw new NullPointerException("parameter profile is required");
            }

            response = (byte[]) params.get("response");

            if (response == null) {
                throw new NullPointerException("parameter response is required");
            }

            acquireContextFlag = (Integer) params.get("acquireContextFlag");

            if (acquireContextFlag == null) {
                throw new NullPointerException("parameter acquireContextFlag is required");
            }

            // A profile name takes the branch below; anything else is treated as a URL whose key
            // serial number picks profileKeySpec once the context exists.
            boolean profileChecking = ProfileParams.isProfile(profile);

            if (profileChecking) {
                try {

                    Boolean result = profileInfo.isProfileExists(profile);

                    // A profile is created only when it is missing and the flag is not -268435456;
                    // with that flag a missing profile is left missing.
                    if ((result == null || !result)
                            && acquireContextFlag.intValue() != -268435456) {
                        profileCreator.createProfile(profile,
                                                     "file",
                                                     profile,
                                                     "",
                                                     fileHelper.getDefaultKeysPath(),
                                                     "bin",
                                                     41041,
                                                     43578);
                    }

                } catch (Exception ex) {
                    // Failures while checking or creating the profile are printed and swallowed,
                    // so the context is still acquired below.
                    ex.printStackTrace();
                }
                // The name is converted whichever way the existence check went, before
                // cpAcquireContext uses it.
                profile = ProfileParams.getProfileName(profile, true);
            }

            handleProv = TumarCspFunctions.cpAcquireContext(profile, acquireContextFlag);

            if (!profileChecking) {
                // Field 1 of the URL is taken as the serial number; its index among the key's
                // serial numbers selects the algorithm id whose key type becomes profileKeySpec.
                String serialNumber = profileInfo.getDataFromUrl(profile, 1);
                try {
                    KeyParams keyParams = new KeyParams(handleProv);
                    Object[] algID = keyParams.getKeyAlgIDList();
                    CSPUtil cspUtil = new CSPUtil();
                    profileKeySpec =
                        cspUtil.getTypeKey(((Integer)algID[keyParams.getIndexSN(serialNumber)]).intValue());

                } catch (Exception e) {
                    // Any failure in the lookup, including a serial number that is not found,
                    // surfaces as this single exception.
                    throw new RuntimeCryptoException("Cannot obtain key usage for key with serial number: " +
                                                     serialNumber);
                }
            }
            //parse cmp


            handleKey1 = TumarCspFunctions.cpImportKey(handleProv, response, response.length, 0, 0);

            // get response type


            byte[] type = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, 80, 0);
            // Only the first byte of the parameter counts as the code.
            responseTypeCode = UtilCM.byteToInt(type, 0, 1);
            responseType = CmpInfo.codeToResponseType(responseTypeCode);

            // For error responses the status comes from parameter 77 and the failure code from
            // parameter 75, each read from its first byte.
            if (responseTypeCode == 23) {
                // process error

                byte[] status = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, 77, 0);
                int statusInt = UtilCM.byteToInt(status, 0, 1);
                errorCmpStatus = CmpInfo.codeToStatus(statusInt);

                try {

                    byte[] fail = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, 75, 0);
                    int failInt = UtilCM.byteToInt(fail, 0, 1);

                    if (failInt != 255) {
                        errorCmpFail = CmpInfo.codeToFail(failInt);
                    }

                    // Error responses return here without calling verify.
                    return false;
                } catch (Exception e) {
                    // A failure code that cannot be read is not treated as a further error; the
                    // status alone is kept.
                    errorCmpFail = null;

                    return false;
                }
            } else {
                // process other Cmp data

                byte[] transId = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, 81, 0);
                // The transaction id bytes are decoded with the platform default charset.
                transactionId = new String(transId);
                signerCertificate = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, 26, 0);

                String userPassword = (String) params.get("userPassword");

                // Signatures are checked here only when a signer certificate came back and
                // userPassword is absent or blank; with a password, checking is left to verify.
                if (signerCertificate != null && (userPassword == null || userPassword.trim().length() == 0)) {
                    Number hCaKey = null;
                    try {
                        try {
                            // If the CA key or its parameter 68 cannot be read, caCertificate
                            // becomes null and the certificate check is skipped, but the response
                            // signature is still checked below.
                            hCaKey = TumarCspFunctions.cpGetUserKey(handleProv, 2);

                            caCertificate = TumarCspFunctions.cpGetKeyParamData(handleProv, hCaKey, 68, 0);
                        } catch (Exception e) {
                            caCertificate = null;
                        }

                        if (caCertificate != null) {
                            TumarCspFunctions.cpVerifySignature(handleProv,
                                                                0,
                                                                signerCertificate,
                                                                signerCertificate.length,
                                                                0,
                                                                null,
                                                                16777216);
                        }

                    } finally {
                        // The CA key is local to this block, so it is freed here instead of in the
                        // outer finally.
                        if (hCaKey != null && hCaKey.longValue() != 0) {
                            TumarCspFunctions.cpDestroyKey(handleProv, hCaKey);
                        }
                    }

                    // The signer certificate is imported as handleKey2 so the response signature
                    // can be checked against it; the outer finally destroys it.
                    handleKey2 =
                            TumarCspFunctions.cpImportKey(handleProv, signerCertificate, signerCertificate.length,
                                                          0, 0);
                    TumarCspFunctions.cpVerifySignature(handleProv, 0, response, response.length, handleKey2, "",
                                                        134217728);
                }
            }

            // Runs while handleProv and handleKey1 are still open, so subclasses can read more
            // parameters of the imported response.
            return verify(params);
        } finally {
            // Key handles are destroyed before the context they belong to is released.
            if (handleKey1.longValue() != 0) {
                TumarCspFunctions.cpDestroyKey(handleProv, handleKey1);
            }

            if (handleKey2.longValue() != 0) {
                TumarCspFunctions.cpDestroyKey(handleProv, handleKey2);
            }

            if (handleProv.longValue() != 0) {
                TumarCspFunctions.cpReleaseContext(handleProv, 0);
            }
        }
    }

    /**
     * Called only for non-error responses after the common checks; its result becomes the result
     * of verifyResponse.
     */
    protected abstract boolean verify(Map params);
}
