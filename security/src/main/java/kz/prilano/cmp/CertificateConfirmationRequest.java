/*
 * Builds a CMP certificate confirmation request from an earlier polling response. The polling
 * response is imported into handleKey1, and its transaction id (param 81) is copied onto a new
 * request key handleKey2 of algorithm 41050. That key also gets request type 24, the user key
 * handle and, if given, the server certificate. It is then exported in format 57, with handleKey1
 * as the export key only when confirming. The local userKey is the only handle freed here;
 * handleKey1, handleKey2 and the context are released by CmpRequest.createRequest.
 */
package kz.prilano.cmp;

import java.util.Map;

import kz.prilano.core.UtilCM;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class CertificateConfirmationRequest extends CmpRequest {

    protected byte[] create(Map params) {

        Number userKey = 0;

        try {
            // pollingResponse is the one required parameter; without it a NullPointerException
            // stops the request before any CSP call.
            byte[] pollingResponse = (byte[]) params.get("pollingResponse");
            if (pollingResponse == null)
                throw new NullPointerException("parameter pollingResponse is required");

            // A missing confirm entry counts as true, so the default request confirms.
            Boolean confirm = (Boolean) params.get("confirm");
            if (confirm == null)
                confirm = true;

            // get user key
            userKey = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);

            // import polling response
            handleKey1 = TumarCspFunctions.cpImportKey(handleProv, pollingResponse, pollingResponse.length, 0, 0);

            // get transaction id
            byte[] transId = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, 81, 0);

            // generate request key
            handleKey2 = TumarCspFunctions.cpGenKey(handleProv, 41050, 1);

            // set certificate confirmation type
            int keyParamValue = 24; //cp_request_typeCertConfirmation
            // The type code 24 goes in as integer bytes in SUN_CPU_ENDIAN order, the same encoding
            // CMPEncrypt uses for key parameters.
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 80, UtilCM.intToByte(keyParamValue, LibraryWrapper.SUN_CPU_ENDIAN), 0);

            // set transaction id
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 81, transId, 0);

            // set user key
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 88, UtilCM.addressToByte(userKey, LibraryWrapper.SUN_CPU_ENDIAN), 0);

            // set server certificate
            if (serverCertificate != null && serverCertificate.length > 0) {
                // Set only when the server certificate is non-empty; otherwise the request carries
                // no param 89.
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 89, serverCertificate, 0);
            }

            // export request
            if (confirm) {
                // export the request body with confirmation
                request = TumarCspFunctions.cpExportKeyData(handleProv, handleKey1, handleKey2, 57, 0);
            } else {
                // export the request body without confirmation
                request = TumarCspFunctions.cpExportKeyData(handleProv, 0, handleKey2, 57, 0);
            }

            // The same bytes are kept in the request field, which createRequest re-imports to read
            // the transaction id.
            return request;

        } finally {
            // close all
            if (userKey.longValue() != 0L)
                TumarCspFunctions.cpDestroyKey(handleProv, userKey);
        }
    }

}
