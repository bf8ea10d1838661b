/*
 * Runs the CMP client classes end to end against a CA served on loopback. Each test builds a
 * request from a parameter map, sends it with RequestSender and checks the answer with the
 * matching response class under the same profile. startCa registers and initializes the admin
 * profile once, and tests needing their own key create and register a fresh file profile first.
 * Certificates are read back through the CSP to confirm what responses installed.
 */
package kz.prilano.cmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.prilano.cmp.utility.CmpSecretUtility;
import kz.prilano.core.network.RequestSender;
import kz.prilano.crypto.RuntimeCryptoException;
import kz.prilano.jce.exception.CSPException;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.tumarcsp.TumarCspFunctions;
import kz.prilano.tumarcsp.profile.ProfileCreator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ca.Ca;
import stubs.ca.CaServer;

/**
 * The CMP client against the CA stand-in (stubs.ca on a free loopback port) through
 * the TumarCSP stand-in. The profile "admin" is registered once for all tests.
 */
public class CmpTest {

    /**
     * Appended to every profile name, uid and DN, so each run uses names distinct from earlier
     * runs in the same profile directory.
     */
    private static final String RUN = Long.toHexString(System.nanoTime());
    private static Ca ca;
    private static CaServer server;
    private static String admin;
    /**
     * Kept static so that job20 can inspect the certificates from the registration done in
     * startCa.
     */
    private static InitialRegistrationResponse adminIr = new InitialRegistrationResponse();
    private static String adminIrTransaction;

    @BeforeClass
    public static void startCa() throws Exception {
        // x509 parses through the "GAMMA" provider, so it must be registered, but only once per
        // JVM.
        if (Security.getProvider("GAMMA") == null)
            Security.addProvider(new GammaTechProvider());
        ca = new Ca();
        server = CaServer.start(ca);
        // The profile is created before the CA account, and the uid and one-time password sent
        // below must match this registration.
        admin = profile("admin");
        ca.register("admin" + RUN, "one-time", "CN=Admin " + RUN + ";O=Test;C=KZ;");
        InitialRegistrationRequest ir = new InitialRegistrationRequest();
        byte[] answer = send(ir.createRequest(map("profile", admin, "acquireContextFlag", 64, "uid", "admin" + RUN,
                "userPassword", "one-time")));
        assertTrue(adminIr.verifyResponse(map("profile", admin, "acquireContextFlag", 64, "response", answer,
                "userPassword", "one-time")));
        // Saved so that job23And24 can poll and then confirm this same transaction.
        adminIrTransaction = ir.getTransactionId();
    }

    @AfterClass
    public static void stopCa() {
        server.stop();
    }

    /** A new file profile with GOST exchange (XchA) and signature (A) keys. */
    private static String profile(String name) {
        String p = name + RUN;
        // Calls the eight-argument overload directly, so no device branch or file creation runs.
        // The user equals the profile name, and profiles live under the tumarcsp.stub.dir
        // directory.
        new ProfileCreator().createProfile(p, "file", p, "", System.getProperty("tumarcsp.stub.dir") + "/cmp", "bin",
                0xA045, 0xAA3A);
        return p;
    }

    /**
     * Reads arguments as key, value pairs: map("a", 1, "b", 2) gives {a=1, b=2}. A repeated key
     * keeps its later value, and an odd count throws at kv[i + 1].
     */
    private static Map<Object, Object> map(Object... kv) {
        Map<Object, Object> m = new HashMap<Object, Object>();
        for (int i = 0; i < kv.length; i += 2)
            m.put(kv[i], kv[i + 1]);
        return m;
    }

    private static byte[] send(byte[] request) {
        return RequestSender.sendRequest(server.url(), request);
    }

    /** Sends request and checks the answer with response, given the profile and its other params. */
    private static <T extends CmpResponse> T exchange(CmpRequest request, Map<Object, Object> params, T response,
            Object... more) {
        byte[] answer = send(request.createRequest(params));
        // The verification map is built from more and not from params, so anything besides
        // profile, such as userPassword, must be passed again in more.
        Map<Object, Object> p = map(more);
        p.put("profile", params.get("profile"));
        p.put("acquireContextFlag", 64);
        p.put("response", answer);
        // The message carries the CMP status and failure text, so a rejected exchange shows its
        // reason.
        assertTrue(response.getErrorCmpStatus() + " " + response.getErrorCmpFail(), response.verifyResponse(p));
        return response;
    }

    private static Map<Object, Object> signed(String profile, Object... more) {
        Map<Object, Object> m = map(more);
        m.put("profile", profile);
        m.put("acquireContextFlag", 64);
        return m;
    }

    /** The certificate of the profile's key of a spec (1 exchange, 2 signature), read through the CSP. */
    private static byte[] certificate(String profile, int spec) {
        // Nested finally blocks destroy the key before the context is released, even if reading
        // the data throws.
        Number h = TumarCspFunctions.cpAcquireContext("profile://" + profile, 64);
        try {
            Number k = TumarCspFunctions.cpGetUserKey(h, spec);
            try {
                return TumarCspFunctions.cpGetKeyParamData(h, k, 26, 0);
            } finally {
                TumarCspFunctions.cpDestroyKey(h, k);
            }
        } finally {
            TumarCspFunctions.cpReleaseContext(h, 0);
        }
    }

    /**
     * Returns the first index where part occurs. It is used only on answers known to contain part.
     */
    private static int indexOf(byte[] in, byte[] part) {
        for (int i = 0;; i++)
            if (Arrays.equals(Arrays.copyOfRange(in, i, i + part.length), part))
                return i;
    }

    private static X509Certificate x509(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509", "GAMMA")
                .generateCertificate(new ByteArrayInputStream(der));
    }

    @Test
    public void job19ServerCertificate() {
        X509ObjectResponse r = exchange(new X509ObjectRequest(), signed(admin), new X509ObjectResponse());
        // The general response must carry exactly the CA's own certificate bytes.
        assertArrayEquals(ca.certificate(), r.getUsefulData());
    }

    @Test
    public void job20InitialRegistrationInstallsCertificates() throws Exception {
        assertEquals(0, adminIr.getStatus());
        List<byte[]> certs = adminIr.getCertificates();
        assertEquals(2, certs.size());
        X509Certificate sign = x509(certificate(admin, 2));
        assertTrue(sign.getSubjectDN().getName().contains("Admin " + RUN));
        // The order of the two returned certificates is not assumed, so the signature certificate
        // may be either one.
        assertTrue(Arrays.equals(sign.getEncoded(), certs.get(0)) || Arrays.equals(sign.getEncoded(), certs.get(1)));
        assertEquals(x509(ca.certificate()).getSubjectDN(), sign.getIssuerDN());
        // Throws unless the installed certificate was signed by the CA's key.
        sign.verify(x509(ca.certificate()).getPublicKey());
    }

    @Test
    public void job21Certification() throws Exception {
        String p = profile("cr");
        register(p, "cr");
        // Captured before certification so the test can show that the certificate changed while
        // the subject stayed the same.
        byte[] old = certificate(p, 2);
        CertificationResponse r = exchange(new CertificationRequest(), signed(p), new CertificationResponse());
        assertEquals(0, r.getStatus());
        byte[] now = certificate(p, 2);
        assertFalse(Arrays.equals(old, now));
        assertEquals(x509(old).getSubjectDN(), x509(now).getSubjectDN());
    }

    /** Registers the new profile p at the CA stand-in under uid+RUN, as startCa registers the admin. */
    private static void register(String p, String uid) {
        ca.register(uid + RUN, "pw", "CN=" + uid + " " + RUN + ";C=KZ;");
        exchange(new InitialRegistrationRequest(), map("profile", p, "acquireContextFlag", 64, "uid", uid + RUN,
                "userPassword", "pw"), new InitialRegistrationResponse(), "userPassword", "pw");
    }

    @Test
    public void job22KeyUpdate() throws Exception {
        String p = profile("kur");
        register(p, "kur");
        byte[] old = certificate(p, 2);
        // 30 × 86,400,000 ms = 2,592,000,000 ms, which is above the int maximum, so the L suffix
        // keeps the product in long.
        Date notAfter = new Date(System.currentTimeMillis() + 30L * 86400000L);
        KeyUpdateResponse r = exchange(new KeyUpdateRequest(),
                signed(p, "notAfter", notAfter, "userSignCertificate", old), new KeyUpdateResponse());
        assertEquals(0, r.getStatus());
        X509Certificate now = x509(certificate(p, 2));
        assertFalse(Arrays.equals(old, now.getEncoded()));
        // Compared in whole seconds because certificate times carry no milliseconds.
        assertEquals(notAfter.getTime() / 1000, now.getNotAfter().getTime() / 1000);
    }

    @Test
    public void job23And24PollingThenConfirmation() {
        PollingResponse poll = exchange(new PollingRequest(), signed(admin, "transactionId", adminIrTransaction),
                new PollingResponse(), "processResponse", true);
        // processResponse is passed to verification, and the polled answer must be type 1 holding
        // both certificates.
        assertEquals(1, poll.getResponseTypeCode());
        assertEquals(2, poll.getCertificates().size());
        // After confirmation the transaction is closed, so polling the same id again yields
        // REJECTION.
        exchange(new CertificateConfirmationRequest(), signed(admin, "pollingResponse", poll.getResponse()),
                new CertificateConfirmationResponse());
        PollingRequest again = new PollingRequest();
        PollingResponse gone = new PollingResponse();
        assertFalse(gone.verifyResponse(signed(admin, "response",
                send(again.createRequest(signed(admin, "transactionId", adminIrTransaction))))));
        assertEquals("REJECTION", gone.getErrorCmpStatus());
    }

    @Test
    public void job25RevocationThenOcspSaysRevoked() {
        String p = profile("rr");
        register(p, "rr");
        // Revocation reason 1 is sent. Afterwards the OCSP answer does not verify as good and
        // reports status 1.
        exchange(new RevocationRequest(), signed(p, "reason", 1), new RevocationResponse());
        OCSPResponse ocsp = new OCSPResponse();
        assertFalse(ocsp.verifyResponse(map("profile", p, "response", send(new OCSPRequest().createRequest(map("profile", p))))));
        assertEquals(1, ocsp.getStatus());
    }

    @Test
    public void job26DepositionOutAndIn() {
        Map<Object, Object> auth = signed(admin, "uid", "admin" + RUN, "userPassword", "one-time");
        DepositionRequest out = new DepositionRequest();
        // The deposition-out step leaves its transaction id and OTP on out, and the restore
        // request below reuses both.
        DepositionResponse outResponse = exchange(out, auth, new DepositionResponse(), "userPassword", "one-time");
        assertNotNull(outResponse.getTime());
        String restored = profile("restored");
        Map<Object, Object> in = signed(restored, "uid", "admin" + RUN, "userPassword", "one-time",
                "transactionId", out.getTransactionId());
        exchange(new DepositionRequest(), in, new DepositionResponse(), "userPassword", "one-time", "otp", out.getOtp());
        // Equal signature certificates show that the restored profile got the admin's deposited
        // key.
        assertArrayEquals(certificate(admin, 2), certificate(restored, 2));
    }

    @Test
    public void job27SecretsAndTheSampleClient() throws Exception {
        String name = "CN=Secret " + RUN + ";C=KZ;";
        AdminSecretInfo info = new AdminSecretInfo();
        // Each secret operation is paired with its own OID: add, modify and get use three
        // different OIDs.
        secret(SecretRequest.ADD, "1.3.6.1.5.5.7.4.50.5", info.createAddBody(map("commonName", "Secret " + RUN,
                "country", "KZ", "uid", "000000000", "userPassword", "pw27")));
        secret(SecretRequest.MOD, "1.3.6.1.5.5.7.4.50.6", info.createModBody(map("userName", name, "mail", "s@test.kz")));
        SecretResponse got = secret(SecretRequest.GET, "1.3.6.1.5.5.7.4.50.7", info.createGetBody(map("userName", name)));
        Map<?, ?> user = info.parseBody(got.getUsefulData());
        assertEquals("000000000", user.get("uid"));
        assertEquals("pw27", user.get("userPassword"));
        assertEquals("s@test.kz", user.get("mail"));

        UserSecretInfo own = new UserSecretInfo();
        // A user-level add uses a separate OID, but it is read back with the admin get OID.
        secret(SecretRequest.ADD, "1.3.6.1.5.5.7.4.12", own.createAddBody(map("uid", "u" + RUN, "commonName",
                "User " + RUN, "userPassword", "pw27", "displayName", "\u0422\u0438\u043c\u0443\u0440")));
        got = secret(SecretRequest.GET, "1.3.6.1.5.5.7.4.50.7", own.createGetBody(map("uid", "u" + RUN, "userName",
                "CN=User " + RUN + ";")));
        assertEquals("\u0422\u0438\u043c\u0443\u0440", own.parseBody(got.getUsefulData()).get("displayName"));

        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures CmpSecretUtility's console output. The finally block restores stdout even if
        // main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            CmpSecretUtility.main(new String[] { server.url(), admin });
        } finally {
            System.setOut(stdout);
        }
        assertTrue(printed.toString().contains("Removal of secretions produced successfully"));
        SecretRequest get = new SecretRequest();
        SecretResponse none = new SecretResponse();
        byte[] answer = send(get.createRequest(signed(admin, "serverCertificate", ca.certificate(), "operationType",
                SecretRequest.GET, "secretOperationOid", "1.3.6.1.5.5.7.4.50.7", "body", info.createGetBody(map("userName", name)))));
        // The same GET that succeeded earlier must now fail after the utility reported its
        // removal.
        assertFalse(none.verifyResponse(signed(admin, "response", answer, "operationType", SecretRequest.GET)));
    }

    @Test
    public void job27AdminSecretOfCyrillicName() throws Exception {
        String cn = "\u0422\u0438\u043c\u0443\u0440 " + RUN;
        AdminSecretInfo info = new AdminSecretInfo();
        secret(SecretRequest.ADD, "1.3.6.1.5.5.7.4.50.5", info.createAddBody(map("commonName", cn, "country", "KZ",
                "uid", "c" + RUN, "userPassword", "pw")));
        SecretResponse got = secret(SecretRequest.GET, "1.3.6.1.5.5.7.4.50.7",
                info.createGetBody(map("userName", "CN=" + cn + ";C=KZ;")));
        // The name with Unicode escapes comes back in the same semicolon form in which it was
        // queried.
        assertEquals("CN=" + cn + ";C=KZ;", info.parseBody(got.getUsefulData()).get("userName"));
    }

    private static SecretResponse secret(int op, String oid, byte[] body) {
        // Every secret exchange is signed with the admin profile and carries the server
        // certificate. The operation type and OID are repeated in the verification map.
        return exchange(new SecretRequest(), signed(admin, "serverCertificate", ca.certificate(), "operationType", op,
                "secretOperationOid", oid, "body", body), new SecretResponse(), "operationType", op, "secretOperationOid", oid);
    }

    @Test
    public void job28TransactionList() throws Exception {
        String p = profile("tl");
        register(p, "tl");
        TransactionListResponse r = exchange(new TransactionListRequest(), signed(p), new TransactionListResponse());
        boolean found = false;
        // Each entry is a map, and found reflects the last entry matching this user.
        for (Object o : new TransactionInfo().parseBody(r.getUsefulData())) {
            Map<?, ?> t = (Map<?, ?>) o;
            // The registered DN used semicolons, but transaction entries report it in comma form.
            if (("CN=tl " + RUN + ",C=KZ").equals(t.get("userName")))
                found = "Initialization".equals(t.get("type")) && Integer.valueOf(1).equals(t.get("state"));
        }
        assertTrue(found);
    }

    @Test
    public void job29Billing() throws Exception {
        // Date(0) is sent as the date, so the first returned entry is checked.
        BillingResponse r = exchange(new BillingRequest(), signed(admin, "date", new Date(0)), new BillingResponse());
        Map<?, ?> first = (Map<?, ?>) new BillingInfo().parseBody(r.getUsefulData()).get(0);
        assertEquals(0, first.get("operType"));
        assertEquals("digitalSignature, nonRepudiation, keyEncipherment, keyAgreement", first.get("keyUsage"));
    }

    @Test
    public void job30OcspGood() {
        byte[] request = new OCSPRequest().createRequest(map("profile", admin));
        OCSPResponse r = new OCSPResponse();
        assertTrue(r.verifyResponse(map("profile", admin, "response", send(request))));
        // A certificate that was never revoked gives status 0, unlike the revoked one in job25.
        assertEquals(0, r.getStatus());
    }

    @Test
    public void job31EncryptForCertificateDecryptWithProfile() throws Exception {
        byte[] data = "for the exchange key only".getBytes("UTF-8");
        CMPEncrypt e = new CMPEncrypt();
        // Encrypts to the admin's exchange certificate (spec 1), and only that profile's key can
        // open it through the profile URL.
        byte[] sealed = e.Encrypt(new X509Certificate[] { x509(certificate(admin, 1)) }, data, true, 26144);
        assertArrayEquals(data, e.Decrypt("profile://" + admin, sealed));
    }

    /** Error paths: a wrong password, an error body, a wrong response type, a changed byte. */
    @Test
    public void errorsAreReported() {
        String p = profile("bad");
        ca.register("bad" + RUN, "right", "CN=Bad;C=KZ;");
        InitialRegistrationResponse wrong = new InitialRegistrationResponse();
        // The account was registered with "right", so both the request and the verification use
        // the wrong password.
        assertFalse(wrong.verifyResponse(map("profile", p, "acquireContextFlag", 64, "userPassword", "wrong",
                "response", send(new InitialRegistrationRequest().createRequest(map("profile", p,
                        "acquireContextFlag", 64, "uid", "bad" + RUN, "userPassword", "wrong"))))));
        assertEquals("REJECTION", wrong.getErrorCmpStatus());
        assertEquals("integrity check failed (e.g., signature did not verify)", wrong.getErrorCmpFail());

        byte[] answer = send(new X509ObjectRequest().createRequest(signed(admin)));
        try {
            // The general response, type 22 per the expected message, is parsed as a revocation
            // response and must throw rather than return false.
            new RevocationResponse().verifyResponse(signed(admin, "response", answer));
            fail("a general response is not a revocation response");
        } catch (RuntimeCryptoException expected) {
            assertEquals("Unknown revocation response type: 22", expected.getMessage());
        }
        // Flips one bit 200 bytes into the embedded CA certificate. A changed response throws
        // CSPException instead of returning false.
        answer[indexOf(answer, ca.certificate()) + 200] ^= 1;
        try {
            new X509ObjectResponse().verifyResponse(signed(admin, "response", answer));
            fail("a changed response must not verify");
        } catch (CSPException expected) {
        }
    }
}
