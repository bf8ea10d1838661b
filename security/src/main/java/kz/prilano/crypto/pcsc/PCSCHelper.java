/*
 * Detects which kind of smart-card token sits in the first PC/SC reader. It sends fixed command
 * byte sequences over javax.smartcardio and checks each response status word against
 * ErrorId.NO_ERROR. getAvaibleToken connects to the card and tries the probes in a fixed order:
 * isAppletLoaded for three of them, then isKzToken. The first success names the token.
 * listTerminals is a separate helper that picks readers by name.
 */
package kz.prilano.crypto.pcsc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kz.prilano.core.UtilCM;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

public class PCSCHelper {

    /**
     * Raw command bytes sent unchanged through CommandAPDU; a probe passes only when the card
     * answers with status NO_ERROR.
     */
    private static byte[] GAMMA_JACARTA_APPLET = {0x00, (byte) 0xA4, 0x04, 0x00, 0x0c,
            (byte) 0xA0, 0x00, (byte) 0x67, 0x61, (byte) 0x6d, (byte) 0x6d, (byte) 0x61, (byte) 0x74, (byte) 0x65, (byte) 0x63,
            (byte) 0x68,
            0x00
    };

    private static byte[] GAMMA_JAVA_TOKEN_APPLET = {0x00, (byte) 0xA4, 0x04, 0x00, 0x0A,
            0x00, 0x00, 0x00, (byte) 0x00, 0x00, 0x00, 0x01, 0x02, 0x03,
            0x00, 0x00
    };

    private static byte[] GAMMA_JAVA_SAFENET_APPLET = {0x00, (byte) 0xA4, 0x04, 0x00, 0x0C,
            (byte) 0xA0, 0x00, (byte) 0x67, 0x61, 0x6d, (byte) 0x6d, (byte) 0x61, (byte) 0x74, (byte) 0x65, (byte) 0x63, (byte) 0x68, 0x67,
            0x00
    };

    /**
     * isKzToken sends this before KZ_TOKEN_SERIAL, and both must succeed.
     */
    private static byte[] KZ_TOKEN_STATUS = {0x00, (byte) 0xCA, 0x01, (byte) 0x89, 0x26
    };

    private static byte[] KZ_TOKEN_SERIAL = {0x00, (byte) 0xCA, 0x01, (byte) 0x81, (byte) 0xFF
    };

    /**
     * Returns true only for status NO_ERROR. Any other status, or any exception while building or
     * sending the command, gives false after a printed message, so the caller can go on to the
     * next probe.
     */
    private static boolean isAppletLoaded(CardChannel ch, byte[] applet) {
        boolean ret = false;
        ResponseAPDU respApdu = null;
        CommandAPDU capdu = null;
        try {
            System.out.println("isAppletLoaded: " + UtilCM.array2hex(applet));
            capdu = new CommandAPDU(applet);
            respApdu = ch.transmit(capdu);
            if (respApdu.getSW() == ErrorId.NO_ERROR) {
                ret = true;
            } else {
                ret = false;
            }
        } catch (Exception e) {
            System.out.println("Exception: " + e.getMessage());
            ret = false;
        }
        return ret;
    }

    /**
     * Stops at the first command whose status is not NO_ERROR, so the serial command is sent only
     * after the status command has succeeded.
     */
    private static boolean isKzToken(CardChannel ch) {
        try {
            CommandAPDU capdu = new CommandAPDU(KZ_TOKEN_STATUS);
            ResponseAPDU respApdu = ch.transmit(capdu);
            if (respApdu.getSW() != ErrorId.NO_ERROR) {
                return false;
            }
            capdu = new CommandAPDU(KZ_TOKEN_SERIAL);
            respApdu = ch.transmit(capdu);
            if (respApdu.getSW() != ErrorId.NO_ERROR) {
                return false;
            }
            return true;
        } catch (Exception e) {
            System.out.println("Exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Lists the PC/SC terminals of the factory: all of them for a null or empty name, otherwise
     * only the terminal of exactly that name, so the list is empty when no reader has it.
     */
    public static List<CardTerminal> listTerminals(TerminalFactory factory, String name) throws CardException {
        List<CardTerminal> terminals = factory.terminals().list();
        if (name == null || name.length() == 0) {
            return terminals;
        }
        List<CardTerminal> ret = new ArrayList<CardTerminal>();
        for (CardTerminal terminal : terminals) {
            if (name.equals(terminal.getName())) {
                ret.add(terminal);
            }
        }
        return ret;
    }

    /**
     * The map holds at most one entry, keyed by token kind with the hex form of the card's ATR as
     * its value, and it is empty when no probe succeeds.
     */
    public static Map<String, String> getAvaibleToken() throws CardException {
        Map<String, String> tokenList = new LinkedHashMap<String, String>();
        TerminalFactory factory = TerminalFactory.getDefault();
        System.out.println("getToken avaible");

        List<CardTerminal> terminals = factory.terminals().list();
        // Only the first reader is used. An empty list makes get(0) throw
        // IndexOutOfBoundsException, and a failing connect propagates as CardException.
        CardTerminal terminal = terminals.get(0);
        Card sc = terminal.connect("*");
        CardChannel ch = sc.getBasicChannel();
        // All probes run on the same channel and the first success wins, so once one matches, the
        // later probes are not sent.
        if (isAppletLoaded(ch, GAMMA_JAVA_SAFENET_APPLET)) {
            tokenList.put("SAFENET", UtilCM.array2hex(sc.getATR().getBytes()));
        } else if (isAppletLoaded(ch, GAMMA_JAVA_TOKEN_APPLET)) {
            tokenList.put("ETOKEN", UtilCM.array2hex(sc.getATR().getBytes()));
        } else if (isAppletLoaded(ch, GAMMA_JACARTA_APPLET)) {
            tokenList.put("JACARTA", UtilCM.array2hex(sc.getATR().getBytes()));
        } else if (isKzToken(ch)) {
            tokenList.put("KAZTOKEN", UtilCM.array2hex(sc.getATR().getBytes()));
        }
        return tokenList;
    }
}
