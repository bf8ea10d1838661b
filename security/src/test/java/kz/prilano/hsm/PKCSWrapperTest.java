/*
 * Drives PKCSWrapper through a native library whose path comes from the
 * pkcswrapper.64.library.path system property. The first test opens a new EC container, exports
 * its public key, signs a SHA-256 hash and checks the result with the JDK verifier, then moves the
 * key to another container by security token and deletes it. The second test checks the codes
 * carried by PKCSWrapperException for a missing library, wrong PINs and calls after deinitialize.
 * initialize and deinitialize are static, so both tests share the loaded library state.
 */
package kz.prilano.hsm;

import static org.junit.Assert.*;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** PKCSWrapper on its stand-in library (stubs/, README "Stand-ins"). */
public class PKCSWrapperTest {

    private static final String LIB = System.getProperty("pkcswrapper.64.library.path");
    private static final String SHA256 = "2.16.840.1.101.3.4.2.1";
    /**
     * CKK_EC is the PKCS#11 key type value for EC keys; NEW passed on open creates the container,
     * and DELETE passed on close removes it.
     */
    private static final int CKK_EC = 3, NEW = 0x8, DELETE = 0x10;
    private final PKCSWrapper w = new PKCSWrapper();

    @Test
    public void openExportSignMoveSecurityTokenAndClose() throws Exception {
        PKCSWrapper.initialize(libraries(LIB));
        // Each wrapper call returns a Map; the context handle is stored under phProv.
        Number h = (Number) w.pkcsOpenContextEx(0, CKK_EC, 256, "1234".getBytes(), "c1", NEW).get("phProv");
        byte[] blob = (byte[]) w.pkcsExportPublicKey(h).get("keyBlob");
        // The key blob must be an X.509 SubjectPublicKeyInfo, because that is the form
        // X509EncodedKeySpec accepts.
        PublicKey pub = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(blob));

        byte[] data = "data to sign".getBytes("US-ASCII");
        // Only the hash is sent with its algorithm OID, while the JDK verifier hashes data itself,
        // so the signature must be over SHA-256 of data in the form SHA256withECDSA reads.
        byte[] sig = (byte[]) w.pkcsSetSignHash(h, SHA256, MessageDigest.getInstance("SHA-256").digest(data)).get("strSig");
        Signature v = Signature.getInstance("SHA256withECDSA");
        v.initVerify(pub);
        v.update(data);
        assertTrue(v.verify(sig));

        // The token taken from c1 is loaded into c2 under the same PIN, and reopening c2 must give
        // the same public key blob.
        byte[] token = (byte[]) w.pkcsGetSecurityToken(h, "c1", "1234", 0).get("tokenBlob");
        w.pkcsSetSecurityToken(h, "c2", "1234", token);
        w.pkcsCloseContext(h);
        h = (Number) w.pkcsOpenContextEx(0, CKK_EC, 256, "1234".getBytes(), "c2", 0).get("phProv");
        assertArrayEquals(blob, (byte[]) w.pkcsExportPublicKey(h).get("keyBlob"));
        w.pkcsCloseContextEx(h, DELETE);
        // Once c2 has been deleted, opening it without NEW fails with code 0x82.
        assertEquals(0x82, code(() -> w.pkcsOpenContextEx(0, CKK_EC, 256, "1234".getBytes(), "c2", 0)));
    }

    @Test
    public void wrongPinsUnloadedAndMissingLibrariesAreRefused() throws Exception {
        PKCSWrapper.deinitialize();
        // Loading a PKCS library path that does not exist fails with code 5.
        assertEquals(5, code(() -> PKCSWrapper.initialize(libraries("/nonexistent/libpkcs11.so"))));
        PKCSWrapper.initialize(libraries(LIB)); // a failed load is retried

        Number h = (Number) w.pkcsOpenContextEx(1, CKK_EC, 256, "1111".getBytes(), "c3", NEW).get("phProv");
        // With PIN 2222 on a container created with 1111, opening, exporting a token and importing
        // a token all fail with code 0xA0.
        assertEquals(0xA0, code(() -> w.pkcsOpenContextEx(1, CKK_EC, 256, "2222".getBytes(), "c3", 0)));
        assertEquals(0xA0, code(() -> w.pkcsGetSecurityToken(h, "c3", "2222", 0)));
        byte[] token = (byte[]) w.pkcsGetSecurityToken(h, "c3", "1111", 0).get("tokenBlob");
        assertEquals(0xA0, code(() -> w.pkcsSetSecurityToken(h, "c4", "2222", token)));
        PKCSWrapper.deinitialize();
        // After deinitialize, the old handle gives code 0x190.
        assertEquals(0x190, code(() -> w.pkcsExportPublicKey(h)));
    }

    private static Map libraries(String pkcsLibrary) {
        Map m = new HashMap();
        // The JNI library always comes from LIB; only the PKCS library path varies between calls.
        m.put("jniLibraryPath64bit", LIB);
        m.put("pkcsLibraryPath64bit", pkcsLibrary); // the stand-in is also the PKCS library
        return m;
    }

    /**
     * Returns the code of the expected exception; a call that returns normally, or throws another
     * type, fails the test.
     */
    private static int code(Runnable call) {
        try {
            call.run();
        } catch (PKCSWrapperException e) {
            return e.getCode();
        }
        throw new AssertionError("PKCSWrapperException expected");
    }
}
