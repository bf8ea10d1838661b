package kz.prilano.jce.provider;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

import kz.prilano.pkcs11.jna.PKCS11Utils;
import kz.prilano.pkcs11.jna.Pkcs11JnaWrapper;

/**
 * "Signature.PKCS11": RSA PKCS#1 v1.5 with SHA-256 (CKM_SHA256_RSA_PKCS) computed by the PKCS#11
 * token chosen with Pkcs11JnaWrapper.initialize. Signing takes a PKCS11PrivateKey (the token key
 * is found by its label, the session logged in with its PIN); verifying takes a PKCS11PublicKey,
 * found on the token by its modulus or else created as a session object. The data is collected
 * and handed to the token in one part, as the HSM branch of ECGOST3410Signer does.
 */
public class PKCS11Signature extends SignatureSpi {

    /**
     * 0x40 is CKM_SHA256_RSA_PKCS.
     */
    private static final long MECHANISM = 0x40L;

    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private long session;
    private long hKey;
    private int signatureLength;

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        if (!(privateKey instanceof PKCS11PrivateKey)) {
            throw new InvalidKeyException("PKCS11PrivateKey expected");
        }
        PKCS11PrivateKey key = (PKCS11PrivateKey) privateKey;

        open(key.getPin());
        hKey = PKCS11Utils.getPrivateKeyId(session, key.getLabel());
        if (hKey == 0) {
            release();
            throw new InvalidKeyException("Private key not found on the token: " + key.getLabel());
        }
        signatureLength = key.getLength();
    }

    /**
     * A public key missing from the token is created as a session object, which goes away with
     * the session.
     */
    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        if (!(publicKey instanceof PKCS11PublicKey)) {
            throw new InvalidKeyException("PKCS11PublicKey expected");
        }
        byte[] publicKeyValue = publicKey.getEncoded();

        open(null);
        try {
            hKey = PKCS11Utils.getPublicKey(session, publicKeyValue);
            if (hKey == 0) {
                hKey = PKCS11Utils.createPublicKey(session, publicKeyValue);
            }
        } catch (RuntimeException e) {
            release();
            throw new InvalidKeyException(e);
        }
        signatureLength = publicKeyValue.length;
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        data.write(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        data.write(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        try {
            return PKCS11Utils.sign(session, hKey, data.toByteArray(), MECHANISM, signatureLength);
        } catch (Exception e) {
            throw new SignatureException(e);
        } finally {
            data.reset();
        }
    }

    /**
     * A signature of the wrong length or value gives false; other token errors throw.
     */
    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        try {
            Pkcs11JnaWrapper.C_VerifyInit(session, MECHANISM, hKey);
            return Pkcs11JnaWrapper.C_Verify(session, data.toByteArray(), sigBytes);
        } catch (RuntimeException e) {
            throw new SignatureException(e);
        } finally {
            data.reset();
        }
    }

    @Override
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        throw new UnsupportedOperationException("engineSetParameter unsupported");
    }

    @Override
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        throw new UnsupportedOperationException("engineGetParameter unsupported");
    }

    /**
     * Each init opens a fresh session (logged in when a PIN is given) and closes the one before.
     */
    private void open(char[] pin) throws InvalidKeyException {
        release();
        data.reset();
        try {
            session = PKCS11Utils.connect(pin);
        } catch (RuntimeException e) {
            throw new InvalidKeyException(e);
        }
    }

    private void release() {
        long old = session;
        session = 0;
        hKey = 0;
        try {
            PKCS11Utils.closeSession(old);
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    protected void finalize() {
        release();
    }
}
