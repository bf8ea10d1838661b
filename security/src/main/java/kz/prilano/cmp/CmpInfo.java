/*
 * Static lookups that turn CMP integer codes into display text; any code without a case gives
 * "Unknown".
 */
package kz.prilano.cmp;

import kz.prilano.crypto.Info;

public class CmpInfo extends Info {

    /**
     * Maps PKI status codes 0–6; CertificationResponse installs the certificate on 0 or 1 and
     * reads a time on 3.
     */
    public static String codeToStatus(int code) {
        switch (code) {
            case 0:
                return "ACCEPTED";
            case 1:
                return "GRANTED_WITH_MODS";
            case 2:
                return "REJECTION";
            case 3:
                return "WAITING";
            case 4:
                return "REVOCATION_WARNING";
            case 5:
                return "REVOCATION_NOTIFICATION";
            case 6:
                return "KEY_UPDATE_WARNING";
            default:
                return "Unknown";
        }
    }

    /**
     * Maps CMP message type codes. CertificationResponse accepts only 3 and
     * CertificateConfirmationResponse accepts only 19, and 24 is the type
     * CertificateConfirmationRequest sets. The case order has no effect on the result.
     */
    public static String codeToResponseType(int code) {
        switch (code) {
            case 0:
                return "Initialization Req";
            case 1:
                return "Initialization Resp";
            case 2:
                return "Certification Req";
            case 3:
                return "Certification Resp";
            case 13:
                return "Cross-Cert.  Request";
            case 14:
                return "Cross-Cert.  Resp";
            case 7:
                return "Key Update Request";
            case 8:
                return "Key Update Response";
            case 11:
                return "Revocation Request";
            case 12:
                return "Revocation Response";
            case 19:
                return "Confirmation";
            case 25:
                return "Polling request";
            case 26:
                return "Polling response";
            case 24:
                return "Certificate confirm";
            case 21:
                return "General Message";
            case 22:
                return "General Response";
            case 23:
                return "Error Message";
            default:
                return "Unknown";
        }
    }

    /**
     * Returns Russian labels for operation codes: 0 is issue, 1 is revocation and 2 is update.
     */
    public static String operTypeToString(int code) {
        switch (code) {
            case 0:
                return "Выпуск";
            case 1:
                return "Отзыв";
            case 2:
                return "Обновление";
            default:
                return "Unknown";
        }
    }

    /**
     * Names only the transaction type codes listed; the other message codes, such as 3, give
     * "Unknown".
     */
    public static String transactionTypeToString(int code) {
        switch (code) {
            case 0:
                return "Initialization";
            case 2:
                return "Certification";
            case 4:
                return "PKCS #10 Cert.";
            case 7:
                return "Key Update";
            case 13:
                return "Cross-Cert.";
            case 21:
                return "General Message";
            case 9:
                return "Key Recovery";

            default:
                return "Unknown";
        }
    }

    /**
     * Returns Russian descriptions of transaction states. 0 is accepted for processing, 1 and 2
     * are processed and awaiting user or administrator confirmation, 3 is waiting for its
     * scheduled start and 4 is not processed because of errors.
     */
    public static String transactionStateToString(int code) {
        switch (code) {
            case 0:
                return "Принята в обработку";
            case 1:
                return "Обработана и ждет подтверждения пользователя";
            case 2:
                return "Обработана и ждет подтверждения администратора";
            case 3:
                return "Не обработана и ждет указанного времени начала обработки";
            case 4:
                return "Не обработана в связи с ошибками";
            default:
                return "Unknown";
        }
    }

}
