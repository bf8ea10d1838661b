/*
 * Builds a deposition request through the cp* provider calls. create requires uid and userPassword
 * and picks the outgoing form when no transactionId is given, or the incoming form when one is.
 * Each form generates a key with algorithm id 41050, sets its parameters and exports it with type
 * 57 into the request field. Those parameters are an OID string, integer parameters 84 and 85,
 * uid, password and an optional server certificate. Only the outgoing form reads back a one-time
 * value, kept in otp.
 */
package kz.prilano.cmp;

import java.util.Map;

import kz.prilano.core.UtilCM;
import kz.prilano.tumarcsp.DataConverter;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class DepositionRequest extends CmpRequest {
    /**
     * Set only by the outgoing form, from parameter 99; the incoming form leaves it untouched.
     */
    private String otp;

    /**
     * Relies on handleProv, profileKeySpec and serverCertificate being ready beforehand; a blank
     * or missing uid or userPassword raises NullPointerException.
     */
    protected byte[] create(Map params) {
        String uid = (String) params.get("uid");
        if (uid == null || uid.trim().length() == 0) {
            throw new NullPointerException("parameter uid is required");
        }

        String userPassword = (String) params.get("userPassword");
        if (userPassword == null || userPassword.trim().length() == 0) {
            throw new NullPointerException("parameter userPassword is required");
        }

        String tId = (String) params.get("transactionId");
        // A blank transactionId counts as absent and selects the outgoing form.
        if (tId == null || tId.trim().length() == 0) {
            return generateOutRequest(serverCertificate, uid, userPassword);
        } else {
            return generateInRequest(serverCertificate, uid, userPassword, tId);
        }
    }

    private byte[] generateOutRequest(byte[] serverCert, String uid, String userPassword) {
        // The user key of type profileKeySpec is the exporting key here, while the incoming form
        // exports with the generated key alone.
        handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);
        handleKey2 = TumarCspFunctions.cpGenKey(handleProv, 41050, 1);
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 90, "1.3.6.1.5.5.7.4.50.1".getBytes(), 0);
        // Integer values are encoded in the byte order the library reports for the CPU.
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 84, UtilCM.intToByte(32772, LibraryWrapper.SUN_CPU_ENDIAN),
                                        0);
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 85, UtilCM.intToByte(32811, LibraryWrapper.SUN_CPU_ENDIAN),
                                        0);
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 86, uid.getBytes(), 0);
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 87, DataConverter.stringToByteArray(userPassword), 0);

        // Parameter 89 is set only when a server certificate is known.
        if (serverCert != null) {
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 89, serverCert, 0);
        }

        request = TumarCspFunctions.cpExportKeyData(handleProv, handleKey1, handleKey2, 57, 0);
        // Read after the export; the bytes are decoded with the default charset.
        byte[] otpByte = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey2, 99, 0);
        otp = new String(otpByte);
        return request;
    }

    private byte[] generateInRequest(byte[] serverCert, String uid, String userPassword, String tId) {
        handleKey2 = TumarCspFunctions.cpGenKey(handleProv, 41050, 1);
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 90, "1.3.6.1.5.5.7.4.50.2".getBytes(), 0);
        // The caller's transaction id goes into parameter 81, and the OID string ends in .2 rather
        // than .1.
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 81, DataConverter.stringToByteArray(tId), 0);
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 84, UtilCM.intToByte(32772, LibraryWrapper.SUN_CPU_ENDIAN),
                                        0);
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 85, UtilCM.intToByte(32811, LibraryWrapper.SUN_CPU_ENDIAN),
                                        0);
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 86, uid.getBytes(), 0);
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 87, DataConverter.stringToByteArray(userPassword), 0);

        if (serverCert != null) {
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 89, serverCert, 0);
        }

        // handleKey2 is passed as both key arguments, so no user key is needed for this form.
        request = TumarCspFunctions.cpExportKeyData(handleProv, handleKey2, handleKey2, 57, 0);
        return request;
    }

    public String getOtp() {
        return otp;
    }
}
