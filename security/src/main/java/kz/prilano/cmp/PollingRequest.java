package kz.prilano.cmp;

import java.util.Map;

import kz.prilano.core.UtilCM;
import kz.prilano.tumarcsp.DataConverter;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Класс для работы с запросом проверки состояния регистрации/перерегистрации
 */
public class PollingRequest extends CmpRequest {
    /**
     * Метод создания запроса
     *
     * @return запрос в байтовом виде
     */
    @Override
    protected byte[] create(Map params) {
        String tId = (String) params.get("transactionId");

        if (tId == null || tId.trim().length() == 0) {
            throw new NullPointerException("parameter transactionId is required");
        }

        //Добавление абонентской пары ключей
        handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);

        //Генерация сессионной пары ключей для контекста транзакции
        handleKey2 = TumarCspFunctions.cpGenKey(handleProv, 41050, 1);

        //Добавление контекста транзакции
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 81, tId.getBytes(), 0);

        //Установка типа сообщения контекста транзакции
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 80, UtilCM.intToByte(25, LibraryWrapper.SUN_CPU_ENDIAN), 0);

        //Добавление OID запроса
        String genOid = (String)params.get("genOid");
        if (genOid != null && genOid.trim().length() > 0) {
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 90, "1.3.6.1.5.5.7.4.50.3".getBytes(), 0);
        }

        //Добавление контекста транзакции о сертификате ключа проверки ЭЦП сервиса
        if (serverCertificate != null && serverCertificate.length > 0) {
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 89, serverCertificate, 0);
        }


        String uid = (String) params.get("uid");
        String userPassword = (String) params.get("userPassword");
        if (uid != null && uid.trim().length() > 0 && userPassword != null && userPassword.trim().length() > 0) {
            //Задание параметра парольной защиты в качестве параметра контекста транзакции
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 84, UtilCM.intToByte(32772, LibraryWrapper.SUN_CPU_ENDIAN), 0);

            //Задание параметра парольной защиты в качестве параметра контекста транзакции
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 85, UtilCM.intToByte(32811, LibraryWrapper.SUN_CPU_ENDIAN), 0);

            //Задание текстового id регистрационной записи в качестве параметра контекста транзакции
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 86, uid.getBytes(), 0);

            //Задание пароля для регистрационной записи в качестве параметра контекста транзакции
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 87, DataConverter.stringToByteArray(userPassword), 0);

            //Формирование запроса с парольной защитой
            request = TumarCspFunctions.cpExportKeyData(handleProv, handleKey1, handleKey2, 57, 0);
        } else {
            //Указание на ключ АПК, которым будет подписываться запрос
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 88, UtilCM.addressToByte(handleKey1, LibraryWrapper.SUN_CPU_ENDIAN), 0);

            //Формирование запроса, подписанного ключом АПК
            request = TumarCspFunctions.cpExportKeyData(handleProv, 0, handleKey2, 57, 1048576);
        }

        return request;
    }
}
