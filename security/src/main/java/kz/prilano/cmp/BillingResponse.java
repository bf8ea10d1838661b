package kz.prilano.cmp;

import java.util.Map;

import kz.prilano.crypto.RuntimeCryptoException;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Класс для обработки ответа на запрос биллинга
 */

public class BillingResponse extends CmpResponse
{

/**
 * Подготовка полезных данных ответа
 * @param params входные параметры
 * @return boolean
 */
@Override
@SuppressWarnings(value="unchecked")
protected boolean verify(Map params)
{
  // Only response type 22 is accepted, and any other throws. The OID string is the same one
  // BillingRequest sets.
  if (responseTypeCode == 22)
  {
    TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, 90,
        "1.3.6.1.5.5.7.4.50.11".getBytes(), 0);
    usefulData = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, 91, 0);

    return true;
  } else
  {
    throw new RuntimeCryptoException("Unknown billing response type: " +
        responseTypeCode);
  }
}
//verify

}
