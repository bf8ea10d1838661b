/*
 * Builds a key-update request for the certificate authority through the crypto provider. It checks
 * the parameters, takes one or two user certificates, and formats the new key's registration date.
 * It then fills a session key pair used as the transaction context with the message type, the
 * date, the signing user key, an optional server certificate and each imported user certificate,
 * and exports it as the request. The user key and session pair stay in inherited fields, while the
 * certificate handles imported here are destroyed before returning.
 */
package kz.prilano.cmp;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kz.prilano.core.UtilCM;
import kz.prilano.core.utils.DateUtils;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Класс для работы с запросом на обновление ключей
 */
public class KeyUpdateRequest extends CmpRequest {
    /**
     * Метод создания запроса
     *
     * @return запрос в байтовом виде
     */
    @Override
    protected byte[] create(Map params) {
        // Collects each imported certificate handle so the finally block can destroy them even if
        // a later provider call throws.
        List<Number> hNewKeyList = new LinkedList<Number>();
        try {
            //Парсинг параметров
            Date notAfter = (Date) params.get("notAfter");
            if (notAfter == null) {
                throw new NullPointerException("parameter notAfter is required");
            }
            List<byte[]> userCertificates = (List<byte[]>) params.get("userCertificates");
            if (userCertificates != null) {
                // A supplied list must hold exactly one or two certificates, so an empty list is
                // rejected rather than ignored.
                if (userCertificates.size() != 1 && userCertificates.size() != 2) {
                    throw new IllegalArgumentException("Size of userCertificates must be from 1 to 2");
                }
            } else {
                // Used only when no list is given; at least one of the two certificates must be
                // present.
                byte[] userExchCertificate = (byte[]) params.get("userExchCertificate");
                byte[] userSignCertificate = (byte[]) params.get("userSignCertificate");
                if (userExchCertificate == null && userSignCertificate == null) {
                    throw new IllegalArgumentException("Parameter userExchCertificate or userSignCertificate is required");
                }
                // The exchange certificate is added before the signing one, so this order is the
                // order in which they enter the transaction context.
                userCertificates = new ArrayList<byte[]>();

                if (userExchCertificate != null) {
                    userCertificates.add(userExchCertificate);
                }
                if (userSignCertificate != null) {
                    userCertificates.add(userSignCertificate);
                }
            }

            //Приведение даты регистрации в соответствие с форматом
            byte[] dateInBytes = null;
            try {
                // The pattern gives a four-digit year, five two-digit fields and the 'Z', so 4 +
                // 10 + 1 = 15 characters, the count copied into newDate below.
                String stringDate = DateUtils.getInstance().dateToString(notAfter, "yyyyMMddHHmmss'Z'");
                dateInBytes = stringDate.getBytes("cp1251");
            } catch (Exception e) {
                e.printStackTrace();
                // The cause is only printed, so the caller sees just this generic message.
                throw new RuntimeException("Cannot format date to bytes");
            }

            //Добавление абонентской пары ключей
            handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);

            //Генерация сессионной пары ключей для контекста транзакции
            handleKey2 = TumarCspFunctions.cpGenKey(handleProv, 41050, 1);

            //Установка типа сообщения контекста транзакции
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 80, UtilCM.intToByte(7, LibraryWrapper.SUN_CPU_ENDIAN), 0);

            //Задание даты регистрации нового ключа в качестве параметра контекста транзакции
            byte[] dateType = {0x30, 0x11, (byte) 0x81, 0xf};
            // 19 bytes hold the 4-byte prefix followed by the 15 date bytes.
            byte[] newDate = new byte[19];
            System.arraycopy(dateType, 0, newDate, 0, 4);
            System.arraycopy(dateInBytes, 0, newDate, 4, 15);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 154, newDate, 0);

            //Указание на ключ АПК, которым будет подписываться запрос
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 88, UtilCM.addressToByte(handleKey1, LibraryWrapper.SUN_CPU_ENDIAN), 0);

            //Добавление контекста транзакции о сертификате ключа проверки ЭЦП сервиса
            if (serverCertificate != null && serverCertificate.length > 0) {
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 89, serverCertificate, 0);
            }

            //Импорт сертификатов абонента и добавление их в контекст транзакции
            for (int i = 0; i < userCertificates.size(); i++) {
                // Each certificate is imported as its own key handle, and that handle's address is
                // passed to the context in the platform byte order.
                Number hNewKey = TumarCspFunctions.cpImportKey(handleProv, userCertificates.get(i), userCertificates.get(i).length, 0, 0);
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 79, UtilCM.addressToByte(hNewKey, LibraryWrapper.SUN_CPU_ENDIAN), 0);
                hNewKeyList.add(i, hNewKey);
            }

            //Экспорт запроса
            request = TumarCspFunctions.cpExportKeyData(handleProv, 0, handleKey2, 57, 0);

            return request;
        } finally {
            // Only the temporary certificate handles are released here; handleKey1 and handleKey2
            // are left for later use.
            if (hNewKeyList != null && hNewKeyList.size() > 0) {
                for (Number hNewKey : hNewKeyList) {
                    if (hNewKey.longValue() != 0L) {
                        TumarCspFunctions.cpDestroyKey(handleProv, hNewKey);
                    }
                }
            }
        }
    }
}
