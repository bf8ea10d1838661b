/*
 * Stand-in for the PC/SC subsystem behind javax.smartcardio (the pcsclite daemon, its card readers
 * and the cards in them). This JCA provider registers the TerminalFactory type "STUB"; a JVM picks
 * it with -Djavax.smartcardio.TerminalFactory.DefaultType=STUB once the provider is listed in a
 * -Djava.security.properties file (stubs/src/main/resources/pcsc-stub.security). The readers and
 * the cards they hold come from the system property stubs.pcsc.readers, see Reader.
 */
package stubs.pcsc;

import java.security.Provider;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public final class PcscProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public PcscProvider() {
        super("StubPCSC", "1.0", "Stand-in PC/SC readers and cards");
        put("TerminalFactory.STUB", Factory.class.getName());
    }

    /** The TerminalFactory engine; javax.smartcardio passes the (unused) factory parameters. */
    public static final class Factory extends TerminalFactorySpi {

        public Factory(Object params) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new Terminals();
        }
    }

    /** The readers named by stubs.pcsc.readers at the time of each listing. */
    static final class Terminals extends CardTerminals {

        @Override
        public List<CardTerminal> list(State state) {
            List<CardTerminal> ret = new ArrayList<CardTerminal>();
            for (Reader reader : Reader.configured()) {
                if (state == State.ALL || state == State.CARD_PRESENT || state == State.CARD_INSERTION) {
                    ret.add(reader);
                }
            }
            return ret;
        }

        @Override
        public boolean waitForChange(long timeout) {
            throw new UnsupportedOperationException("waitForChange");
        }
    }
}
