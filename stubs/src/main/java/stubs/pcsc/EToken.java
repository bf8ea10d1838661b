/*
 * Stand-in for the eToken with the Gamma Java applet (part of the PC/SC stand-in, see
 * PcscProvider), as far as kz.prilano.crypto.pcsc.etoken.TokenGammaJavaToken drives it to make a
 * key: SELECT of the applet, PIN verify (80 10 20) and key creation (80 11 20: type, name), whose
 * reply is X of the new public key, Y then coming from the same command with P1 24. Before the
 * SELECT proprietary commands answer 6D00; key creation needs the PIN (else 6414), a wrong PIN
 * answers 6413.
 */
package stubs.pcsc;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.smartcardio.CommandAPDU;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;

final class EToken extends StubCard {

    private static final byte[] AID = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x02, 0x03, 0x00};

    /** Key pairs by key name. */
    private final Map<String, AsymmetricCipherKeyPair> keys = new HashMap<String, AsymmetricCipherKeyPair>();
    private boolean selected;
    private boolean verified;

    EToken() {
        super("ETOKEN");
    }

    @Override
    void reset() {
        selected = false;
        verified = false;
    }

    @Override
    byte[] process(CommandAPDU c) throws Status {
        if (c.getCLA() == 0x00 && c.getINS() == 0xA4) {
            if (c.getP1() != 0x04 || !Arrays.equals(c.getData(), AID)) {
                throw new Status(SW_NOT_FOUND);
            }
            selected = true;
            return new byte[0];
        }
        if (c.getCLA() != 0x80 || !selected) {
            throw new Status(c.getCLA() == 0x80 || c.getCLA() == 0x00 ? SW_INS_NOT_SUPPORTED : SW_CLA_NOT_SUPPORTED);
        }
        byte[] d = c.getData();
        switch (c.getINS() << 8 | c.getP1()) {
            case 0x1020: // verify PIN
                verified = PIN.equals(new String(d, StandardCharsets.ISO_8859_1));
                if (!verified) {
                    throw new Status(GammaToken.SW_PIN_NOT_VERIFIED);
                }
                return new byte[0];
            case 0x1120: { // create key: type, name; reply X
                if (!verified) {
                    throw new Status(GammaToken.SW_NOT_AUTHENTICATED);
                }
                if (d.length == 0 || d[0] != 0x01 && d[0] != 0x04) {
                    throw new Status(SW_WRONG_DATA);
                }
                String name = name(d);
                if (keys.containsKey(name)) {
                    throw new Status(GammaToken.SW_OBJECT_EXISTS);
                }
                AsymmetricCipherKeyPair pair = Gost.generate();
                keys.put(name, pair);
                return Arrays.copyOf(Gost.publicKey(pair), 32);
            }
            case 0x1124: { // export the second half of the key: type, name; reply Y
                AsymmetricCipherKeyPair pair = keys.get(name(d));
                if (pair == null) {
                    throw new Status(GammaToken.SW_OBJECT_NOT_FOUND);
                }
                return Arrays.copyOfRange(Gost.publicKey(pair), 32, 64);
            }
            default:
                throw new Status(SW_INS_NOT_SUPPORTED);
        }
    }

    /** The name after the type byte and its 2-byte length. */
    private static String name(byte[] d) throws Status {
        return new String(slice(d, 3, 3 + u16(d, 1)), StandardCharsets.ISO_8859_1);
    }
}
