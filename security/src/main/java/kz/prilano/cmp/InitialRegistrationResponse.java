package kz.prilano.cmp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import kz.prilano.asn1.ASN1InputStream;
import kz.prilano.asn1.DERSequence;
import kz.prilano.asn1.DERTaggedObject;
import kz.prilano.core.UtilCM;
import kz.prilano.core.utils.DateUtils;
import kz.prilano.crypto.RuntimeCryptoException;
import kz.prilano.tumarcsp.DataConverter;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Класс для работы с ответом на первоначальную регистрацию
 */
public class InitialRegistrationResponse extends CmpResponse {
    /**
     * Время действительно до
     */
    private Date time;

    /**
     * Состояние запроса
     */
    private int status;

    /**
     * Метод проверки ответа, полученного от УЦ
     *
     * @return результат проверки ответа
     */
    @Override
    protected boolean verify(Map params) {
        String userPassword = (String) params.get("userPassword");

        if (userPassword == null || userPassword.trim().length() == 0) {
            throw new NullPointerException("parameter userPassword is required");
        }

        //Генерация временной сессионной пары ключей с парольной защитой хранения ключей
        handleKey2 = TumarCspFunctions.cpGenKey(handleProv, 41050, 1);

        //Задание парольной защиты сессионной пары ключей
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 87, DataConverter.stringToByteArray(userPassword), 0);

        //Проверка ЭЦП ответа УЦ
        TumarCspFunctions.cpVerifySignature(handleProv, 0, response, response.length, handleKey2, "", 134217728);

        if (responseTypeCode == 1) {
            byte[] statusBytes = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, 77, 0);
            status = UtilCM.byteToInt(statusBytes, 0, 1);
            if (status == 3) {
                try {
                    byte[] timeBytes = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, 78, 0);
                    DateUtils dateUtils = DateUtils.getInstance();
                    time = dateUtils.stringToDate(new String(timeBytes));
                } catch (Exception e) {
                    time = null;
                }
            } else if (status == 0 || status == 1) {
                //Импорт абонентской пары ключей в присланном ответе
                if (handleKey1.longValue() != 0L) {
                    TumarCspFunctions.cpDestroyKey(handleProv, handleKey1);
                }
                handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, 26, response, 0);
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, 68, response, 0);
            } else {
                return false;
            }

            return true;
        } else {
            throw new RuntimeCryptoException("Unknown initial registration response type: " + responseTypeCode);
        }
    }

    /**
     * Метод возвращения времени
     *
     * @return время в виде объекта Date
     */
    private Date getTime() {
        return time;
    }

    /**
     * Метод получения статуса запроса
     *
     * @return статус запроса
     */
    public int getStatus() {
        return status;
    }

    /**
     * Метод установки значения ответа на регистрацию
     *
     * @param response ответ на регистрацию
     */
    public void setResponse(byte[] response) {
        this.response = response;
    }

    /**
     * Метод получения сертификатов абонента из ответа УЦ
     *
     * @return список сертификатов абонента в закодированном виде
     */
    public List<byte[]> getCertificates() {
        ASN1InputStream in = null;

        //Массив сертификатов абонента в закодированном виде
        List<byte[]> userCertificates = null;
        try {
            userCertificates = new ArrayList<byte[]>();
            in = new ASN1InputStream(response);
            DERSequence asnBody = (DERSequence) in.readObject();
            Object element = asnBody.getObjectAt(1);
            if (element instanceof DERTaggedObject) {
                DERTaggedObject taggedObject = (DERTaggedObject) element;
                if (taggedObject.getTagNo() == 1 || taggedObject.getTagNo() == 3) {
                    DERSequence userCertificatesSequence = (DERSequence) ((DERSequence) taggedObject.getObject()).getObjectAt(1);
                    Enumeration userCertificatesEnum = userCertificatesSequence.getObjects();
                    while (userCertificatesEnum.hasMoreElements()) {
                        DERSequence object = (DERSequence) userCertificatesEnum.nextElement();
                        DERSequence cert = (DERSequence) ((DERTaggedObject) ((DERSequence) object.getObjectAt(2)).getObjectAt(0)).getObject();
                        userCertificates.add(cert.getDEREncoded());
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeCryptoException("Cannot get certificates from initial registration response");
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return userCertificates;
    }
}
