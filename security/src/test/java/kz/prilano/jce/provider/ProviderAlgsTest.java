/*
 * Checks that ProviderAlgs.printAlgs, given the CSP's algorithm tables, prints one enum constant
 * line per ProviderAlgs value, in declaration order.
 */
package kz.prilano.jce.provider;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Security;

import org.junit.Test;

/** ProviderAlgs: the CSP's key algorithms, read by AlgParamUtil, printed as the enum's constants. */
public class ProviderAlgsTest {

    @Test
    public void printAlgsWritesTheConstantsFromTheCspTables() throws Exception {
        Security.addProvider(new GammaTechProvider());
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // System.out is swapped for a UTF-8 buffer and restored in finally, even if printAlgs
        // throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            ProviderAlgs.printAlgs(GammaTechProvider.getAlgUtil());
        } finally {
            System.setOut(out);
        }
        StringBuilder constants = new StringBuilder();
        for (ProviderAlgs a : ProviderAlgs.values()) {
            // %04X prints alg as upper-case hex padded to four digits, so 43578 becomes AA3A; %n
            // uses the platform line separator.
            constants.append(String.format("%s(\"%s\", \"%s\", 0x%04X),%n", a.name(), a.oid, a.name, a.alg));
        }
        assertEquals(constants.toString(), printed.toString("UTF-8"));
    }
}
