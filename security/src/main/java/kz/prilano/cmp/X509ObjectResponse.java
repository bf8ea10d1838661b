/*
 * Extracts the issued object from a CMP response. Only response type code 22 is accepted. The
 * object type OID is resolved from params with the same default as X509ObjectRequest and set as
 * parameter 90 on the user key. Parameter 91 is then read into usefulData.
 */
package kz.prilano.cmp;

import java.util.Map;

import kz.prilano.crypto.RuntimeCryptoException;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Класс, реализующий интерфейс извлечения данных из ответа на запрос выпуска сертификата
 *
 */
public class X509ObjectResponse extends CmpResponse{
    @Override
    protected boolean verify(Map params) {
        if (responseTypeCode != 22)
            throw new RuntimeCryptoException("Unknown X509 object response type: " + responseTypeCode);

        // Resolved exactly as in X509ObjectRequest, so omitting it on both sides yields the same
        // OID.
        String objectTypeOid = (String) params.get("objectTypeOid");
        
        if ((objectTypeOid == null) || (objectTypeOid.trim().length() == 0))
            objectTypeOid = "1.3.6.1.5.5.7.4.1";
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, 90, objectTypeOid.getBytes(), 0);
        usefulData = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, 91, 0);
        return true;
    }
}
