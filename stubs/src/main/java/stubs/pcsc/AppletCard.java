/*
 * Stand-in for a token with a Gamma applet (part of the PC/SC stand-in, see PcscProvider): what
 * GammaToken and EToken share, the SELECT of the applet by its AID and the user PIN.
 */
package stubs.pcsc;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.smartcardio.CommandAPDU;

abstract class AppletCard extends StubCard {

    static final int SW_PIN_NOT_VERIFIED = 0x6413;
    static final int SW_NOT_AUTHENTICATED = 0x6414;
    static final int SW_OBJECT_NOT_FOUND = 0x6419;
    static final int SW_OBJECT_EXISTS = 0x7003;

    private final byte[] aid;
    private boolean selected;
    private boolean verified;

    AppletCard(String kind, byte[] aid) {
        super(kind);
        this.aid = aid;
    }

    @Override
    final void reset() {
        selected = false;
        verified = false;
    }

    @Override
    final byte[] process(CommandAPDU c) throws Status {
        if (c.getCLA() == 0x00 && c.getINS() == 0xA4) {
            if (c.getP1() != 0x04 || !Arrays.equals(c.getData(), aid)) {
                throw new Status(SW_NOT_FOUND);
            }
            selected = true;
            return new byte[0];
        }
        if (c.getCLA() != 0x80 || !selected) {
            throw new Status(c.getCLA() == 0x80 || c.getCLA() == 0x00 ? SW_INS_NOT_SUPPORTED : SW_CLA_NOT_SUPPORTED);
        }
        return command(c.getINS() << 8 | c.getP1(), c.getData());
    }

    /** The reply to a proprietary command of the selected applet: INS and P1, data. */
    abstract byte[] command(int insP1, byte[] d) throws Status;

    /** Verify PIN: data PIN. */
    final byte[] verify(byte[] d) throws Status {
        verified = PIN.equals(new String(d, StandardCharsets.ISO_8859_1));
        if (!verified) {
            throw new Status(SW_PIN_NOT_VERIFIED);
        }
        return new byte[0];
    }

    final void needPin() throws Status {
        if (!verified) {
            throw new Status(SW_NOT_AUTHENTICATED);
        }
    }

    /** A 2-byte length and the name bytes at offset. */
    static String name(byte[] d, int offset) throws Status {
        int length = u16(d, offset);
        return new String(slice(d, offset + 2, offset + 2 + length), StandardCharsets.ISO_8859_1);
    }
}
