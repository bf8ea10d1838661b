/*
 * Stand-in for the eToken with the Gamma Java applet (part of the PC/SC stand-in, see
 * PcscProvider), as far as kz.prilano.crypto.pcsc.etoken.TokenGammaJavaToken drives it to make a
 * key: SELECT of the applet, PIN verify (80 10 20) and key creation (80 11 20: type, name), whose
 * reply is X of the new public key, Y then coming from the same command with P1 24. Before the
 * SELECT proprietary commands answer 6D00; key creation needs the PIN (else 6414), a wrong PIN
 * answers 6413.
 */
package stubs.pcsc;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;

final class EToken extends AppletCard {

    private static final byte[] AID = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x02, 0x03, 0x00};

    /** Key pairs by key name. */
    private final Map<String, AsymmetricCipherKeyPair> keys = new HashMap<String, AsymmetricCipherKeyPair>();

    EToken() {
        super("ETOKEN", AID);
    }

    @Override
    byte[] command(int insP1, byte[] d) throws Status {
        switch (insP1) {
            case 0x1020: // verify PIN
                return verify(d);
            case 0x1120: { // create key: type, name; reply X
                needPin();
                if (d.length == 0 || d[0] != 0x01 && d[0] != 0x04) {
                    throw new Status(SW_WRONG_DATA);
                }
                String name = name(d, 1);
                if (keys.containsKey(name)) {
                    throw new Status(SW_OBJECT_EXISTS);
                }
                AsymmetricCipherKeyPair pair = Gost.generate();
                keys.put(name, pair);
                return Arrays.copyOf(Gost.publicKey(pair), 32);
            }
            case 0x1124: { // export the second half of the key: type, name; reply Y
                AsymmetricCipherKeyPair pair = keys.get(name(d, 1));
                if (pair == null) {
                    throw new Status(SW_OBJECT_NOT_FOUND);
                }
                return Arrays.copyOfRange(Gost.publicKey(pair), 32, 64);
            }
            default:
                throw new Status(SW_INS_NOT_SUPPORTED);
        }
    }
}
