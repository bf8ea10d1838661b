/*
 * Stand-in for a smart card in a PC/SC reader (part of the PC/SC stand-in, see PcscProvider): the
 * common part of the stand-in cards. A card answers one command APDU at a time with its reply data
 * and a status word; the kinds are IdCard, GammaToken (JaCarta, SafeNet), EToken and KazToken.
 */
package stubs.pcsc;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.smartcardio.CommandAPDU;

abstract class StubCard {

    /** All stand-in cards speak T=1. */
    static final String PROTOCOL = "T=1";

    static final int SW_OK = 0x9000;
    static final int SW_WRONG_LENGTH = 0x6700;
    static final int SW_WRONG_DATA = 0x6A80;
    static final int SW_NOT_FOUND = 0x6A82;
    static final int SW_WRONG_P1P2 = 0x6A86;
    static final int SW_DATA_NOT_FOUND = 0x6A88;
    static final int SW_INS_NOT_SUPPORTED = 0x6D00;
    static final int SW_CLA_NOT_SUPPORTED = 0x6E00;

    /** The user PIN every stand-in token starts with. */
    static final String PIN = "12345678";

    private final byte[] atr;

    StubCard(String kind) {
        // 3B, T0 = number of historical bytes without interface bytes, then the kind in ASCII
        byte[] history = kind.getBytes(StandardCharsets.US_ASCII);
        atr = new byte[2 + history.length];
        atr[0] = 0x3B;
        atr[1] = (byte) history.length;
        System.arraycopy(history, 0, atr, 2, history.length);
    }

    static StubCard create(String kind) {
        switch (kind) {
            case "IDCARD":
                return new IdCard();
            case "JACARTA":
                return new GammaToken(kind, GammaToken.JACARTA_AID, true);
            case "SAFENET":
                return new GammaToken(kind, GammaToken.SAFENET_AID, false);
            case "ETOKEN":
                return new EToken();
            case "KAZTOKEN":
                return new KazToken();
            default:
                throw new IllegalArgumentException("Unknown stand-in card kind: " + kind);
        }
    }

    byte[] atr() {
        return atr.clone();
    }

    /** Power-up state: nothing selected, no PIN verified. */
    abstract void reset();

    /** The reply data of a command that succeeds; an error is thrown as its status word. */
    abstract byte[] process(CommandAPDU command) throws Status;

    /** The reply to one command: data and status word. */
    final byte[] transmit(CommandAPDU command) {
        byte[] data;
        int sw = SW_OK;
        try {
            data = process(command);
        } catch (Status status) {
            data = new byte[0];
            sw = status.sw;
        }
        byte[] reply = Arrays.copyOf(data, data.length + 2);
        reply[data.length] = (byte) (sw >> 8);
        reply[data.length + 1] = (byte) sw;
        return reply;
    }

    /** An error status word as the card's answer. */
    static final class Status extends Exception {
        private static final long serialVersionUID = 1L;
        final int sw;

        Status(int sw) {
            super(Integer.toHexString(sw));
            this.sw = sw;
        }
    }

    static int u16(byte[] data, int offset) throws Status {
        if (offset + 2 > data.length) {
            throw new Status(SW_WRONG_LENGTH);
        }
        return (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
    }

    static byte[] u16(int value) {
        return new byte[] {(byte) (value >> 8), (byte) value};
    }

    static byte[] slice(byte[] data, int from, int to) throws Status {
        if (from < 0 || from > to || to > data.length) {
            throw new Status(SW_WRONG_LENGTH);
        }
        return Arrays.copyOfRange(data, from, to);
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] ret = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, ret, a.length, b.length);
        return ret;
    }
}
