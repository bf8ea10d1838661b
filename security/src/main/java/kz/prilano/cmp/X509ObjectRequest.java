/*
 * Builds a request to issue an X.509 object. It takes the object type OID from params, defaulting
 * to "1.3.6.1.5.5.7.4.1" when the value is missing or blank. It gets the profile's user key and
 * generates a second key. On that key it sets the OID, the user key handle and, if non-empty, the
 * server certificate. It exports the request bytes and also keeps them in the inherited request
 * field.
 */
package kz.prilano.cmp;

import java.util.Map;

import kz.prilano.core.UtilCM;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Класс для формирования запроса на выпуск сертификата
 *
 */
public class X509ObjectRequest extends CmpRequest {
    @Override
    protected byte[] create(Map params) {
        String objectTypeOid = (String) params.get("objectTypeOid");
        
        if ((objectTypeOid == null) || (objectTypeOid.trim().length() == 0))
            objectTypeOid = "1.3.6.1.5.5.7.4.1";
        
        // Получение пользовательского ключа и создание ключа сессии
        handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);
        // Same call as in TransactionListRequest except the last argument is 1 instead of 0. No
        // body is set as parameter 91 here.
        handleKey2 = TumarCspFunctions.cpGenKey(handleProv, 41050, 1);

        // Задаем ключу сессии нужные параметры
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 90, objectTypeOid.getBytes(), 0);
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 88,
                UtilCM.addressToByte(handleKey1, LibraryWrapper.SUN_CPU_ENDIAN), 0);
        
        // Both a null and an empty array leave parameter 89 unset.
        if (serverCertificate != null && serverCertificate.length > 0)
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 89, serverCertificate, 0);

        //Формируем запрос
        request = TumarCspFunctions.cpExportKeyData(handleProv, handleKey1, handleKey2, 57, 0);
        
        return request;
    }
}
