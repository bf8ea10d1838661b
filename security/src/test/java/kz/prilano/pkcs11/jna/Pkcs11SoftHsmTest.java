/*
 * Runs the GAMMA provider's PKCS#11 path against a real SoftHSM token. initToken rebuilds the
 * token directory and configuration and creates one token with softhsm2-util. It then points
 * Pkcs11JnaWrapper at the module and label once for the whole class. The tests share that token,
 * each generating its RSA key under its own label. Signatures and wrapped keys are checked with
 * the JDK's own RSA and SHA-256, or by decrypting with the recovered key.
 */
package kz.prilano.pkcs11.jna;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Collections;
import java.util.Comparator;

import com.sun.jna.NativeLong;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import kz.prilano.crypto.chiper.PKCS11Cipher;
import kz.prilano.jce.exception.JCEException;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.jce.provider.JCEHsmPkcs11PrivateKey;
import kz.prilano.jce.provider.PKCS11AlgorithmParameterSpec;
import kz.prilano.jce.provider.PKCS11PrivateKey;

/**
 * PKCS#11 on Debian's softhsm2: a token initialised in a SoftHSM configuration under target/
 * (SOFTHSM2_CONF is set by surefire), the module named to Pkcs11JnaWrapper.initialize as callers do.
 * Ordered by name: the wrong-PIN check must run before any session is logged in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Pkcs11SoftHsmTest {

    /**
     * Names the token created in initToken and the label that Pkcs11JnaWrapper.initialize is
     * given.
     */
    private static final String LABEL = "prilano-test";
    private static final char[] PIN = "1234".toCharArray();
    /**
     * DATA is 20 bytes, so AES-CBC with padding turns it into two 16-byte blocks.
     */
    private static final byte[] DATA = "twenty bytes of data".getBytes();

    @BeforeClass
    public static void initToken() throws Exception {
        File conf = new File(System.getenv("SOFTHSM2_CONF"));
        // Tokens live in a tokens directory beside the configuration file named by SOFTHSM2_CONF.
        File tokens = new File(conf.getParentFile(), "tokens");
        if (tokens.isDirectory()) { // a fresh token each run
            // Sorting the walk in reverse puts each child before its parent, so every directory is
            // already empty when it is deleted.
            Files.walk(tokens.toPath()).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
        // mkdirs returns false if the directory still exists, so a failed cleanup stops the class
        // here.
        assertTrue(tokens.mkdirs());
        try (FileWriter w = new FileWriter(conf)) {
            w.write("directories.tokendir = " + tokens.getAbsolutePath() + "\nobjectstore.backend = file\nlog.level = ERROR\n");
        }
        // --free puts the token in the first free slot, and --so-pin and --pin set the officer and
        // user PINs. The tool's output goes to the test's console, and it must exit with 0.
        Process p = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", LABEL,
                "--so-pin", "87654321", "--pin", new String(PIN)).inheritIO().start();
        assertEquals(0, p.waitFor());

        // initialize runs only after the token exists, and the provider is added afterwards.
        Pkcs11JnaWrapper.initialize(module(), LABEL);
        Security.addProvider(new GammaTechProvider());
    }

    /** The softhsm2 module: named by -Dsofthsm2.module, else where Debian puts it on any architecture. */
    private static String module() {
        String named = System.getProperty("softhsm2.module");
        if (named != null) {
            return named;
        }
        File[] dirs = new File("/usr/lib").listFiles();
        // Multiarch folders ending in -linux-gnu are scanned in listFiles order, and the first one
        // holding softhsm/libsofthsm2.so wins. Otherwise the plain /usr/lib path is returned.
        for (File dir : dirs) {
            File so = dir.getName().endsWith("-linux-gnu") ? new File(dir, "softhsm/libsofthsm2.so") : null;
            if (so != null && so.isFile()) {
                return so.getPath();
            }
        }
        return "/usr/lib/softhsm/libsofthsm2.so";
    }

    private static KeyPair generate(String keyLabel) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("PKCS11", "GAMMA");
        kpg.initialize(new PKCS11AlgorithmParameterSpec(PIN, keyLabel, PKCS11AlgorithmParameterSpec.TYPE_RSA_KEY_2048, true));
        return kpg.generateKeyPair();
    }

    private static PublicKey jdkPublicKey(byte[] modulus) throws Exception {
        // These public keys encode as the bare modulus, so the JDK key is rebuilt from it and
        // PKCS11Utils.publicExponent. BigInteger(1, ...) reads both as unsigned big-endian.
        return KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, PKCS11Utils.publicExponent)));
    }

    @Test
    public void job16GeneratesRsaPairOnTheToken() throws Exception {
        // Uses the first slot that has a token present.
        long slot = Pkcs11JnaWrapper.C_GetSlotList(true)[0];
        assertEquals(LABEL, Pkcs11JnaWrapper.C_GetTokenInfo(slot).getLabel());
        try {
            // The wrong PIN is tried first, before any session is logged in.
            PKCS11Utils.connect("0000".toCharArray());
            fail("wrong PIN accepted");
        } catch (Pkcs11Exception e) {
            assertEquals(0xA0L, e.getCode()); // CKR_PIN_INCORRECT
        }

        KeyPair kp = generate("rsa16");
        // A 2048-bit modulus is 256 bytes.
        assertEquals(256, kp.getPublic().getEncoded().length);
        assertEquals("rsa16", ((PKCS11PrivateKey) kp.getPrivate()).getLabel());

        long session = PKCS11Utils.connect(PIN);
        // ByReference.toArray lays the attributes out contiguously, as a native attribute array
        // needs.
        CK_ATTRIBUTE[] bits = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE.ByReference().toArray(1);
        bits[0].setAttr(289L); // CKA_MODULUS_BITS, a CK_ULONG
        Pkcs11JnaWrapper.C_GetAttributeValue(session, PKCS11Utils.getPublicKey(session, "rsa16"), bits);
        assertEquals(2048L, bits[0].getLong());
        PKCS11Utils.closeSession(session);
        CK_ATTRIBUTE label = new CK_ATTRIBUTE(new NativeLong(3L), "ключ16"); // CKA_LABEL of two-byte characters
        // ulValueLen counts UTF-8 bytes plus a terminating zero: four two-byte letters and two
        // digits make 10 bytes, so 11.
        assertEquals("ключ16".getBytes(StandardCharsets.UTF_8).length + 1, label.ulValueLen.intValue());
        assertEquals("ключ16", label.pValue.getString(0));

        try {
            // A second key under an existing label must be refused with JCEException.
            generate("rsa16");
            fail("second key under one label");
        } catch (JCEException expected) {
        }
    }

    @Test
    public void job17AesEncryptsAndWrapsOnTheToken() throws Exception {
        byte[] rsaModulus = generate("rsa17").getPublic().getEncoded();
        PKCS11Cipher cipher = new PKCS11Cipher(PIN, 4229L); // CKM_AES_CBC_PAD
        // 32 is the key length in bytes, which makes an AES-256 key.
        long aes = cipher.genSecretKey("aes17", 32);

        byte[] enc = cipher.doEncrypt(DATA, aes);
        // 20 bytes pad up to the next 16-byte boundary, giving 32.
        assertEquals(32, enc.length);
        assertArrayEquals(DATA, cipher.doDecrypt(enc, aes));

        byte[] wrapped = cipher.wrapKey(aes, rsaModulus, 256);
        // The unwrap uses the private key labelled rsa17 and stores the result under a new label.
        // Decrypting the earlier ciphertext with it proves it is the same AES key.
        long unwrapped = cipher.unwrapKey("rsa17", wrapped, "aes17-unwrapped", 32);
        assertArrayEquals(DATA, cipher.doDecrypt(enc, unwrapped));
        cipher.close();
    }

    @Test
    public void job18ProviderServicesAndHsmKeySign() throws Exception {
        byte[] modulus = generate("rsa18").getPublic().getEncoded();
        Signature jdk = Signature.getInstance("SHA256withRSA");

        KeyStore ks = KeyStore.getInstance("PKCS11", "GAMMA");
        ks.load(null, PIN);
        assertTrue(Collections.list(ks.aliases()).contains("rsa18"));
        // The store already holds the PIN from load, and here the key is requested with a null
        // password.
        PrivateKey key = (PrivateKey) ks.getKey("rsa18", null);

        Signature sig = Signature.getInstance("PKCS11", "GAMMA");
        sig.initSign(key);
        sig.update(DATA);
        byte[] signature = sig.sign();
        jdk.initVerify(jdkPublicKey(modulus));
        jdk.update(DATA);
        // The JDK's SHA256withRSA accepts the PKCS11 service's signature, so that service hashes
        // with SHA-256 and pads as PKCS#1 v1.5.
        assertTrue(jdk.verify(signature));

        // The PKCS11 digest must match the JDK's SHA-256 on the same data.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA),
                MessageDigest.getInstance("PKCS11", "GAMMA").digest(DATA));

        // SHA256withRSA of GAMMA: the CSP hashes, the HSM branch of ECGOST3410Signer signs the hash
        // with the key's mechanism, CKM_RSA_PKCS (1): PKCS#1 v1.5 padding over the bare hash.
        long session = PKCS11Utils.connect(PIN);
        Signature gamma = Signature.getInstance("SHA256withRSA", "GAMMA");
        // The key is built from an open session, the token handle of rsa18's private key,
        // mechanism 1, and the modulus length in bytes. The session is closed only after sign()
        // returns.
        gamma.initSign(new JCEHsmPkcs11PrivateKey(session, PKCS11Utils.getPrivateKeyId(session, "rsa18"), 1L, modulus.length));
        gamma.update(DATA);
        signature = gamma.sign();
        PKCS11Utils.closeSession(session);
        // NONEwithRSA neither hashes nor expects a DigestInfo, so it checks the signature against
        // the raw SHA-256 value passed to update.
        jdk = Signature.getInstance("NONEwithRSA");
        jdk.initVerify(jdkPublicKey(modulus));
        jdk.update(MessageDigest.getInstance("SHA-256").digest(DATA));
        assertTrue(jdk.verify(signature));
    }
}
