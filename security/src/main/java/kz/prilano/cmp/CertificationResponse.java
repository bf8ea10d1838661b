/*
 * Verifies a CMP certification response and, on success, stores the issued certificate on the
 * signing key. handleKey1 must already hold the imported response. The server certificate is read
 * from its param 26, imported as handleKey2, and used to check the response signature. For type 3,
 * status param 77 selects the next step. Status 3 reads the wait time from param 78. Status 0 or 1
 * swaps handleKey1 for the user key and writes the response onto it as params 26 and 68. Any other
 * status returns false.
 */
package kz.prilano.cmp;

import java.util.Date;
import java.util.Map;

import kz.prilano.core.UtilCM;
import kz.prilano.core.utils.DateUtils;
import kz.prilano.crypto.RuntimeCryptoException;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class CertificationResponse extends CmpResponse {

    /**
     * Holds a status code as named by CmpInfo.codeToStatus; it stays 0 until verify reads it.
     */
    private int status;
    /**
     * Set only for status 3; it is null when param 78 cannot be read or parsed.
     */
    private Date time;

    protected boolean verify(Map params) {

        // import server certificate
        byte[] serverCert = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, 26, 0);
        handleKey2 = TumarCspFunctions.cpImportKey(handleProv, serverCert, serverCert.length, 0, 0);

        // check the response signature
        TumarCspFunctions.cpVerifySignature(handleProv, 0, response, response.length, handleKey2, "", 134217728);

        // Only type 3, "Certification Resp" in CmpInfo, is handled; every other type throws.
        if (responseTypeCode == 3) {
            // get status
            byte[] statusBytes = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, 77, 0);
            status = UtilCM.byteToInt(statusBytes, 0, 1);

            if (status == 3) {
                // get time if request stop state
                try {
                    byte[] timeBytes = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, 78, 0);
                    DateUtils dateUtils = DateUtils.getInstance();
                    // The time bytes are decoded with the platform default charset before
                    // DateUtils parses them.
                    time = dateUtils.stringToDate(new String(timeBytes));
                } catch (Exception e) {
                    // A missing or unparseable time does not fail verification.
                    time = null;
                }
            } else if (status == 0 || status == 1) {

                // The imported response handle is destroyed before handleKey1 is reused, so from
                // here on handleKey1 is the user key.
                if (handleKey1.longValue() != 0L)
                    TumarCspFunctions.cpDestroyKey(handleProv, handleKey1);
                // get signing key
                handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);

                // set received certificate
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, 26, response, 0);
                // The same response bytes are written under both param 26 and param 68.
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, 68, response, 0);
            } else {
                return false;
            }

            return true;
        } else {
            throw new RuntimeCryptoException("Unknown certification response type: " + responseTypeCode);
        }
    }

    private Date getTime() {
        return time;
    }

    /**
     * Returns the code read by verify: 0 or 1 means the certificate was installed, 3 means
     * waiting, and any other value made verify return false.
     */
    public int getStatus() {
        return status;
    }

}
