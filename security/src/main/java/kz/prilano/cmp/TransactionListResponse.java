/*
 * Extracts the transaction-list payload from a CMP response. Only response type code 22 is
 * accepted. The fixed object-type OID is set as parameter 90 on the inherited user key, then
 * parameter 91 is read into usefulData.
 */
package kz.prilano.cmp;

import java.util.Map;

import kz.prilano.crypto.RuntimeCryptoException;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Класс, реализующий интерфейс извлечения данных из ответа на запрос получения транзакций
 *
 */

public class TransactionListResponse extends CmpResponse{
    @Override
    protected boolean verify(Map params) {
        // Any other code throws instead of returning false, so callers see an exception, not a
        // failed check.
        if(responseTypeCode != 22)
            throw new RuntimeCryptoException("Unknown transaction list response type: " + responseTypeCode);
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, 90, 
                "1.3.6.1.5.5.7.4.50.10".getBytes(), 0);
        usefulData = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, 91, 0);
        return true;
    }
}
