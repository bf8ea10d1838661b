/*
 * Finishes checking a deposition response after CmpResponse.verifyResponse has imported it as
 * handleKey1. A blank or absent otp selects the outgoing check, which reads a time from parameter
 * 78 and checks the response signature with a key built from userPassword. A given otp selects the
 * incoming check, which does the same signature check and then imports the key container from
 * parameter 92 after applying the password and otp. Both accept only response type 22 and
 * otherwise throw RuntimeCryptoException.
 */
package kz.prilano.cmp;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import kz.prilano.core.utils.DateUtils;
import kz.prilano.crypto.RuntimeCryptoException;
import kz.prilano.tumarcsp.DataConverter;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class DepositionResponse extends CmpResponse {
    /**
     * Set only by the outgoing check; null when parameter 78 cannot be parsed as a date.
     */
    private Date time;

    @Override
    protected boolean verify(Map params) {
        // Reads the same params entry that verifyResponse already stored.
        response = (byte[]) params.get("response");
        String userPassword = (String) params.get("userPassword");
        String otp = (String) params.get("otp");

        if (otp == null || otp.trim().length() == 0) {
            return verifyOutResponse(userPassword, response);
        } else {
            return verifyInResponse(userPassword, otp, response);
        }
    }

    private boolean verifyOutResponse(String userPassword, byte[] response) {
        if (responseTypeCode == 22) {
            byte[] timeAsBytes = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, 78, 0);
            try {
                time = DateUtils.getInstance().stringToDate(new String(timeAsBytes));
            } catch (ParseException e) {
                time = null;
            }

            // A key with algorithm id 41050 carrying the password as parameter 87 serves as the
            // verification key; stored in handleKey2 so the CmpResponse finally block destroys it.
            handleKey2 = TumarCspFunctions.cpGenKey(handleProv, 41050, 0);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 87, DataConverter.stringToByteArray(userPassword),
                                            0);
            TumarCspFunctions.cpVerifySignature(handleProv, 0, response, response.length, handleKey2, "",
                                                134217728);
            // True whenever the signature call does not throw.
            return true;
        } else {
            throw new RuntimeCryptoException("Unknown (out) deposition response type: " + responseTypeCode);
        }
    }

    private Boolean verifyInResponse(String userPassword, String otp, byte[] response) {
        // Starts at 0 so finally skips destroying it when the import never happened.
        Number handleKey3 = 0;
        try {
            if (responseTypeCode != 22) {
                throw new RuntimeCryptoException("Unknown (in) deposition response type: " + responseTypeCode);
            }
            // The response key gets the .2 OID string before the password and otp are applied to
            // it.
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, 90,
                                            DataConverter.stringToByteArray("1.3.6.1.5.5.7.4.50.2"), 0);

            // A handleKey2 left from the signer-certificate import in verifyResponse is destroyed
            // before being replaced.
            if (handleKey2.longValue() != 0) {
                TumarCspFunctions.cpDestroyKey(handleProv, handleKey2);
            }

            handleKey2 = TumarCspFunctions.cpGenKey(handleProv, 41050, 0);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 87, DataConverter.stringToByteArray(userPassword),
                                            0);
            TumarCspFunctions.cpVerifySignature(handleProv, 0, response, response.length, handleKey2, "",
                                                134217728);

            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, 87, DataConverter.stringToByteArray(userPassword),
                                            0);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, 99, DataConverter.stringToByteArray(otp), 0);
            // Read only after parameters 87 and 99 are set; the container is imported with flag 1,
            // and its handle is destroyed in finally, so only the import's success is kept.
            byte[] keyContainer = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, 92, 0);
            handleKey3 =
                    TumarCspFunctions.cpImportKey(handleProv, keyContainer, keyContainer.length, 0, 1);
            return true;
        } finally {
            if (handleKey3.longValue() != 0) {
                TumarCspFunctions.cpDestroyKey(handleProv, handleKey3);
            }
        }
    }

    public Date getTime() {
        return time;
    }
}
