package kz.prilano.jce.provider;

import java.security.MessageDigestSpi;
import java.security.ProviderException;

import kz.prilano.core.UtilCM;
import kz.prilano.pkcs11.jna.PKCS11Utils;
import kz.prilano.pkcs11.jna.Pkcs11JnaWrapper;

/**
 * "MessageDigest.PKCS11": SHA-256 (CKM_SHA256) computed by the PKCS#11 token chosen with
 * Pkcs11JnaWrapper.initialize, through C_DigestInit / C_DigestUpdate / C_DigestFinal on a public
 * (not logged-in) session opened at the first use. It is the digest of the PKCS11 signature
 * (CKM_SHA256_RSA_PKCS).
 */
public class PKCS11MessageDigest extends MessageDigestSpi {

    /**
     * 0x250 is CKM_SHA256.
     */
    private static final long MECHANISM = 0x250L;
    private static final int DIGEST_LENGTH = 32;

    private long session;
    /**
     * True while a digest operation is active in the session.
     */
    private boolean started;

    private void begin() {
        if (session == 0) {
            session = PKCS11Utils.connect(null);
        }
        if (!started) {
            Pkcs11JnaWrapper.C_DigestInit(session, MECHANISM);
            started = true;
        }
    }

    @Override
    protected int engineGetDigestLength() {
        return DIGEST_LENGTH;
    }

    @Override
    protected void engineUpdate(byte input) {
        engineUpdate(new byte[]{input}, 0, 1);
    }

    /**
     * A failing C_DigestUpdate ends the token's digest operation, so the next call starts anew.
     */
    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        begin();
        byte[] part = (offset == 0 && len == input.length) ? input : UtilCM.copyByte(input, offset, len);
        try {
            Pkcs11JnaWrapper.C_DigestUpdate(session, part);
        } catch (RuntimeException e) {
            started = false;
            throw e;
        }
    }

    @Override
    protected byte[] engineDigest() {
        begin();
        try {
            return Pkcs11JnaWrapper.C_DigestFinal(session, DIGEST_LENGTH);
        } catch (Exception e) {
            throw new ProviderException(e);
        } finally {
            started = false;
        }
    }

    /**
     * PKCS#11 has no call to abandon a digest, so an active one is finished and its value
     * dropped.
     */
    @Override
    protected void engineReset() {
        if (started) {
            started = false;
            try {
                Pkcs11JnaWrapper.C_DigestFinal(session, DIGEST_LENGTH);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void finalize() {
        try {
            PKCS11Utils.closeSession(session);
        } catch (RuntimeException ignored) {
        }
    }
}
