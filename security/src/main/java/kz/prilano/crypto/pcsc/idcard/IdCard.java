/*
 * Scans every terminal that the default PC/SC factory lists, connects to each one holding a card,
 * and sends one fixed command on its basic channel. A card whose terminal answers with status
 * 0x9000 is stored by terminal name, either directly or after the follow-up command when SW1 is
 * 0x61. Other cards are reported to standard error and left out. IdCardInfo reads the resulting
 * name-sorted map through getCards to find a reader's channel.
 */
package kz.prilano.crypto.pcsc.idcard;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

public class IdCard {
    /**
     * Only channels whose card accepted the command are stored, sorted by terminal name through
     * the TreeMap.
     */
    private Map<String, CardChannel> cards = new TreeMap<>();

    public IdCard() {
        try {
            TerminalFactory factory = TerminalFactory.getDefault();
            List cardTerminals = factory.terminals().list();
            Iterator iterator = cardTerminals.iterator();
            while (iterator.hasNext()) {
                CardTerminal terminal = (CardTerminal) iterator.next();
                // Terminals without a card are skipped silently.
                if (terminal.isCardPresent()) {
                    // "*" lets the connection use any protocol the card offers.
                    Card sc = terminal.connect("*");
                    CardChannel cardChannel = sc.getBasicChannel();
                    // select
                    byte[] select = {(byte)0x00, (byte)0xA4, (byte)0x02, (byte)0x0C, (byte)0x02, (byte)0x03, (byte)0x01};
                    byte[] next = {(byte)0x00, (byte)0xC0, (byte)0x00, (byte)0x00, (byte)0x00};
                    CommandAPDU capdu = new CommandAPDU(select);
                    ResponseAPDU respApdu = cardChannel.transmit(capdu);
                    if (respApdu.getSW() == 0x9000) {
                        cards.put(terminal.getName(), cardChannel);
                    } else if (respApdu.getSW1() == 0x61) {
                        capdu = new CommandAPDU(next);
                        respApdu = cardChannel.transmit(capdu);
                        if (respApdu.getSW() == 0x9000) {
                            cards.put(terminal.getName(), cardChannel);
                        } else {
                            System.err.println(terminal.getName() + " error: " + respApdu.getSW());
                        }
                    } else {
                        System.err.println(terminal.getName() + " error: " + respApdu.getSW());
                    }
                }
            }
        } catch (Exception e) {
            // One failing terminal aborts the whole scan, so no IdCard is built, even if other
            // terminals had already connected.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the field itself, so changes made by a caller alter this instance's map.
     */
    public Map getCards() {
        return cards;
    }

    public void disconnect() {

    }
}
