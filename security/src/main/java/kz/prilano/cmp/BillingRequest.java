package kz.prilano.cmp;

import java.util.Date;
import java.util.Map;

import kz.prilano.asn1.ASN1EncodableVector;
import kz.prilano.asn1.DERGeneralizedTime;
import kz.prilano.asn1.DERSequence;
import kz.prilano.core.UtilCM;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Класс для осуществления биллингового запроса
 */

public class BillingRequest extends CmpRequest
{

/**
 * Фомирование тела запроса для биллинга
 * @param params входные параметры
 * Входные параметры:
 * <ul>
 *   <li>date - дата, с которой требуется информация
 * </ul>
 * @return byte[] тело запроса
 */
@Override
@SuppressWarnings(value="unchecked")
protected byte[] create(Map params)
{
  // A missing date defaults to the current time.
  Date date = (Date) params.get("date");

  if (date == null)
    date = new Date();

  //получение закрытого ключа
  handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);
  //генерация обменного ключа
  handleKey2 = TumarCspFunctions.cpGenKey(handleProv, 41050, 1);
  //установка параметров
  TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 90,
      "1.3.6.1.5.5.7.4.50.11".getBytes(), 0);
  // The user key handle is passed as its address bytes, ordered by LibraryWrapper.SUN_CPU_ENDIAN.
  TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 88,
      UtilCM.addressToByte(handleKey1, LibraryWrapper.SUN_CPU_ENDIAN), 0);
  // The request parameter is the DER encoding of SEQUENCE { GeneralizedTime date }.
  ASN1EncodableVector vector = new ASN1EncodableVector();
  DERGeneralizedTime genTime = new DERGeneralizedTime(date);
  vector.add(genTime);
  DERSequence requestParam = new DERSequence(vector);
  TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 91,
      requestParam.getDEREncoded(), 0);
  // The server certificate is set only when it is present and non-empty.
  if (serverCertificate != null && serverCertificate.length > 0)
    TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 89,
        serverCertificate, 0);
  //формирование запроса
  request = TumarCspFunctions.cpExportKeyData(handleProv, handleKey1,
      handleKey2, 57, 0);
  //возвращение результата
  return request;
}
//create

}
