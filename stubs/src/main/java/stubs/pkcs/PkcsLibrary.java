/*
 * Stand-in for the PKCS library behind kz.prilano.hsm.PKCSWrapper (stubs/src/main/c/pkcswrapper.c
 * forwards the JNI functions here, same names and arguments). Key containers are kept in memory by
 * slot and name, each with the PIN it was made with; a context is an open container. Key types are
 * PKCS#11's (CKK_RSA 0, CKK_EC 3 with the curve chosen by its size), flags CryptoAPI's (0x8 makes a new
 * container, 0x10 on close deletes it). A public key is exported as SubjectPublicKeyInfo, a
 * signature is ECDSA (DER) or RSA PKCS#1 over the DigestInfo of the hash OID. A security token is the
 * container's key pair sealed with its password (salt 16 | IV 12 | AES-256-GCM under
 * PBKDF2-HMAC-SHA256). Results are PKCS#11 return codes; handles and sizes are in native byte order.
 */
package stubs.pkcs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

import static stubs.NativeBytes.handle;
import static stubs.NativeBytes.put;
import static stubs.NativeBytes.text;

/**
 * All entry points share one lock, since every method is static synchronized. pkcsLoadLib must
 * come first: until then every call but pkcsUnloadLib answers CKR_CRYPTOKI_NOT_INITIALIZED.
 * pkcsOpenContextEx hands out handles from 0x200 upward, and later calls look them up in CONTEXTS.
 * A container is found by the key "slot/name", so opening with NEW_KEYSET replaces any container
 * already kept under that name.
 */
final class PkcsLibrary {

    static final int CKR_DATA_LEN_RANGE = 0x21, CKR_KEY_SIZE_RANGE = 0x62, CKR_KEY_TYPE_INCONSISTENT = 0x63,
            CKR_MECHANISM_INVALID = 0x70, CKR_OBJECT_HANDLE_INVALID = 0x82, CKR_PIN_INCORRECT = 0xA0,
            CKR_SESSION_HANDLE_INVALID = 0xB3, CKR_BUFFER_TOO_SMALL = 0x150, CKR_CRYPTOKI_NOT_INITIALIZED = 0x190;
    static final int NEW_KEYSET = 0x8, DELETE_KEYSET = 0x10;

    static final class Container {
        final KeyPair pair;
        final String pin;

        Container(KeyPair pair, String pin) {
            this.pair = pair;
            this.pin = pin;
        }
    }

    static final class Context {
        final int slot;
        final String name;

        Context(int slot, String name) {
            this.slot = slot;
            this.name = name;
        }
    }

    private static final Map<String, Container> CONTAINERS = new HashMap<>();
    private static final Map<Long, Context> CONTEXTS = new HashMap<>();
    private static boolean loaded;
    private static long nextHandle = 0x200;

    static synchronized int pkcsLoadLib(byte[] libName) {
        loaded = true;
        return 0;
    }

    /** Unloading ends every context; the containers stay, as on a token. */
    static synchronized int pkcsUnloadLib() {
        loaded = false;
        CONTEXTS.clear();
        return 0;
    }

    static synchronized int pkcsOpenContextEx(byte[] phProv, int slot, int keyAlg, int keySize, byte[] pin,
            int pinLength, byte[] container, int flags) throws GeneralSecurityException {
        if (!loaded)
            return CKR_CRYPTOKI_NOT_INITIALIZED;
        String name = text(container);
        String pinText = new String(pin, 0, pinLength, StandardCharsets.US_ASCII);
        if ((flags & NEW_KEYSET) != 0) {
            if (keyAlg != 0 && keyAlg != 3)
                return CKR_KEY_TYPE_INCONSISTENT;
            KeyPairGenerator g = KeyPairGenerator.getInstance(keyAlg == 0 ? "RSA" : "EC");
            try {
                g.initialize(keySize);
            } catch (RuntimeException e) {
                return CKR_KEY_SIZE_RANGE;
            }
            CONTAINERS.put(slot + "/" + name, new Container(g.generateKeyPair(), pinText));
        }
        Container c = CONTAINERS.get(slot + "/" + name);
        if (c == null)
            return CKR_OBJECT_HANDLE_INVALID;
        if (!c.pin.equals(pinText))
            return CKR_PIN_INCORRECT;
        long handle = nextHandle++;
        CONTEXTS.put(handle, new Context(slot, name));
        put(phProv, handle);
        return 0;
    }

    static synchronized int pkcsCloseContext(byte[] phProv) {
        return pkcsCloseContextEx(phProv, 0);
    }

    static synchronized int pkcsCloseContextEx(byte[] phProv, int flags) {
        if (!loaded)
            return CKR_CRYPTOKI_NOT_INITIALIZED;
        Context ctx = CONTEXTS.remove(handle(phProv));
        if (ctx == null)
            return CKR_SESSION_HANDLE_INVALID;
        if ((flags & DELETE_KEYSET) != 0)
            CONTAINERS.remove(ctx.slot + "/" + ctx.name);
        return 0;
    }

    static synchronized int pkcsExportPublicKey(byte[] phProv, byte[] keyBlob, byte[] blobSize) {
        Container c = container(phProv);
        if (c == null)
            return loaded ? CKR_SESSION_HANDLE_INVALID : CKR_CRYPTOKI_NOT_INITIALIZED;
        return output(c.pair.getPublic().getEncoded(), keyBlob, blobSize);
    }

    static synchronized int pkcsSetSignHash(byte[] phProv, byte[] oid, byte[] hash, int hashSize, byte[] sig,
            byte[] sigLen) throws GeneralSecurityException, IOException {
        Container c = container(phProv);
        if (c == null)
            return loaded ? CKR_SESSION_HANDLE_INVALID : CKR_CRYPTOKI_NOT_INITIALIZED;
        String hashOid = text(oid);
        try {
            if (MessageDigest.getInstance(hashOid).getDigestLength() != hashSize)
                return CKR_DATA_LEN_RANGE;
        } catch (NoSuchAlgorithmException e) {
            return CKR_MECHANISM_INVALID;
        }
        byte[] value = Arrays.copyOf(hash, hashSize);
        boolean rsa = c.pair.getPrivate().getAlgorithm().equals("RSA");
        if (rsa)
            value = new DigestInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier(hashOid), DERNull.INSTANCE), value)
                    .getEncoded();
        Signature s = Signature.getInstance(rsa ? "NONEwithRSA" : "NONEwithECDSA");
        s.initSign(c.pair.getPrivate());
        s.update(value);
        return output(s.sign(), sig, sigLen);
    }

    /** The container named (on the context's slot) sealed with its password; flags are not used. */
    static synchronized int pkcsGetSecurityToken(byte[] phProv, byte[] container, byte[] password, int flags,
            byte[] tokenBlob, byte[] blobSize) throws GeneralSecurityException, IOException {
        Context ctx = context(phProv);
        if (ctx == null)
            return loaded ? CKR_SESSION_HANDLE_INVALID : CKR_CRYPTOKI_NOT_INITIALIZED;
        Container c = CONTAINERS.get(ctx.slot + "/" + text(container));
        if (c == null)
            return CKR_OBJECT_HANDLE_INVALID;
        if (!c.pin.equals(text(password)))
            return CKR_PIN_INCORRECT;
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(plain);
        out.writeUTF(c.pair.getPublic().getAlgorithm());
        for (byte[] part : new byte[][] {c.pair.getPublic().getEncoded(), c.pair.getPrivate().getEncoded()}) {
            out.writeShort(part.length);
            out.write(part);
        }
        byte[] salt = new byte[16], iv = new byte[12];
        new SecureRandom().nextBytes(salt);
        new SecureRandom().nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, key(text(password), salt), new GCMParameterSpec(128, iv));
        ByteArrayOutputStream sealed = new ByteArrayOutputStream();
        sealed.write(salt);
        sealed.write(iv);
        sealed.write(aes.doFinal(plain.toByteArray()));
        return output(sealed.toByteArray(), tokenBlob, blobSize);
    }

    /** Opens a sealed key pair with the password and keeps it as the container named, with that password as PIN. */
    static synchronized int pkcsSetSecurityToken(byte[] phProv, byte[] container, byte[] password, byte[] tokenBlob,
            int tokenBlobLength) throws GeneralSecurityException, IOException {
        Context ctx = context(phProv);
        if (ctx == null)
            return loaded ? CKR_SESSION_HANDLE_INVALID : CKR_CRYPTOKI_NOT_INITIALIZED;
        String pass = text(password);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, key(pass, Arrays.copyOf(tokenBlob, 16)),
                new GCMParameterSpec(128, tokenBlob, 16, 12));
        byte[] plain;
        try {
            plain = aes.doFinal(tokenBlob, 28, tokenBlobLength - 28);
        } catch (AEADBadTagException e) {
            return CKR_PIN_INCORRECT;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
        KeyFactory kf = KeyFactory.getInstance(in.readUTF());
        byte[] pub = new byte[in.readUnsignedShort()];
        in.readFully(pub);
        byte[] priv = new byte[in.readUnsignedShort()];
        in.readFully(priv);
        KeyPair pair = new KeyPair(kf.generatePublic(new X509EncodedKeySpec(pub)),
                kf.generatePrivate(new PKCS8EncodedKeySpec(priv)));
        CONTAINERS.put(ctx.slot + "/" + text(container), new Container(pair, pass));
        return 0;
    }

    private static SecretKeySpec key(String password, byte[] salt) throws GeneralSecurityException {
        byte[] k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
        return new SecretKeySpec(k, "AES");
    }

    private static Context context(byte[] phProv) {
        return loaded ? CONTEXTS.get(handle(phProv)) : null;
    }

    private static Container container(byte[] phProv) {
        Context ctx = context(phProv);
        return ctx == null ? null : CONTAINERS.get(ctx.slot + "/" + ctx.name);
    }

    /** size is in/out: the capacity of out on the way in, the length written (or needed) on the way out. */
    private static int output(byte[] value, byte[] out, byte[] size) {
        long capacity = ByteBuffer.wrap(size).order(ByteOrder.nativeOrder()).getLong();
        ByteBuffer.wrap(size).order(ByteOrder.nativeOrder()).putLong(value.length);
        if (value.length > Math.min(capacity, out.length))
            return CKR_BUFFER_TOO_SMALL;
        System.arraycopy(value, 0, out, 0, value.length);
        return 0;
    }
}
