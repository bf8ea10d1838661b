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
 * Класс для работы с ответом сервиса на запрос проверки состояния регистрации/перерегистрации
 */
public class PollingResponse extends CmpResponse {
    /**
     * Время проверки
     */
    private Integer checkAfter;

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
        Boolean processResponse = (Boolean) params.get("processResponse");
        if (processResponse == null) {
            processResponse = false;
        }

        String userPassword = (String) params.get("userPassword");
        if (userPassword != null && userPassword.trim().length() > 0) {
            //Генерация временной сессионной пары ключей с парольной защитой хранения ключей
            handleKey2 = TumarCspFunctions.cpGenKey(handleProv, 41050, 1);

            //Задание парольной защиты сессионной пары ключей
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 87, DataConverter.stringToByteArray(userPassword), 0);

            //Проверка ЭЦП ответа УЦ
            TumarCspFunctions.cpVerifySignature(handleProv, 0, response, response.length, handleKey2, "", 134217728);
        } else {
            //Импорт сертификата сервиса из контекста ответа
            byte[] serverCert = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, 26, 0);
            handleKey2 = TumarCspFunctions.cpImportKey(handleProv, serverCert, serverCert.length, 0, 0);

            //Проверка ЭЦП ответа УЦ по подписи
            TumarCspFunctions.cpVerifySignature(handleProv, 0, response, response.length, handleKey2, "", 134217728);
        }

        if (responseTypeCode == 1 || responseTypeCode == 3) {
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
            } else if (status == 2) {
                return true;
            } else if (processResponse && (responseTypeCode == 1 || responseTypeCode == 3)) {
                //Импорт абонентской пары ключей в присланном ответе
                if (handleKey1.longValue() != 0L) {
                    TumarCspFunctions.cpDestroyKey(handleProv, handleKey1);
                }
                handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, 2);
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, 26, response, 0);
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, 68, response, 0);
            }
        } else if (responseTypeCode == 26) {
            //Установка времени проверки
            try {
                byte[] checkAfterByte = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, 76, 0);
                checkAfter = UtilCM.byteToInt(checkAfterByte, 0, 1);
            } catch (Exception e) {
                checkAfter = null;
            }
        } else if (responseTypeCode == 22) {
            //Ответ принимается без дополнительной обработки
            return true;
        } else {
            throw new RuntimeCryptoException("Unknown polling response type: " + responseTypeCode);
        }

        return true;
    }

    /**
     * Метод получения времени проверки запроса
     *
     * @return время проверки запроса
     */
    public Integer getCheckAfter() {
        return checkAfter;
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
            throw new RuntimeCryptoException("Cannot get certificates from polling response");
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
