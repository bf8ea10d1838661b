/*
 * Reads personal data from a card that IdCard has already accepted. The constructor finds the
 * channel stored under the given reader name. getInfo then sends four fixed commands in order: two
 * reads that become the "iin" and "number" strings, a select, and a read whose tagged reply
 * readBlob parses into names and a birth date. Every step must answer 0x9000, and any failure,
 * including a missing channel, surfaces as a RuntimeException. byteAt and copyValue check offsets,
 * so a malformed reply throws InvalidParameterException and not an array index error.
 */
package kz.prilano.crypto.pcsc.idcard;

import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import kz.prilano.core.UtilCM;
import kz.prilano.core.utils.DateUtils;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class IdCardInfo {
    /**
     * Overwritten by each getInfo step, so after a call it holds the last reply received.
     */
    private ResponseAPDU respApdu = null;
    private CommandAPDU capdu = null;

    private IdCard idCard = null;
    private String selectedReader = null;

    private CardChannel selectedChannel = null;

    /**
     * The match is exact and case-sensitive. If no key matches, selectedChannel stays null and
     * getInfo later fails with a wrapped NullPointerException.
     */
    public IdCardInfo(IdCard idCard, String selectedReader) {
        this.idCard = idCard;
        this.selectedReader = selectedReader;

        Map map = idCard.getCards();
        for(Iterator iterators = map.entrySet().iterator(); iterators.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iterators.next();
            String key = (String) entry.getKey();
            if (key.equals(selectedReader))
                selectedChannel = (CardChannel) entry.getValue();
        }
    }

    /**
     * The result is a TreeMap, so keys iterate alphabetically. Values are Strings, except
     * birthDate, which is a Date or null.
     */
    public Map getInfo() {
        try {
            Map<String, Object> map = new TreeMap<>();
            // iin
            byte[] iin = {(byte)0x00, (byte)0xB0, (byte)0x00, (byte)0x00, (byte)0x0C}; // iin
            capdu = new CommandAPDU(iin);
            respApdu = selectedChannel.transmit(capdu);
            if (respApdu.getSW() == 0x9000) {
                // Decoded with the platform default charset, since no charset is given.
                map.put("iin", new String(respApdu.getData()));
            } else {
                throw new RuntimeException("Cannot get IIN. Error: " + respApdu.getSW());
            }
            // ID number
            byte[] number = {(byte)0x00, (byte)0xCA, (byte)0xDF, (byte)0x01, (byte)0x09}; // ID number
            capdu = new CommandAPDU(number);
            respApdu = selectedChannel.transmit(capdu);
            if (respApdu.getSW() == 0x9000) {
                map.put("number", new String(respApdu.getData()));
            } else {
                throw new RuntimeException("Cannot get ID number. Error: " + respApdu.getSW());
            }
            // The read of names and birth date is attempted only after this select returns 0x9000.
            byte[] selectNameAndBirthDate = {(byte)0x00, (byte)0xA4, (byte)0x04, (byte)0x0C, (byte)0x07,
                    (byte)0xA0, (byte)0x00, (byte)0x00, (byte)0x02, (byte)0x47, (byte)0x10, (byte)0x01};
            capdu = new CommandAPDU(selectNameAndBirthDate);
            respApdu = selectedChannel.transmit(capdu);
            if (respApdu.getSW() == 0x9000) {

            } else {
                throw new RuntimeException("Cannot select last name, first name, middle name, irth date. Error: " + respApdu.getSW());
            }

            byte[] nameAndBirthDate = {(byte)0x00, (byte)0xB0, (byte)0x8B, (byte)0x00, (byte)0x00}; // fio and birthDate
            capdu = new CommandAPDU(nameAndBirthDate);
            respApdu = selectedChannel.transmit(capdu);
            if (respApdu.getSW() == 0x9000) {
                // If the layout check in readBlob fails, every field is null, and those nulls go
                // into the map as they are.
                IdInfo idInfo = readBlob(respApdu.getData());
                map.put("lastName", idInfo.getLastName());
                map.put("firstName", idInfo.getFirstName());
                map.put("middleName", idInfo.getMiddleName());
                map.put("birthDate", idInfo.getBirthDate());
            } else {
                throw new RuntimeException("Cannot get last name, first name, middle name, birth date. Error: " + respApdu.getSW());
            }

            return map;
        } catch (Exception e) {
            // The RuntimeExceptions thrown above are also caught here, so callers see them nested
            // once more as the cause.
            throw new RuntimeException(e);
        }
    }

    private class IdInfo {
        private String lastName;
        private String firstName;
        private String middleName;
        private Date birthDate;

        public String getLastName() {
            return lastName;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        public String getFirstName() {
            return firstName;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public String getMiddleName() {
            return middleName;
        }

        public void setMiddleName(String middleName) {
            this.middleName = middleName;
        }

        public Date getBirthDate() {
            return birthDate;
        }

        public void setBirthDate(Date birthDate) {
            this.birthDate = birthDate;
        }
    }

    /**
     * Expects tag 0x6B and a one-byte length equal to the remaining bytes. The length byte is
     * compared as a signed value, so only bodies of 0..127 bytes are parsed. Any other layout
     * yields empty info, and an unknown tag inside throws; a 5F entry of another sub-tag is skipped.
     */
    private IdInfo readBlob(byte[] data) throws UnsupportedEncodingException {
        IdInfo idInfo = new IdInfo();

        int i = 0;
        int len = 0;
        byte[] blob = null;
        boolean next = false;
        // Example: for the reply 6B 03 5C 01 07, data[1] is 3 and length minus 2 is 3, so parsing
        // starts at index 2.
        if (data != null && data.length >= 2 && data[0] == (byte)0x6B && data[1] == data.length - 2) {
            i = 2;
            while (i < data.length) {
                switch (data[i]) {
                    case (byte)0xA0:
                        // An A0 entry is stepped over as a fixed 5 bytes, with no length read. If
                        // this jumps past the end, the loop simply ends.
                        i+=5;
                        break;
                    case (byte)0x5C:
                        // byteAt returns a signed byte, so a length of 0x80 or more is negative
                        // and copyValue throws. With length 2 at i=2, i becomes 6. The copied
                        // value is not stored in idInfo.
                        len = byteAt(data, i+1);
                        blob = copyValue(data, i+2, len);
                        i += 2 + len;
                        break;
                    case (byte)0x5F:
                        if (byteAt(data, i+1) == (byte)0x0E) {
                            len = byteAt(data, i+2);
                            blob = copyValue(data, i+3, len);
                            idInfo.setLastName(new String(blob, "UTF8"));
                        } else if (data[i+1] == (byte)0x2B) {
                            len = byteAt(data, i+2);
                            blob = copyValue(data, i+3, len);
                            // The date bytes are turned into text by UtilCM.array2hex and parsed
                            // with the pattern yyyyMMdd. A ParseException leaves birthDate null
                            // and prints the trace instead of failing.
                            String birthDateAsString = UtilCM.array2hex(blob);
                            Date birthDateAsDate = null;
                            try {
                                birthDateAsDate = DateUtils.getInstance().stringToDate(birthDateAsString, "yyyyMMdd");
                                idInfo.setBirthDate(birthDateAsDate);
                            } catch (ParseException e) {
                                idInfo.setBirthDate(null);
                                e.printStackTrace();
                            }
                        } else if (data[i+1] == (byte)0x0F) {
                            len = byteAt(data, i+2);
                            blob = copyValue(data, i+3, len);
                            // The first 0F entry becomes middleName and the second becomes
                            // firstName. A third entry overwrites middleName again, so the order
                            // of entries in the reply decides the mapping.
                            if (!next) {
                                idInfo.setMiddleName(new String(blob, "UTF8"));
                                next = true;
                            } else {
                                idInfo.setFirstName(new String(blob, "UTF8"));
                                next = false;
                            }
                        } else {
                            // A 5F entry with any other sub-tag is skipped by its length byte
                            // alone.
                            len = byteAt(data, i+2);
                        }
                        // A 5F entry has three header bytes: tag, sub-tag and length. With i=2 and
                        // len 4, i becomes 9.
                        i+=3+len;
                        break;
                    default:
                        // Any tag not handled above throws, including a zero padding byte.
                        throw new InvalidParameterException("Invalid parameter: " + UtilCM.toHexByte(data[i]));
                }
            }
        }

        return idInfo;
    }

    private static byte byteAt(byte[] data, int index) {
        if (index < 0 || index >= data.length) {
            throw new InvalidParameterException("Invalid offset: " + index);
        }
        return data[index];
    }

    /**
     * The check is written as len > data.length - offset so that offset + len cannot overflow int.
     */
    private static byte[] copyValue(byte[] data, int offset, int len) {
        if (len < 0 || offset < 0 || offset > data.length || len > data.length - offset) {
            throw new InvalidParameterException("Invalid length: " + len);
        }
        byte[] blob = new byte[len];
        System.arraycopy(data, offset, blob, 0, len);
        return blob;
    }
}
