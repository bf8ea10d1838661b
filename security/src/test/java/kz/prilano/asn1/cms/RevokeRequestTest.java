/*
 * Builds a revoke request for the signer's certificate with reason 1 and a fixed date, signs it
 * with the signer's private key and parses the signed bytes back. The test then checks that every
 * field survives the round trip and that the signature verifies. It also checks that one flipped
 * bit makes verification fail and that unsigned to-be-signed bytes are refused at parse time. All
 * key material comes from the static state that GammaSigner.init sets up.
 */
package kz.prilano.asn1.cms;

import static org.junit.Assert.*;

import java.util.Date;

import kz.prilano.cms.GammaSigner;
import org.junit.Test;

/** A CMC revoke request built, signed with a GAMMA profile key, parsed and verified. */
public class RevokeRequestTest {

    @Test
    public void signedRevokeRequestParsesAndVerifies() throws Exception {
        // Must run before GammaSigner.cert or GammaSigner.keys are read below.
        GammaSigner.init();
        // A fixed millisecond value keeps the date comparison at 511 deterministic.
        Date when = new Date(1700000000000L);
        RevokeRequest request = new RevokeRequest(GammaSigner.cert, 1, when);
        byte[] signed = request.getSignedRequest(GammaSigner.keys.getPrivate(), GammaSigner.cert);

        RevokeRequest parsed = new RevokeRequest(signed);
        assertEquals(1, parsed.getRevokeReason());
        assertArrayEquals(GammaSigner.cert.getSerialNumber().toByteArray(), parsed.getCertificateSN());
        assertEquals(request.getRevokeDate(), parsed.getRevokeDate());
        assertEquals(GammaSigner.cert, parsed.getSignCertificate());
        assertArrayEquals(request.getTBSRequest(), parsed.getTBSRequest());
        // The two DN getters use different formats: the subject comes back with semicolons and a
        // trailing separator, the issuer with commas.
        assertEquals("CN=Message Signer;O=Prilano;C=KZ;", parsed.getCertificateDN());
        assertEquals("CN=Message Signer,O=Prilano,C=KZ", parsed.getDnIssuer());
        assertTrue(parsed.verifyRevSignRequest(signed));

        // Offset 20 falls inside the to-be-signed bytes as embedded in the signed output, so the
        // flip alters signed content. This needs the part to be found and to be longer than 20
        // bytes.
        int i = indexOf(signed, request.getTBSRequest()) + 20;
        signed[i] ^= 1;
        assertFalse(parsed.verifyRevSignRequest(signed));
        try {
            new RevokeRequest(request.getTBSRequest());
            fail("an unsigned request must be refused");
        } catch (RuntimeException expected) {
        }
    }

    /**
     * A plain first-match search that returns -1 when part is absent. For example, in {1,2,3} and
     * part {2,3} give 1, and an empty part gives 0.
     */
    private static int indexOf(byte[] in, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= in.length; i++) {
            for (int j = 0; j < part.length; j++)
                if (in[i + j] != part[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}
