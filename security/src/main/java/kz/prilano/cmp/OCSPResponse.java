package kz.prilano.cmp;

import java.util.Map;

import kz.prilano.core.UtilCM;
import kz.prilano.crypto.RuntimeCryptoException;
import kz.prilano.tumarcsp.ProfileParams;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Класс для работы с ответом от OCSP службы
 */
public class OCSPResponse {
    /**
     * Статус действительности сертификата
     */
    protected int status;

    /**
     * Метод проверки ответа от OCSP службы
     *
     * @return результат проверки ответа
     */
    public boolean verifyResponse(Map params) {
        Number handleProv = 0, handleKey = 0;
        try {
            //Парсинг параметров
            String profile = (String) params.get("profile");
            if (profile == null || profile.trim().length() == 0) {
                throw new NullPointerException("parameter profile is required");
            }
            byte[] response = (byte[]) params.get("response");

            if (ProfileParams.isProfile(profile)) {
                profile = ProfileParams.getProfileName(profile, true);
                if(response.length==5)throw  new RuntimeCryptoException("Bad response type");
            }
            handleProv = TumarCspFunctions.cpAcquireContext(profile, 64);

            handleKey = TumarCspFunctions.cpImportKey(handleProv, response, response.length, 0, 0);

            //Считывание статуса запроса
            byte[] type = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey, 123, 0);
            status = UtilCM.byteToInt(type, 0, 1);

            //Считывание сертификата ОСSP службы
            byte[] cert = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey, 26, 0);

            //Освобождение ключа из импортированного контекста
            if (handleKey.longValue() != 0L) {
                TumarCspFunctions.cpDestroyKey(handleProv, handleKey);
            }

            //Импорт ключа из сертификата как публичного ключа
            handleKey = TumarCspFunctions.cpImportKey(handleProv, cert, cert.length, 0, 0);

            //Проверка подписи ответа
            TumarCspFunctions.cpVerifySignature(handleProv, 0, response, response.length, handleKey, "", 268435456);

            return status == 0;
        } finally {
            if (handleKey.longValue() != 0L) {
                TumarCspFunctions.cpDestroyKey(handleProv, handleKey);
            }
            if (handleProv.longValue() != 0L) {
                TumarCspFunctions.cpReleaseContext(handleProv, 0);
            }
        }
    }

    /**
     * Метод получения статуса запроса
     *
     * @return статус запроса
     */
    public int getStatus() {
        return status;
    }
}
