/*
 * Decodes a DER billing reply into a list of maps, one per operation, in the order the reply lists
 * them. The outer SEQUENCE holds one SEQUENCE per operation, and its fields are read by position:
 * type, time, service OID, certificate serial, subject name, validity dates, key usage, key OID
 * and policy list. For operation type 1 there is also a reason code at position 10. Serial and key
 * usage are turned into text through CertificateFieldsResolver and CmpInfo.keyUsageToString.
 */
package kz.prilano.cmp;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.prilano.asn1.ASN1InputStream;
import kz.prilano.asn1.DERInteger;
import kz.prilano.asn1.DERObjectIdentifier;
import kz.prilano.asn1.DEROctetString;
import kz.prilano.asn1.DERSequence;
import kz.prilano.asn1.DERUTCTime;
import kz.prilano.asn1.x509.X509Name;
import kz.prilano.tumarcsp.CertificateFieldsResolver;

/**
 * Класс для разбора информации о биллинге
 */

public class BillingInfo
{

/**
 * Парсинг тела ответа запроса информации о биллинге
 * @param body тело ответа
 * @return List резултаты парсинга
 * @throws IOException
 */
public List parseBody(byte[] body) throws IOException
{
  ASN1InputStream in = null;
  try
  {
    in = new ASN1InputStream(body);
    DERSequence asnBody = (DERSequence) in.readObject();
    Enumeration objects = asnBody.getObjects();
    //List с информацией с ответе
    List<Object> billingList = new ArrayList<Object>();
    while (objects.hasMoreElements())
    {
      DERSequence billingItemAsn =(DERSequence) objects.nextElement();
      //подготовка информации об одном действии
      Map<Object, Object> billingItem = new HashMap<Object, Object>();
      //operType
      DERInteger operType = (DERInteger) billingItemAsn.getObjectAt(0);
      // operType is stored as an int, and its value also decides below whether slot 10 is read.
      billingItem.put("operType", operType.getValue().intValue());
      //operTime
      DERUTCTime operTime = (DERUTCTime) billingItemAsn.getObjectAt(1);
      try
      {
        // A time that cannot be parsed is printed and its key left out, so one bad date does not
        // drop the whole item. notBefore and notAfter behave the same way.
        billingItem.put("operTime", operTime.getDate());
      } catch (ParseException e)
      {
        e.printStackTrace();
      }
      //service
      DERObjectIdentifier service = (DERObjectIdentifier) billingItemAsn.getObjectAt(2);
      billingItem.put("service", service.getId());
      //serialNumber
      DEROctetString serialNumber = (DEROctetString) billingItemAsn.getObjectAt(3);
      CertificateFieldsResolver cfr = new CertificateFieldsResolver();
      // The octets are read as a signed big-endian BigInteger, so a leading byte of 0x80 or above
      // gives a negative number before it is formatted in hex mode.
      String serNum = (String) cfr.getSerialNumber(new BigInteger(serialNumber.getOctets()), CertificateFieldsResolver.FORMAT_HEX);
      billingItem.put("serialNumber", serNum);
      //subject
      X509Name subject = X509Name.getInstance(billingItemAsn.getObjectAt(4));
      billingItem.put("subject", subject.toString());
      //notBefore
      DERUTCTime notBefore = (DERUTCTime) billingItemAsn.getObjectAt(5);
      try
      {
        billingItem.put("notBefore", notBefore.getDate());
      } catch (ParseException e)
      {
        e.printStackTrace();
      }
      //notAfter
      DERUTCTime notAfter = (DERUTCTime) billingItemAsn.getObjectAt(6);
      try
      {
        billingItem.put("notAfter", notAfter.getDate());
      } catch (ParseException e)
      {
        e.printStackTrace();
      }
      //keyUsage
      DERInteger keyUsage = (DERInteger) billingItemAsn.getObjectAt(7);
      // getPositiveValue reads the key usage bits as unsigned before they are turned into text.
      billingItem.put("keyUsage", CmpInfo.keyUsageToString(keyUsage.getPositiveValue().intValue()));
      //keyOID
      DERObjectIdentifier keyOID = (DERObjectIdentifier) billingItemAsn.getObjectAt(8);
      billingItem.put("keyOID", keyOID.getId());
      //policyList
      DERSequence policyList = (DERSequence) billingItemAsn.getObjectAt(9);
      Enumeration enumPolicy = policyList.getObjects();
      StringBuffer policies = new StringBuffer();
      while (enumPolicy.hasMoreElements())
      {
        DERObjectIdentifier policy = (DERObjectIdentifier) enumPolicy.nextElement();
        // Each OID is followed by ", ", and the last two characters are then cut, so "1.2.3,
        // 1.2.4, " becomes "1.2.3, 1.2.4". An empty list stays empty, and the map holds the
        // StringBuffer itself, not a String.
        policies.append(policy.getId()).append(", ");
      }
      if (policies.length() > 0)
        policies = policies.delete(policies.length() - 2, policies.length());
      billingItem.put("policyList", policies);
      //reason
      if (operType.getValue().intValue() == 1)
      {
        // Only operation type 1 has an eleventh element, the reason code. For other types slot 10
        // is never read and the map has no reason key.
        DERInteger reason = (DERInteger) billingItemAsn.getObjectAt(10);
        billingItem.put("reason", reason.getValue().intValue());
      }

      billingList.add(billingItem);
    }

    return billingList;
  } finally
  {
    if (in != null)
    {
      try
      {
        // Close failures are printed and swallowed, so they never replace the list or an exception
        // already in flight.
        in.close();
      } catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }
}
//parseBody

}
