/*
 * Reads the holder fields from the ID card, then the token list that PCSCHelper reports. The
 * readers are set through the stubs.pcsc.readers system property as name=kind entries separated by
 * semicolons.
 */
package kz.prilano.crypto.pcsc;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Map;

import kz.prilano.core.utils.DateUtils;
import kz.prilano.crypto.pcsc.idcard.IdCard;
import kz.prilano.crypto.pcsc.idcard.IdCardInfo;
import org.junit.Test;

/** The ID card and the token list on the PC/SC stand-in (stubs.pcsc, readers from stubs.pcsc.readers). */
public class PcscTest {

    @Test
    public void idCardInfoReadsTheHolder() throws Exception {
        // getInfo returns a raw Map keyed by field name; birthDate holds a Date rather than a
        // string.
        Map info = new IdCardInfo(new IdCard(), "ID card 0").getInfo();
        assertEquals("900315300125", info.get("iin"));
        assertEquals("012345678", info.get("number"));
        assertEquals("ТЕСТОВ", info.get("lastName"));
        assertEquals("ТЕСТ", info.get("firstName"));
        assertEquals("ТЕСТОВИЧ", info.get("middleName"));
        assertEquals(DateUtils.getInstance().stringToDate("19900315", "yyyyMMdd"), info.get("birthDate"));
    }

    @Test
    public void tokenInTheFirstReaderIsNamed() throws Exception {
        try {
            for (String kind : new String[] {"SAFENET", "ETOKEN", "JACARTA", "KAZTOKEN", "IDCARD"}) {
                // The second reader always holds a SAFENET token, yet only the first reader's kind
                // is expected back, so only the first reader is reported.
                System.setProperty("stubs.pcsc.readers", "Reader 1=" + kind + ";SafeNet 0=SAFENET");
                Map<String, String> token = PCSCHelper.getAvaibleToken();
                // An ID card in the first reader counts as no token, giving an empty map.
                assertEquals(kind.equals("IDCARD") ? Collections.emptySet() : Collections.singleton(kind), token.keySet());
            }
        } finally {
            // Cleared in finally so later tests see the default readers even after a failed
            // assertion.
            System.clearProperty("stubs.pcsc.readers");
        }
    }
}
