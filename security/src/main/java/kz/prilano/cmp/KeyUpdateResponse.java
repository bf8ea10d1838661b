package kz.prilano.cmp;

import java.util.Date;
import java.util.Map;

import kz.prilano.core.UtilCM;
import kz.prilano.core.utils.DateUtils;
import kz.prilano.crypto.RuntimeCryptoException;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Класс для работы с ответом на запрос обновления абонентского ключа
 */
public class KeyUpdateResponse extends CmpResponse {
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
        if (responseTypeCode == 8) {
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
            throw new RuntimeCryptoException("Unknown certification response type: " + responseTypeCode);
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
}
