/*
 * Builds a transaction-list request. It gets the profile's user key and generates a second key. It
 * sets on that key a fixed object-type OID, a fixed body, the user key handle and, when present,
 * the server certificate. It then exports the result as the request bytes and also keeps them in
 * the inherited request field.
 */
package kz.prilano.cmp;

import java.util.Map;

import kz.prilano.core.UtilCM;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Класс для формирования запроса на получения списка транзакций
 *
 */
public class TransactionListRequest extends CmpRequest {
    @Override
    protected byte[] create(Map params) {
        // Fixed body, passed below as parameter 91. The params map is never read, so every request
        // carries these same bytes.
        byte[] req = {
                (byte)0x30, (byte)0x05, (byte)0x04, (byte)0x00, (byte)0x81, (byte)0x01, (byte)0x02};
        handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);
        handleKey2 = TumarCspFunctions.cpGenKey(handleProv, 41050, 0);
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 90, "1.3.6.1.5.5.7.4.50.10".getBytes(), 0);
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 91, req, 0);
        // Parameter 88 takes the user key handle as bytes, in the byte order given by
        // LibraryWrapper.SUN_CPU_ENDIAN.
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 88,
                UtilCM.addressToByte(handleKey1, LibraryWrapper.SUN_CPU_ENDIAN), 0);
        // A null certificate leaves parameter 89 unset. An empty array is still set, while
        // X509ObjectRequest skips empty arrays.
        if (serverCertificate != null) TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 89, serverCertificate, 0);
        //Формируем запрос
        request = TumarCspFunctions.cpExportKeyData(handleProv, handleKey1, handleKey2, 57, 0);
        return request;
    }
}
