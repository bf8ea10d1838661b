/*
 * Turns the integer codes of a server's certificate-service replies into readable English text for
 * logs and messages. It offers two independent static lookups. One gives the failure reason of a
 * response that is not a success, and the other gives the name of a message type. Each lookup is a
 * plain switch with no shared state, so the lookups can be called in any order and from any
 * thread. A code outside a table's known values yields the text "Unknown" rather than an
 * exception.
 */
package kz.prilano.core;

/**
 * Holds only static lookups, so callers use Info.codeToFail and Info.codeToResponseType directly
 * without creating an instance.
 */
public class Info {
    /**
     * Данная функция создана с целью получения статуса ответа сервера для Not SUCCESS ответов
     *
     * @param fail - несущий код статуса
     * @return String с полной расшифровкой значения ответа
     */
    static public String codeToFail(int fail) {
        // Every branch below, including default, assigns s before the break, so the empty starting
        // value is never what the method returns.
        String s = "";
        // The known failure codes form the unbroken range 0 to 26, so each code is the position of
        // its reason. For example, codeToFail(14) returns the text about the TSA's time source,
        // and codeToFail(27) or codeToFail(-1) falls through to "Unknown".
        switch (fail) {
            case 0:
                s = "unrecognized or unsupported Algorithm Identifier";
                break;
            case 1:
                s = "integrity check failed (e.g., signature did not verify)";
                break;
            case 2:
                s = "transaction not permitted or supported";
                break;
            case 3:
                s = "messageTime was not sufficiently close to the system time, as defined by local policy";
                break;
            case 4:
                s = "no certificate could be found matching the provided criteria";
                break;
            case 5:
                s = "the data submitted has the wrong format";
                break;
            case 6:
                s = "the authority indicated in the request is different from the one creating the response token";
                break;
            case 7:
                s = "the requester's data is incorrect (for notary services)";
                break;
            case 8:
                s = "when the timestamp is missing but should be there (by policy)";
                break;
            case 9:
                s = "the proof-of-possession failed";
                break;
            case 10:
                s = "the certificate has already been revoked";
                break;
            case 11:
                s = "the certificate has already been confirmed";
                break;
            case 12:
                s = "invalid integrity, password based instead of signature or vice versa";
                break;
            case 13:
                s = "invalid recipient nonce, either missing or wrong value";
                break;
            case 14:
                s = "the TSA's time source is not available";
                break;
            case 15:
                s = "the requested TSA policy is not supported by the TSA";
                break;
            case 16:
                s = "the requested extension is not supported by the TSA";
                break;
            case 17:
                s = "the additional information requested could not be understood or is not available";
                break;
            case 18:
                s = "invalid sender nonce, either missing or wrong size";
                break;
            case 19:
                s = "invalid certificate template or missing mandatory information";
                break;
            case 20:
                s = "signer of the message unknown or not trusted";
                break;
            case 21:
                s = "the transaction identifier is already in use";
                break;
            case 22:
                s = "the version of the message is not supported";
                break;
            case 23:
                s = "not authorised";
                break;
            case 24:
                s = "the request cannot be handled due to system unavailability";
                break;
            case 25:
                s = "the request cannot be handled due to system failure";
                break;
            case 26:
                s = "certificate cannot be issued because a duplicate certificate already exists";
                break;
            // Catches every code outside 0 to 26, so a code added by the server later still yields
            // a string instead of null.
            default:
                s = "Unknown";
                break;
        }
        return s;
    }

    /**
     * Текстовое название типа сообщения по его коду
     *
     * @param b - код типа сообщения
     * @return название типа или "Unknown"
     */
    static public String codeToResponseType(int b) {
        // As in codeToFail, the starting value is always replaced by a case or by the default
        // branch.
        String s = "";
        // Unlike the failure table, the type codes are sparse. The values 4, 5, 6, 9, 10, 15 to 18
        // and 20 have no case here, so codeToResponseType(5) returns "Unknown" even though 5 lies
        // between known codes. Codes 0 to 3 alternate request and response, as do 7 and 8, 11 and
        // 12, 13 and 14, and 21 and 22.
        switch (b) {
            case 0:
                s = "Initialization Req";
                break;
            case 1:
                s = "Initialization Resp";
                break;
            case 2:
                s = "Certification Req";
                break;
            case 3:
                s = "Certification Resp";
                break;
            case 7:
                s = "Key Update Request";
                break;
            case 8:
                s = "Key Update Response";
                break;
            case 11:
                s = "Revocation Request";
                break;
            case 12:
                s = "Revocation Response";
                break;
            case 13:
                s = "Cross-Cert.  Request";
                break;
            case 14:
                s = "Cross-Cert.  Resp";
                break;
            case 19:
                s = "Confirmation";
                break;
            case 21:
                s = "General Message";
                break;
            case 22:
                s = "General Response";
                break;
            case 23:
                s = "Error Message";
                break;
            case 24:
                s = "Certificate confirm";
                break;
            case 25:
                s = "Polling request";
                break;
            case 26:
                s = "Polling response";
                break;
            // Handles every unlisted or negative code. Because it is the last clause, the missing
            // break has no effect on the result.
            default:
                s = "Unknown";
        }
        // The returned text is a fixed literal, so callers can compare it with "Unknown" to detect
        // an unmapped type code.
        return s;
    }

}
