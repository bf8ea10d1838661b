/*
 * Turns numeric fail-info codes and key-usage bit fields into readable English text. codeToFail
 * maps a single number to its message, and keyUsageToString decodes set bits into a
 * comma-separated list of purpose names. Both are stateless static lookups.
 */
package kz.prilano.crypto;

public class Info {
    /**
     * Returns fail info code to description
     * @param code fail info code
     * @return Description of fail info code
     */
    public static String codeToFail(int code){
        // code is a position number, not a bit mask. Each of 0 through 26 has a text, and any
        // other value, negatives included, gives "Unknown".
        switch(code){
            case 0:
                return "unrecognized or unsupported Algorithm Identifier";
            case 1:
                return "integrity check failed (e.g., signature did not verify)";
            case 2:
                return "transaction not permitted or supported";
            case 3:
                return "messageTime was not sufficiently close to the system time, as defined by local policy";
            case 4:
                return "no certificate could be found matching the provided criteria";
            case 5:
                return "the data submitted has the wrong format";
            case 6:
                return "the authority indicated in the request is different from the one creating the response token";
            case 7:
                return "the requester's data is incorrect (for notary services)";
            case 8:
                return "when the timestamp is missing but should be there (by policy)";
            case 9:
                return "the proof-of-possession failed";
            case 10:
                return "the certificate has already been revoked";
            case 11:
                return "the certificate has already been confirmed";
            case 12:
                return "invalid integrity, password based instead of signature or vice versa";
            case 13:
                return "invalid recipient nonce, either missing or wrong value";
            case 14:
                return "the TSA's time source is not available";
            case 15:
                return "the requested TSA policy is not supported by the TSA";
            case 16:
                return "the requested extension is not supported by the TSA";
            case 17:
                return "the additional information requested could not be understood or is not available";
            case 18:
                return "invalid sender nonce, either missing or wrong size";
            case 19:
                return "invalid certificate template or missing mandatory information";
            case 20:
                return "signer of the message unknown or not trusted";
            case 21:
                return "the transaction identifier is already in use";
            case 22:
                return "the version of the message is not supported";
            case 23:
                return "not authorised";
            case 24:
                return "the request cannot be handled due to system unavailability";
            case 25:
                return "the request cannot be handled due to system failure";
            case 26:
                return "certificate cannot be issued because a duplicate certificate already exists";
            default:
                return "Unknown";
        }
    }

    /**
     * Converts key usage code to possible purpose description
     * @param code key usage code
     * @return description of possible purposes
     */
    public static String keyUsageToString(int code){
        // Bits are tested from 0x80 down to 0x01 for the first eight purposes, matching the
        // trailing numbers 0 to 7, and decipherOnly is read from bit 15. For 0x86 (134), bits 7, 2
        // and 1 are set, which gives "digitalSignature, keyCertSign, cRLSign".
        StringBuilder stringBuilder = new StringBuilder("");
        // The int is widened to long for the test, and each mask has a single bit, so the result
        // is either 0 or that positive bit value.
        if((code & (1L<<7))>0){ //0
            stringBuilder.append("digitalSignature, ");
        }if((code & (1L<<6))>0){ //1
            stringBuilder.append("nonRepudiation, ");
        }if((code & (1L<<5))>0){ //2
            stringBuilder.append("keyEncipherment, ");
        }if((code & (1L<<4))>0){ //3
            stringBuilder.append("dataEncipherment, ");
        }if((code & (1L<<3))>0){ //4
            stringBuilder.append("keyAgreement, ");
        }if((code & (1L<<2))>0){ //5
            stringBuilder.append("keyCertSign, ");
        }if((code & (1L<<1))>0){ //6
            stringBuilder.append("cRLSign, ");
        }if((code & (1L))>0){ //7
            stringBuilder.append("encipherOnly, ");
        }if((code & (1L<<15))>0){ //8
            stringBuilder.append("decipherOnly, ");
        }
        // Every name was appended with ", ", so the last two characters are cut. When no bit
        // matched the builder is empty, and an empty string is returned.
        if(stringBuilder.length()>0){
            stringBuilder.delete(stringBuilder.length()-2, stringBuilder.length());
        }
        return stringBuilder.toString();
    }
}
