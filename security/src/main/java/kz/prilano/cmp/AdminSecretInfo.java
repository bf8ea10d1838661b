/*
 * Builds DER-encoded request bodies for adding, modifying, deleting and looking up a user, and
 * turns the DER reply to a lookup back into a map. Each create method reads String, Boolean and
 * Date values from an untyped map. It throws NullPointerException when a required value is null or
 * only whitespace, and returns the encoded outer SEQUENCE. Add, modify and lookup bodies carry the
 * user's name as an implicit [0] octet string in cp1251, while delete carries it under [1].
 * parseBody accepts either a [0] name or a [1] uid in its first slot. The methods share no state,
 * so one instance can serve any calls in any order.
 */
package kz.prilano.cmp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import kz.prilano.asn1.ASN1EncodableVector;
import kz.prilano.asn1.ASN1InputStream;
import kz.prilano.asn1.DERGeneralizedTime;
import kz.prilano.asn1.DEROctetString;
import kz.prilano.asn1.DERSequence;
import kz.prilano.asn1.DERSet;
import kz.prilano.asn1.DERTaggedObject;

/**
 * Класс реализации адинистрирования информации о секртере
 */

public class AdminSecretInfo
{

/**
 * Запрос на добавление пользователя, на вход подается:
 * <ul>
 *     <li>commonName - CN, свойство сертификата, обязательное значение
 *     <li>organizationalUnit - OU, свойство сертификата
 *     <li>organization - O, свойство сертификата
 *     <li>city - L, свойство сертификата
 *     <li>state - ST, свойство сертификата
 *     <li>country - C, свойство сертификата, обязательное значение
 *     <li>uidInDn - UID, свойство сертификата
 *     <li>mail - E, свойство сертификата
 *     <li>uid - атрибут пользователя, обязательное значение
 *     <li>userPassword - пароль пользователя, обязательное значение
 *     <li>userState - признак блокировки
 *     <li>birthDate - дата рождения пользователя
 *     <li>telephoneNumber - номер телефона
 *     <li>mail - email
 *     <li>displayName - отображаемое имя пользователя
 *     <li>trustName - реальное имя пользователя
 * </ul>
 * @param params входные данные запроса
 * @return тело запроса
 * @throws UnsupportedEncodingException
 */
@SuppressWarnings(value="unchecked")
public byte[] createAddBody(Map params) throws UnsupportedEncodingException
{
    //построение строки для subject
    StringBuilder dn = new StringBuilder();
    // The subject string is built in a fixed order (E, UID, CN, OU, O, L, ST, C), with each part
    // ending in a semicolon. For commonName "admin" and country "KZ" alone it becomes
    // "CN=admin;C=KZ;". Values are appended untrimmed, and blank ones are skipped.
    String mail = (String) params.get("mail");
    if (mail != null && mail.trim().length() > 0)
        dn.append("E=").append(mail).append(";");
    String uidInDn = (String) params.get("uidInDn");
    if (uidInDn != null && uidInDn.trim().length() > 0)
        dn.append("UID=").append(uidInDn).append(";");
    // CN and C are mandatory: a null, empty or whitespace-only value stops the whole request with
    // a NullPointerException before anything is encoded.
    String commonName = (String) params.get("commonName");
    if (commonName != null && commonName.trim().length() != 0)
        dn.append("CN=").append(commonName).append(";");
        else
        throw new NullPointerException("commonName is required");
    String organizationalUnit = (String) params.get("organizationalUnit");
    if (organizationalUnit != null && organizationalUnit.trim().length() > 0)
        dn.append("OU=").append(organizationalUnit).append(";");
    String organization = (String) params.get("organization");
    if (organization != null && organization.trim().length() > 0)
        dn.append("O=").append(organization).append(";");
    String city = (String) params.get("city");
    if (city != null && city.trim().length() > 0)
        dn.append("L=").append(city).append(";");
    String state = (String) params.get("state");
    if (state != null && state.trim().length() > 0)
        dn.append("ST=").append(state).append(";");
    String country = (String) params.get("country");
    if (country != null && country.trim().length() != 0)
        dn.append("C=").append(country).append(";");
        else
        throw new NullPointerException("country is required");
    //параметры запроса
    ASN1EncodableVector rootVector = new ASN1EncodableVector();
    //subject
    if (dn.toString().length() > 0)
    {
      // Since CN and C have both been appended above, the subject is non-empty here. It goes into
      // the first slot as an implicit [0] OCTET STRING holding the cp1251 bytes, so Cyrillic text
      // keeps a single-byte encoding.
      rootVector.add(new DERTaggedObject(false, 0, new DEROctetString(
          dn.toString().getBytes("cp1251"))));
    }
    //attributes
    ASN1EncodableVector vectorAttributes = new ASN1EncodableVector();
    //userName
    ASN1EncodableVector userNameVector = new ASN1EncodableVector();
    // Each attribute is SEQUENCE { OCTET STRING name, SET { OCTET STRING value } }, the same shape
    // parseBody reads back. The userName attribute repeats the whole subject string, in cp1251 like
    // the subject.
    DEROctetString userNameDescription = new DEROctetString("userName".
        getBytes());
    userNameVector.add(userNameDescription);
    DEROctetString userNameValue = new DEROctetString(dn.toString().getBytes("cp1251"));
    DERSet userNameSet = new DERSet(userNameValue);
    userNameVector.add(userNameSet);
    vectorAttributes.add(new DERSequence(userNameVector));
    //uid
    String uid = (String) params.get("uid");
    // uid and userPassword are both mandatory. Attributes are added in a fixed order (userName,
    // uid, userPassword, userState, birthDate, telephoneNumber, mail, displayName, trustName), and
    // optional ones are simply absent when not given.
    if (uid != null && uid.trim().length() != 0)
    {
        ASN1EncodableVector uidVector = new ASN1EncodableVector();
        DEROctetString uidDescription = new DEROctetString("uid".getBytes());
        uidVector.add(uidDescription);
        // uid and every optional string after it are turned into bytes with the platform default
        // charset, unlike the cp1251 subject, so non-ASCII values depend on the JVM's setting.
        DEROctetString uidValue = new DEROctetString(uid.getBytes());
        DERSet uidSet = new DERSet(uidValue);
        uidVector.add(uidSet);
        vectorAttributes.add(new DERSequence(uidVector));
    } else
        throw new NullPointerException("uid is required");
    //userPassword
    String userPassword = (String) params.get("userPassword");
    // The password is sent as the plain bytes of the string, in the same name/SET shape as uid. A
    // whitespace-only password is refused, but any other value is sent untrimmed.
    if (userPassword != null && userPassword.trim().length() != 0)
    {
        ASN1EncodableVector userPasswordVector = new ASN1EncodableVector();
        DEROctetString userPasswordDescription = new DEROctetString(
            "userPassword".getBytes());
        userPasswordVector.add(userPasswordDescription);
        DEROctetString userPasswordValue = new DEROctetString(userPassword.getBytes());
        DERSet userPasswordSet = new DERSet(userPasswordValue);
        userPasswordVector.add(userPasswordSet);
        vectorAttributes.add(new DERSequence(userPasswordVector));
    } else
        throw new NullPointerException("userPassword is required");
    //userState
    Boolean userState = (Boolean) params.get("userState");
    // userState is cast to Boolean, so a map value of another type fails with ClassCastException.
    // true is sent as the text "1" and false as "0"; parseBody maps them back.
    if (userState != null)
    {
        ASN1EncodableVector userStateVector = new ASN1EncodableVector();
        DEROctetString userStateDescription = new DEROctetString("userState".getBytes());
        userStateVector.add(userStateDescription);
        DEROctetString userStateValue = null;
        if (userState)
            userStateValue = new DEROctetString("1".getBytes());
            else
            userStateValue = new DEROctetString("0".getBytes());
        DERSet userStateSet = new DERSet(userStateValue);
        userStateVector.add(userStateSet);
        vectorAttributes.add(new DERSequence(userStateVector));
    }
    //birthDate
    Date birthDate = (Date) params.get("birthDate");
    if (birthDate != null)
    {
        ASN1EncodableVector birthDateVector = new ASN1EncodableVector();
        DEROctetString birthDateDescription = new DEROctetString("birthDate".getBytes());
        birthDateVector.add(birthDateDescription);
        // The date is not stored as a GeneralizedTime element: its time string is wrapped as plain
        // octets, and parseBody rebuilds a DERGeneralizedTime from that text to recover a Date.
        DERGeneralizedTime genTime = new DERGeneralizedTime(birthDate);
        DEROctetString birthDateValue = new DEROctetString(genTime.getTimeString().getBytes());
        DERSet birthDateSet = new DERSet(birthDateValue);
        birthDateVector.add(birthDateSet);
        vectorAttributes.add(new DERSequence(birthDateVector));
    }
    //telephoneNumber
    String telephoneNumber = (String) params.get("telephoneNumber");
    // No format check is made on the telephone number, mail or names; any non-blank text is sent
    // as given.
    if (telephoneNumber != null && telephoneNumber.trim().length() > 0)
    {
        ASN1EncodableVector telephoneNumberVector = new ASN1EncodableVector();
        DEROctetString telephoneNumberDescription = new DEROctetString("telephoneNumber".getBytes());
        telephoneNumberVector.add(telephoneNumberDescription);
        DEROctetString telephoneNumberValue = new DEROctetString(telephoneNumber.getBytes());
        DERSet telephoneNumberSet = new DERSet(telephoneNumberValue);
        telephoneNumberVector.add(telephoneNumberSet);
        vectorAttributes.add(new DERSequence(telephoneNumberVector));
    }
    //mail
    if (mail != null && mail.trim().length() > 0)
    {
        // mail is reused from the subject step, so a given address appears twice in the body, once
        // as E= in the subject and once as its own attribute.
        ASN1EncodableVector mailVector = new ASN1EncodableVector();
        DEROctetString mailDescription = new DEROctetString("mail".getBytes());
        mailVector.add(mailDescription);
        DEROctetString mailValue = new DEROctetString(mail.getBytes());
        DERSet mailSet = new DERSet(mailValue);
        mailVector.add(mailSet);
        vectorAttributes.add(new DERSequence(mailVector));
    }
    //displayName
    String displayName = (String) params.get("displayName");
    if (displayName != null && displayName.trim().length() > 0)
    {
        ASN1EncodableVector displayNameVector = new ASN1EncodableVector();
        DEROctetString displayNameDescription = new DEROctetString("displayName".getBytes());
        displayNameVector.add(displayNameDescription);
        DEROctetString displayNameValue = new DEROctetString(displayName.getBytes());
        DERSet displayNameSet = new DERSet(displayNameValue);
        displayNameVector.add(displayNameSet);
        vectorAttributes.add(new DERSequence(displayNameVector));
    }
    //trustName
    String trustName = (String) params.get("trustName");
    if (trustName != null && trustName.trim().length() > 0)
    {
        ASN1EncodableVector trustNameVector = new ASN1EncodableVector();
        DEROctetString trustNameDescription = new DEROctetString("trustName".getBytes());
        trustNameVector.add(trustNameDescription);
        DEROctetString trustNameValue = new DEROctetString(trustName.getBytes());
        DERSet trustNameSet = new DERSet(trustNameValue);
        trustNameVector.add(trustNameSet);
        vectorAttributes.add(new DERSequence(trustNameVector));
    }

   // The attribute SEQUENCE always fills the second slot, after the subject. This is the same
   // positional layout that parseBody reads at positions 0 and 1.
   rootVector.add(new DERSequence(vectorAttributes));

	 // The result is SEQUENCE { [0] subject, SEQUENCE of attributes } as DER bytes; the params map
	 // is only read, never changed.
	 return new DERSequence(rootVector).getDEREncoded();
}

/**
 * Запрос на редактирование пользователя, на вход подается:
 * <ul>
 *     <li>userName - имя пользователя, обязательное значение
 *     <li>uid - атрибут пользователя
 *     <li>userPassword - пароль пользователя
 *     <li>userState - признак блокировки
 *     <li>birthDate - дата рождения пользователя
 *     <li>telephoneNumber - номер телефона
 *     <li>mail - email
 *     <li>displayName - отображаемое имя пользователя
 *     <li>trustName - реальное имя пользователя
 * </ul>
 * Контроль по email, telephoneNumber отсутствуют
 * @param params входные данные запроса
 * @return тело запроса
 * @throws UnsupportedEncodingException
 */
@SuppressWarnings(value="unchecked")
public byte[] createModBody(Map params) throws UnsupportedEncodingException
{
    //проверка основных переменных
    String userName = (String) params.get("userName");
    // The if has an empty body, so only its else branch acts: a null or blank userName throws, and
    // any other value lets execution continue.
    if (userName != null && userName.trim().length() != 0);
        else
        throw new NullPointerException("userName is required");
    //параметры запроса
    ASN1EncodableVector rootVector = new ASN1EncodableVector();
    //attributes
    ASN1EncodableVector vectorAttributes = new ASN1EncodableVector();
    //userName
    rootVector.add(new DERTaggedObject(false, 0, new DEROctetString(
          userName.getBytes("cp1251"))));
    //uid
    String uid = (String) params.get("uid");
    // Unlike in createAddBody, uid and userPassword are optional here. Each attribute, in the same
    // name/SET shape and order, is included only when a non-blank or non-null value is given, so
    // the body carries only the supplied fields.
    if (uid != null && uid.trim().length() > 0)
    {
        ASN1EncodableVector uidVector = new ASN1EncodableVector();
        DEROctetString uidDescription = new DEROctetString("uid".getBytes());
        uidVector.add(uidDescription);
        DEROctetString uidValue = new DEROctetString(uid.getBytes());
        DERSet uidSet = new DERSet(uidValue);
        uidVector.add(uidSet);
        vectorAttributes.add(new DERSequence(uidVector));
    }
    //userPassword
    String userPassword = (String) params.get("userPassword");
    if (userPassword != null && userPassword.trim().length() > 0)
    {
        ASN1EncodableVector userPasswordVector = new ASN1EncodableVector();
        DEROctetString userPasswordDescription = new DEROctetString(
            "userPassword".getBytes());
        userPasswordVector.add(userPasswordDescription);
        DEROctetString userPasswordValue = new DEROctetString(userPassword.getBytes());
        DERSet userPasswordSet = new DERSet(userPasswordValue);
        userPasswordVector.add(userPasswordSet);
        vectorAttributes.add(new DERSequence(userPasswordVector));
    }
    //userState
    Boolean userState = (Boolean) params.get("userState");
    // userState and birthDate use the same "1"/"0" text and time-string encodings as in
    // createAddBody, so parseBody reads both requests' values alike.
    if (userState != null)
    {
        ASN1EncodableVector userStateVector = new ASN1EncodableVector();
        DEROctetString userStateDescription = new DEROctetString("userState".getBytes());
        userStateVector.add(userStateDescription);
        DEROctetString userStateValue = null;
        if (userState)
            userStateValue = new DEROctetString("1".getBytes());
            else
            userStateValue = new DEROctetString("0".getBytes());
        DERSet userStateSet = new DERSet(userStateValue);
        userStateVector.add(userStateSet);
        vectorAttributes.add(new DERSequence(userStateVector));
    }
    //birthDate
    Date birthDate = (Date) params.get("birthDate");
    if (birthDate != null)
    {
        ASN1EncodableVector birthDateVector = new ASN1EncodableVector();
        DEROctetString birthDateDescription = new DEROctetString("birthDate".getBytes());
        birthDateVector.add(birthDateDescription);
        DERGeneralizedTime genTime = new DERGeneralizedTime(birthDate);
        DEROctetString birthDateValue = new DEROctetString(genTime.getTimeString().getBytes());
        DERSet birthDateSet = new DERSet(birthDateValue);
        birthDateVector.add(birthDateSet);
        vectorAttributes.add(new DERSequence(birthDateVector));
    }
    //telephoneNumber
    String telephoneNumber = (String) params.get("telephoneNumber");
    if (telephoneNumber != null && telephoneNumber.trim().length() > 0)
    {
        ASN1EncodableVector telephoneNumberVector = new ASN1EncodableVector();
        DEROctetString telephoneNumberDescription = new DEROctetString("telephoneNumber".getBytes());
        telephoneNumberVector.add(telephoneNumberDescription);
        DEROctetString telephoneNumberValue = new DEROctetString(telephoneNumber.getBytes());
        DERSet telephoneNumberSet = new DERSet(telephoneNumberValue);
        telephoneNumberVector.add(telephoneNumberSet);
        vectorAttributes.add(new DERSequence(telephoneNumberVector));
    }
    //mail
    String mail = (String) params.get("mail");
    if (mail != null && mail.trim().length() > 0)
    {
        ASN1EncodableVector mailVector = new ASN1EncodableVector();
        DEROctetString mailDescription = new DEROctetString("mail".getBytes());
        mailVector.add(mailDescription);
        DEROctetString mailValue = new DEROctetString(mail.getBytes());
        DERSet mailSet = new DERSet(mailValue);
        mailVector.add(mailSet);
        vectorAttributes.add(new DERSequence(mailVector));
    }
    //displayName
    String displayName = (String) params.get("displayName");
    if (displayName != null && displayName.trim().length() > 0)
    {
        ASN1EncodableVector displayNameVector = new ASN1EncodableVector();
        DEROctetString displayNameDescription = new DEROctetString("displayName".getBytes());
        displayNameVector.add(displayNameDescription);
        DEROctetString displayNameValue = new DEROctetString(displayName.getBytes());
        DERSet displayNameSet = new DERSet(displayNameValue);
        displayNameVector.add(displayNameSet);
        vectorAttributes.add(new DERSequence(displayNameVector));
    }
    //trustName
    String trustName = (String) params.get("trustName");
    if (trustName != null && trustName.trim().length() > 0)
    {
        ASN1EncodableVector trustNameVector = new ASN1EncodableVector();
        DEROctetString trustNameDescription = new DEROctetString("trustName".getBytes());
        trustNameVector.add(trustNameDescription);
        DEROctetString trustNameValue = new DEROctetString(trustName.getBytes());
        DERSet trustNameSet = new DERSet(trustNameValue);
        trustNameVector.add(trustNameSet);
        vectorAttributes.add(new DERSequence(trustNameVector));
    }

   // If no optional value is given, the attribute SEQUENCE is still added, empty, so the body
   // always keeps its two slots.
   rootVector.add(new DERSequence(vectorAttributes));

	 return new DERSequence(rootVector).getDEREncoded();
}

/**
 * Запрос на удаление пользователя, на вход подается:
 * <ul>
 *     <li>uid - атрибут пользователя
 *     <li>userName - имя пользователя, обязательное значение
 * </ul>
 * @param params входные данные запроса
 * @return тела запроса
 * @throws UnsupportedEncodingException
 */
@SuppressWarnings(value="unchecked")
public byte[] createDelBody(Map params) throws UnsupportedEncodingException
{
    //проверка основных переменных
    ASN1EncodableVector rootVector = new ASN1EncodableVector();
    //uid
    String uid = (String) params.get("uid");
    // The uid slot is always filled, with an empty octet string when uid is null or blank, so the
    // name always sits in the second position.
    if (uid != null && uid.trim().length() > 0)
        rootVector.add(new DEROctetString(uid.getBytes()));
    else
        rootVector.add(new DEROctetString(("").getBytes()));
    //userName
    String userName = (String) params.get("userName");
    if (userName != null && userName.trim().length() > 0)
    {
        // Here the name is tagged [1], not [0] as in the other requests. A missing name throws
        // even though the uid element has already been added, so nothing is returned.
        rootVector.add(new DERTaggedObject(false, 1, new DEROctetString(
          userName.getBytes("cp1251"))));
    } else
        throw new NullPointerException("parameter userName is required");

    // The result is SEQUENCE { OCTET STRING uid, [1] name }.
    return new DERSequence(rootVector).getDEREncoded();
}

/**
 * Запрос на получение информации о пользователе, на вход подается:
 * <ul>
 *     <li>userName - имя пользователя, обязательное значение
 * </ul>
 * @param params входные данные запроса
 * @return тела запроса
 * @throws UnsupportedEncodingException
 */
@SuppressWarnings(value="unchecked")
public byte[] createGetBody(Map params) throws UnsupportedEncodingException
{
    //проверка основных переменных
    String userName = (String) params.get("userName");
    // This is the same empty-body check as in createModBody: only a null or blank userName reaches
    // the throw.
    if (userName != null && userName.trim().length() != 0);
        else
        throw new NullPointerException("userName is required");
    //параметры запроса
    ASN1EncodableVector rootVector = new ASN1EncodableVector();
    //attributes
    ASN1EncodableVector vectorAttributes = new ASN1EncodableVector();
    //userName
    rootVector.add(new DERTaggedObject(false, 0, new DEROctetString(
          userName.getBytes("cp1251"))));
    //поля для получения
    DEROctetString uidDescription = new DEROctetString("uid".getBytes());
    // The lookup lists attribute names only, as bare octet strings with no value sets, in the same
    // order the add request uses after userName.
    vectorAttributes.add(uidDescription);
    DEROctetString userPasswordDescription = new DEROctetString(
        "userPassword".getBytes());
    vectorAttributes.add(userPasswordDescription);
    DEROctetString userStateDescription = new DEROctetString("userState".getBytes());
    vectorAttributes.add(userStateDescription);
    DEROctetString birthDateDescription = new DEROctetString("birthDate".getBytes());
    vectorAttributes.add(birthDateDescription);
    DEROctetString telephoneNumberDescription = new DEROctetString("telephoneNumber".getBytes());
    vectorAttributes.add(telephoneNumberDescription);
    DEROctetString mailDescription = new DEROctetString("mail".getBytes());
    vectorAttributes.add(mailDescription);
    DEROctetString displayNameDescription = new DEROctetString("displayName".getBytes());
    vectorAttributes.add(displayNameDescription);
    DEROctetString trustNameDescription = new DEROctetString("trustName".getBytes());
    vectorAttributes.add(trustNameDescription);

   // The result is SEQUENCE { [0] name, SEQUENCE of the eight names }; any params other than
   // userName are ignored.
   rootVector.add(new DERSequence(vectorAttributes));

	 return new DERSequence(rootVector).getDEREncoded();
}

/**
 * Парсинг тела ответа запроса информации о пользователе
 * @param body тело ответа
 * @return Map результат парсинга
 * @throws IOException
 */
@SuppressWarnings(value="unchecked")
public Map parseBody(byte[] body) throws IOException
{
  // in stays null until construction succeeds, so the finally block closes only a stream that
  // exists.
  ASN1InputStream in = null;
  try
  {
    in = new ASN1InputStream(body);
    // The reply must be a SEQUENCE whose slot 0 is a tagged object and whose slot 1 is a SEQUENCE
    // of attributes; any other shape fails with ClassCastException.
    DERSequence asnBody = (DERSequence) in.readObject();
    DERTaggedObject data = (DERTaggedObject) asnBody.getObjectAt(0);
    // The tagged content is read as an octet string. Its tag number then decides whether it is a
    // user name or a uid.
    DEROctetString dataString = (DEROctetString) DEROctetString.getInstance(data);
    Map<Object, Object> resultMap = new HashMap<Object, Object>();
    //пользователь или удаленный пользователь
    if (data.getTagNo() == 0)
    {
      // Names are decoded in cp1251, as the requests encode them.
      resultMap.put("userName", new String(dataString.getOctets(), "cp1251"));
    } else if (data.getTagNo() == 1)
    {
      // Tag 1 carries a uid, decoded with the platform default charset. Any tag other than 0 or 1
      // is rejected with a RuntimeException before attributes are read.
      resultMap.put("uid", new String(dataString.getOctets()));
    } else
      throw new RuntimeException("Unknown tagNo value: " + data.getTagNo());
    //атрибуты
	  DERSequence attributesSequence = (DERSequence) asnBody.getObjectAt(1);
    // Attributes whose value SET is empty are skipped and do not appear in the map at all. When a
    // SET has several values, only the first is kept, and a name seen twice keeps its later value.
    Enumeration attributesEnum = attributesSequence.getObjects();
    while (attributesEnum.hasMoreElements())
    {
      DERSequence element = (DERSequence) attributesEnum.nextElement();
      DERSet derSetValue = (DERSet) element.getObjectAt(1);
      if (derSetValue.size() > 0)
      {
        DEROctetString octetStringDescription = (DEROctetString) element.getObjectAt(0);
        String description = new String(octetStringDescription.getOctets());
        DEROctetString octetStringValue = (DEROctetString) derSetValue.getObjectAt(0);
        //статус
        if (description.equals("userState"))
        {
          String userState = new String(octetStringValue.getOctets());
          // Only the exact text "0" yields false; "1" or any other text yields true.
          if (userState.equals("0"))
          {
              resultMap.put(description, false);
          } else
            resultMap.put(description, true);
        } else
        //дата рождения
        if (description.equals("birthDate"))
        {
          // The stored time text is parsed back to a Date. If parsing fails, the stack trace is
          // printed and birthDate is left out of the map, rather than failing the whole parse.
          DERGeneralizedTime genTime = new DERGeneralizedTime(new String(octetStringValue.getOctets()));
          try
          {
            resultMap.put(description, genTime.getDate());
          } catch (ParseException e)
          {
            e.printStackTrace();
          }
        } else
        {
        //прочие данные
          String value = new String(octetStringValue.getOctets());
          // Every other attribute name, such as uid, mail or trustName, is stored as a String
          // decoded with the platform default charset, the charset the requests use for these
          // values.
          resultMap.put(description, value);
        }
      }
    }

    return resultMap;
  } finally
  {
    if (in != null)
    {
      try
      {
        // A failure while closing is printed and swallowed, so it never replaces the map being
        // returned or an exception already in flight.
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
