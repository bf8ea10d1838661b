/*
 * Stand-in for a PC/SC card reader with a card inserted (part of the PC/SC stand-in, see
 * PcscProvider). The readers are the system property stubs.pcsc.readers, read at every listing:
 * entries "reader name=KIND" separated by ';', KIND one of IDCARD, JACARTA, SAFENET, ETOKEN,
 * KAZTOKEN; DEFAULT_READERS when the property is not set. A card lives as long as the JVM and keeps
 * what is written to it; the same name and kind give the same card again. Each connect resets the
 * card (no PIN verified, no applet selected), as after a power-up. A connection whose reader has
 * left the property answers CardException, as when the card is pulled out.
 */
package stubs.pcsc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

final class Reader extends CardTerminal {

    static final String PROPERTY = "stubs.pcsc.readers";
    static final String DEFAULT_READERS =
            "KazToken 0=KAZTOKEN;JaCarta 0=JACARTA;SafeNet 0=SAFENET;eToken 0=ETOKEN;ID card 0=IDCARD";

    private static final Map<String, StubCard> CARDS = new ConcurrentHashMap<String, StubCard>();

    private final String name;
    private final StubCard card;

    private Reader(String name, StubCard card) {
        this.name = name;
        this.card = card;
    }

    static List<Reader> configured() {
        List<Reader> readers = new ArrayList<Reader>();
        for (String entry : System.getProperty(PROPERTY, DEFAULT_READERS).split(";")) {
            int eq = entry.lastIndexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException(PROPERTY + ": not \"reader=KIND\": " + entry);
            }
            String name = entry.substring(0, eq).trim();
            String kind = entry.substring(eq + 1).trim().toUpperCase();
            StubCard card = CARDS.computeIfAbsent(name + "=" + kind, k -> StubCard.create(kind));
            readers.add(new Reader(name, card));
        }
        return readers;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isCardPresent() {
        return true;
    }

    @Override
    public Card connect(String protocol) {
        synchronized (card) {
            card.reset();
        }
        return new Connection();
    }

    @Override
    public boolean waitForCardPresent(long timeout) {
        return true;
    }

    @Override
    public boolean waitForCardAbsent(long timeout) {
        throw new UnsupportedOperationException("waitForCardAbsent");
    }

    /** One connection to the card; the basic channel is its only channel. */
    private final class Connection extends Card {

        private final CardChannel channel = new CardChannel() {
            @Override
            public Card getCard() {
                return Connection.this;
            }

            @Override
            public int getChannelNumber() {
                return 0;
            }

            @Override
            public ResponseAPDU transmit(CommandAPDU command) throws CardException {
                if (!System.getProperty(PROPERTY, DEFAULT_READERS).contains(name + "=")) {
                    throw new CardException("No card in " + name);
                }
                synchronized (card) {
                    return new ResponseAPDU(card.transmit(command));
                }
            }

            @Override
            public int transmit(ByteBuffer command, ByteBuffer response) {
                throw new UnsupportedOperationException("transmit(ByteBuffer, ByteBuffer)");
            }

            @Override
            public void close() {
                throw new IllegalStateException("Cannot close the basic channel");
            }
        };

        @Override
        public ATR getATR() {
            return new ATR(card.atr());
        }

        @Override
        public String getProtocol() {
            return StubCard.PROTOCOL;
        }

        @Override
        public CardChannel getBasicChannel() {
            return channel;
        }

        @Override
        public CardChannel openLogicalChannel() {
            throw new UnsupportedOperationException("openLogicalChannel");
        }

        @Override
        public void beginExclusive() {
            throw new UnsupportedOperationException("beginExclusive");
        }

        @Override
        public void endExclusive() {
            throw new UnsupportedOperationException("endExclusive");
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) {
            throw new UnsupportedOperationException("transmitControlCommand");
        }

        @Override
        public void disconnect(boolean reset) {
        }
    }
}
