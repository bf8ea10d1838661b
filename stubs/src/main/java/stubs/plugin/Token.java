/*
 * Stand-in for the token behind the native plugin library of kz.prilano.tumarcsp.plugin.PluginWrapper
 * (stubs/src/main/c/tokenplugin.c forwards its 12 JNI functions here, same names and arguments).
 * An in-memory PKCS#11-like token: the tokens and their PINs come from the system property
 * "stubs.plugin.tokens" ("id:pin,id:pin", default "0001:1234"); keys (JDK EC on a named curve given
 * by OID, or RSA 2048 for 1.2.840.113549.1.1.1) and certificates are kept by label; a key's label is
 * the hex SHA-1 of its public key. Results are PKCS#11 return codes; handles and sizes are written
 * in native byte order.
 */
package stubs.plugin;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.bouncycastle.crypto.digests.GOST3411Digest;

import static stubs.NativeBytes.handle;
import static stubs.NativeBytes.put;
import static stubs.NativeBytes.text;

/**
 * All entry points share one lock, since every method is static synchronized. Sessions come only
 * from tokenOpen, which checks the device's PIN and hands out handles from 0x100 upward; every
 * later call looks its handle up in SESSIONS. Keys are kept in creation order, and tokenGetKeyInfo
 * numbers them by that order. A certificate belongs to a key only by sharing its label. The tokens
 * are read from the property once, when the class is initialised.
 */
final class Token {

    static final int CKR_ARGUMENTS_BAD = 0x7, CKR_ATTRIBUTE_VALUE_INVALID = 0x13, CKR_KEY_HANDLE_INVALID = 0x60,
            CKR_MECHANISM_INVALID = 0x70, CKR_OBJECT_HANDLE_INVALID = 0x82, CKR_PIN_INCORRECT = 0xA0,
            CKR_PIN_LEN_RANGE = 0xA2, CKR_SESSION_HANDLE_INVALID = 0xB3, CKR_TOKEN_NOT_PRESENT = 0xE0,
            CKR_DOMAIN_PARAMS_INVALID = 0x130, CKR_BUFFER_TOO_SMALL = 0x150;
    static final String RSA_OID = "1.2.840.113549.1.1.1";
    static final int MIN_PIN = 4, MAX_PIN = 32;

    static final class Key {
        final String oid;
        final KeyPair pair;
        final String created;

        Key(String oid, KeyPair pair) {
            this.oid = oid;
            this.pair = pair;
            this.created = time("yyyyMMddHHmmss'Z'");
        }
    }

    static final class Device {
        final String id;
        String pin;
        int sessions;
        final Map<String, Key> keys = new LinkedHashMap<>();
        final Map<String, byte[]> certs = new HashMap<>();

        Device(String id, String pin) {
            this.id = id;
            this.pin = pin;
        }
    }

    private static final Map<String, Device> TOKENS = new HashMap<>();
    private static final Map<Long, Device> SESSIONS = new HashMap<>();
    private static long nextHandle = 0x100;

    static {
        for (String entry : System.getProperty("stubs.plugin.tokens", "0001:1234").split(",")) {
            String[] idPin = entry.split(":", 2);
            TOKENS.put(idPin[0], new Device(idPin[0], idPin[1]));
        }
    }

    /** libName names the PKCS#11 module of the token; this class plays that module. */
    static synchronized int tokenOpen(byte[] tokenId, byte[] pin, byte[] libName, byte[] h, int flags, byte[] hTok) {
        Device d = TOKENS.get(text(tokenId));
        if (d == null)
            return CKR_TOKEN_NOT_PRESENT;
        if (!d.pin.equals(text(pin)))
            return CKR_PIN_INCORRECT;
        long handle = nextHandle++;
        SESSIONS.put(handle, d);
        d.sessions++;
        put(hTok, handle);
        return 0;
    }

    static synchronized int tokenClose(byte[] hTok) {
        Device d = SESSIONS.remove(handle(hTok));
        if (d == null)
            return CKR_SESSION_HANDLE_INVALID;
        d.sessions--;
        return 0;
    }

    /** CK_TOKEN_INFO in the wrapper's order; memory sizes are CK_UNAVAILABLE_INFORMATION. */
    static synchronized int tokenGetInfo(byte[] hTok, byte[][] info) {
        Device d = SESSIONS.get(handle(hTok));
        if (d == null)
            return CKR_SESSION_HANDLE_INVALID;
        Object[] fields = {d.id, "stubs", "in-memory token", String.format("%016X", d.id.hashCode() & 0xFFFFFFFFL),
                0x40DL /* RNG, LOGIN_REQUIRED, USER_PIN_INITIALIZED, TOKEN_INITIALIZED */, 0L, (long) d.sessions, 0L,
                (long) d.sessions, (long) MAX_PIN, (long) MIN_PIN, -1L, -1L, -1L, -1L, 1, 0, 1, 0,
                time("yyyyMMddHHmmss") + "00"};
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] instanceof String)
                copy(info[i], ((String) fields[i]).getBytes(StandardCharsets.US_ASCII));
            else if (fields[i] instanceof Long)
                put(info[i], (Long) fields[i]);
            else
                info[i][0] = ((Integer) fields[i]).byteValue();
        }
        return 0;
    }

    static synchronized int tokenKeysCount(byte[] hTok, byte[] count) {
        Device d = SESSIONS.get(handle(hTok));
        if (d == null)
            return CKR_SESSION_HANDLE_INVALID;
        put(count, d.keys.size());
        return 0;
    }

    /** Key knum (from 0): type CKK_RSA 0 / CKK_EC 3, state 1 when a certificate has its label. */
    static synchronized int tokenGetKeyInfo(byte[] hTok, int knum, byte[] label, byte[] type, byte[] state, byte[] oid,
            byte[] gtm, byte[] pkey, byte[] pkeySize, byte[] crt, byte[] crtSize) {
        Device d = SESSIONS.get(handle(hTok));
        if (d == null)
            return CKR_SESSION_HANDLE_INVALID;
        if (knum < 0 || knum >= d.keys.size())
            return CKR_ARGUMENTS_BAD;
        String name = new ArrayList<>(d.keys.keySet()).get(knum);
        Key k = d.keys.get(name);
        byte[] cert = d.certs.containsKey(name) ? d.certs.get(name) : new byte[0];
        byte[] pub = k.pair.getPublic().getEncoded();
        if (pub.length > pkey.length || cert.length > crt.length)
            return CKR_BUFFER_TOO_SMALL;
        copy(label, name.getBytes(StandardCharsets.US_ASCII));
        put(type, RSA_OID.equals(k.oid) ? 0 : 3);
        put(state, cert.length > 0 ? 1 : 0);
        copy(oid, k.oid.getBytes(StandardCharsets.US_ASCII));
        copy(gtm, k.created.getBytes(StandardCharsets.US_ASCII));
        copy(pkey, pub);
        put(pkeySize, pub.length);
        copy(crt, cert);
        put(crtSize, cert.length);
        return 0;
    }

    static synchronized int tokenGenKey(byte[] hTok, byte[] oid, byte[] pkey, byte[] pkeySize)
            throws GeneralSecurityException {
        Device d = SESSIONS.get(handle(hTok));
        if (d == null)
            return CKR_SESSION_HANDLE_INVALID;
        String alg = text(oid);
        KeyPair pair;
        if (RSA_OID.equals(alg)) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            pair = g.generateKeyPair();
        } else {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            try {
                g.initialize(new ECGenParameterSpec(alg));
            } catch (GeneralSecurityException e) {
                return CKR_DOMAIN_PARAMS_INVALID;
            }
            pair = g.generateKeyPair();
        }
        byte[] pub = pair.getPublic().getEncoded();
        if (pub.length > pkey.length)
            return CKR_BUFFER_TOO_SMALL;
        StringBuilder label = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(pub))
            label.append(String.format("%02X", b));
        d.keys.put(label.toString(), new Key(alg, pair));
        copy(pkey, pub);
        put(pkeySize, pub.length);
        return 0;
    }

    static synchronized int tokenDelKey(byte[] hTok, byte[] label) {
        Device d = SESSIONS.get(handle(hTok));
        if (d == null)
            return CKR_SESSION_HANDLE_INVALID;
        return d.keys.remove(text(label)) == null ? CKR_OBJECT_HANDLE_INVALID : 0;
    }

    static synchronized int tokenSetCert(byte[] hTok, byte[] label, byte[] crt, long crtSize) {
        Device d = SESSIONS.get(handle(hTok));
        if (d == null)
            return CKR_SESSION_HANDLE_INVALID;
        byte[] der = Arrays.copyOf(crt, (int) crtSize);
        try {
            CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (CertificateException e) {
            return CKR_ATTRIBUTE_VALUE_INVALID;
        }
        d.certs.put(text(label), der);
        return 0;
    }

    static synchronized int tokenDelCert(byte[] hTok, byte[] label) {
        Device d = SESSIONS.get(handle(hTok));
        if (d == null)
            return CKR_SESSION_HANDLE_INVALID;
        return d.certs.remove(text(label)) == null ? CKR_OBJECT_HANDLE_INVALID : 0;
    }

    /** algId is a PKCS#11 mechanism: CKM_SHA_1 0x220, CKM_SHA256 0x250, CKM_SHA384 0x260, CKM_SHA512 0x270, CKM_GOSTR3411 0x1210. */
    static synchronized int tokenHashData(byte[] hTok, int algId, byte[] data, long dataSize, byte[] hash,
            byte[] hashSize) throws GeneralSecurityException {
        if (!SESSIONS.containsKey(handle(hTok)))
            return CKR_SESSION_HANDLE_INVALID;
        byte[] value;
        if (algId == 0x1210) {
            GOST3411Digest gost = new GOST3411Digest();
            gost.update(data, 0, (int) dataSize);
            value = new byte[gost.getDigestSize()];
            gost.doFinal(value, 0);
        } else {
            String name = algId == 0x220 ? "SHA-1" : algId == 0x250 ? "SHA-256" : algId == 0x260 ? "SHA-384"
                    : algId == 0x270 ? "SHA-512" : null;
            if (name == null)
                return CKR_MECHANISM_INVALID;
            MessageDigest md = MessageDigest.getInstance(name);
            md.update(data, 0, (int) dataSize);
            value = md.digest();
        }
        copy(hash, value);
        put(hashSize, value.length);
        return 0;
    }

    /** CKM_ECDSA (r||s) or CKM_RSA_PKCS over the given bytes. */
    static synchronized int tokenSignHash(byte[] hTok, byte[] keyLabel, byte[] hash, int hashSize, byte[] sign,
            byte[] signSize) throws GeneralSecurityException {
        Device d = SESSIONS.get(handle(hTok));
        if (d == null)
            return CKR_SESSION_HANDLE_INVALID;
        Key k = d.keys.get(text(keyLabel));
        if (k == null)
            return CKR_KEY_HANDLE_INVALID;
        Signature s = Signature.getInstance(RSA_OID.equals(k.oid) ? "NONEwithRSA" : "NONEwithECDSAinP1363Format");
        s.initSign(k.pair.getPrivate());
        s.update(hash, 0, hashSize);
        byte[] value = s.sign();
        if (value.length > sign.length)
            return CKR_BUFFER_TOO_SMALL;
        copy(sign, value);
        put(signSize, value.length);
        return 0;
    }

    static synchronized int tokenChangePin(byte[] hTok, byte[] pin) {
        Device d = SESSIONS.get(handle(hTok));
        if (d == null)
            return CKR_SESSION_HANDLE_INVALID;
        String newPin = text(pin);
        if (newPin.length() < MIN_PIN || newPin.length() > MAX_PIN)
            return CKR_PIN_LEN_RANGE;
        d.pin = newPin;
        return 0;
    }

    /** Copies as much as fits; the caller's buffers start zeroed, so shorter text stays terminated. */
    private static void copy(byte[] out, byte[] value) {
        System.arraycopy(value, 0, out, 0, Math.min(value.length, out.length));
    }

    private static String time(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}
