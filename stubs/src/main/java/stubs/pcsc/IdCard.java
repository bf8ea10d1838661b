/*
 * Stand-in for the Kazakh ID card (part of the PC/SC stand-in, see PcscProvider), as far as
 * kz.prilano.crypto.pcsc.idcard reads it: the master file holds EF 0301 with the IIN (12 ASCII
 * digits) and the data object DF01 with the document number; the ICAO application A0000002471001
 * holds EF.DG11 (file 010B, short id 0B) with the holder's names (UTF-8) and birth date (BCD
 * yyyyMMdd). The card answers SELECT (by file id or by name), READ BINARY (current file or short
 * id) and GET DATA.
 */
package stubs.pcsc;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.smartcardio.CommandAPDU;

final class IdCard extends StubCard {

    static final String IIN = "900315300125";
    static final String NUMBER = "012345678";
    static final String LAST_NAME = "ТЕСТОВ";
    static final String FIRST_NAME = "ТЕСТ";
    static final String MIDDLE_NAME = "ТЕСТОВИЧ";
    static final byte[] BIRTH_DATE = {0x19, (byte) 0x90, 0x03, 0x15};

    private static final byte[] AID = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};

    private final Map<Integer, byte[]> masterFiles = new HashMap<Integer, byte[]>();
    private final Map<Integer, byte[]> applicationFiles = new HashMap<Integer, byte[]>();
    private final Map<Integer, byte[]> dataObjects = new HashMap<Integer, byte[]>();

    private boolean inApplication;
    private byte[] currentFile;

    IdCard() {
        super("IDCARD");
        masterFiles.put(0x0301, IIN.getBytes(StandardCharsets.US_ASCII));
        dataObjects.put(0xDF01, NUMBER.getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream dg11 = new ByteArrayOutputStream();
        tlv(dg11, 0x5C, new byte[] {0x5F, 0x0E, 0x5F, 0x0F, 0x5F, 0x2B});
        tlv(dg11, 0x5F0E, LAST_NAME.getBytes(StandardCharsets.UTF_8));
        // the first 5F0F is the middle name, the second the first name
        tlv(dg11, 0x5F0F, MIDDLE_NAME.getBytes(StandardCharsets.UTF_8));
        tlv(dg11, 0x5F0F, FIRST_NAME.getBytes(StandardCharsets.UTF_8));
        tlv(dg11, 0x5F2B, BIRTH_DATE);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        tlv(file, 0x6B, dg11.toByteArray());
        applicationFiles.put(0x010B, file.toByteArray());
    }

    /** Tag (one or two bytes) and a one-byte length; every value here is under 128 bytes. */
    private static void tlv(ByteArrayOutputStream out, int tag, byte[] value) {
        if (tag > 0xFF) {
            out.write(tag >> 8);
        }
        out.write(tag);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    @Override
    void reset() {
        inApplication = false;
        currentFile = null;
    }

    @Override
    byte[] process(CommandAPDU c) throws Status {
        if (c.getCLA() != 0x00) {
            throw new Status(SW_CLA_NOT_SUPPORTED);
        }
        Map<Integer, byte[]> files = inApplication ? applicationFiles : masterFiles;
        switch (c.getINS()) {
            case 0xA4: // SELECT
                if (c.getP1() == 0x02) {
                    byte[] file = files.get(u16(c.getData(), 0));
                    if (file == null) {
                        throw new Status(SW_NOT_FOUND);
                    }
                    currentFile = file;
                } else if (c.getP1() == 0x04) {
                    if (!Arrays.equals(c.getData(), AID)) {
                        throw new Status(SW_NOT_FOUND);
                    }
                    inApplication = true;
                    currentFile = null;
                } else {
                    throw new Status(SW_WRONG_P1P2);
                }
                return new byte[0];
            case 0xB0: // READ BINARY
                int offset;
                if ((c.getP1() & 0x80) != 0) {
                    currentFile = null;
                    for (Map.Entry<Integer, byte[]> file : files.entrySet()) {
                        if ((file.getKey() & 0x1F) == (c.getP1() & 0x1F)) {
                            currentFile = file.getValue();
                        }
                    }
                    offset = c.getP2();
                } else {
                    offset = c.getP1() << 8 | c.getP2();
                }
                if (currentFile == null) {
                    throw new Status(SW_NOT_FOUND);
                }
                if (offset > currentFile.length) {
                    throw new Status(0x6B00);
                }
                return slice(currentFile, offset, Math.min(currentFile.length, offset + c.getNe()));
            case 0xCA: // GET DATA
                byte[] object = dataObjects.get(c.getP1() << 8 | c.getP2());
                if (object == null) {
                    throw new Status(SW_DATA_NOT_FOUND);
                }
                return object.clone();
            default:
                throw new Status(SW_INS_NOT_SUPPORTED);
        }
    }
}
