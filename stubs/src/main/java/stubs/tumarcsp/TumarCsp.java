/*
 * Stand-in for the native TumarCSP. The C half (stubs/src/main/c/tumarcsp.c) exports the CP*
 * functions kz.prilano.tumarcsp.TumarCSPJNA binds and forwards every call here, its arguments
 * widened to longs and pointers as addresses (0 for NULL); the result is TRUE (1) or FALSE (0), and
 * a failure leaves the calling thread's last error, which provider parameter 55 reads.
 *
 * Contexts, keys and hashes are small non-zero handles of this class. Profiles and key containers
 * are files (see Storage, system property tumarcsp.stub.dir). The layouts of the parameters follow
 * what the library reads and /tmp/notes/tumarcsp-protocol.md (the facade's side). Setting the system
 * property tumarcsp.stub.trace=true prints every call and failure to stderr.
 */
package stubs.tumarcsp;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs every CP* call under one lock and dispatches on the function name to handlers that share
 * one handle map, whose numbers only grow and are not reused; a CspException becomes FALSE with
 * its code as the thread's last error, and any other throwable becomes NTE_FAIL. Releasing a
 * context also drops the key and hash handles it owns.
 */
public final class TumarCsp {

    static final int CRYPT_VERIFYCONTEXT = 0xF0000000;
    static final int CRYPT_NEWKEYSET = 0x8;
    static final String BUILD = "4, 0, 0, 1";

    private static final Object LOCK = new Object();
    private static final Map<Long, Object> HANDLES = new TreeMap<Long, Object>();
    private static long nextHandle = 0x10;
    private static final ThreadLocal<Integer> LAST_ERROR = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return 0;
        }
    };
    private static final boolean TRACE = Boolean.getBoolean("tumarcsp.stub.trace");

    private TumarCsp() {
    }

    /**
     * Called by the C half for every CP* function.
     * @return 1 (TRUE) or 0 (FALSE, with the thread's last error set)
     */
    public static int call(String function, long[] args) {
        synchronized (LOCK) {
            try {
                boolean ok = dispatch(function, args);
                if (TRACE)
                    System.err.println("[tumarcsp-stub] " + function + Arrays.toString(args) + " -> " + ok);
                return ok ? 1 : 0;
            } catch (CspException e) {
                LAST_ERROR.set(e.code);
                if (TRACE)
                    System.err.println("[tumarcsp-stub] " + function + Arrays.toString(args) + " FAILED 0x"
                            + Integer.toHexString(e.code) + ": " + e.getMessage());
                return 0;
            } catch (Throwable t) {
                LAST_ERROR.set(CspException.NTE_FAIL);
                System.err.println("[tumarcsp-stub] " + function + " failed unexpectedly");
                t.printStackTrace();
                return 0;
            }
        }
    }

    private static boolean dispatch(String f, long[] a) {
        switch (f) {
            case "CPAcquireContext": return acquireContext(a[0], a[1], (int) a[2]);
            case "CPReleaseContext": return releaseContext(a[0]);
            case "CPGetProvParam":
                // the last error (55) is the thread's: any handle, even NULL or a stale one, reads it
                return ProvParams.get((int) a[1] == 55 ? null : context(a[0], false), (int) a[1], a[2], a[3], (int) a[4]);
            case "CPSetProvParam": return ProvParams.set(context(a[0], (int) a[1] == 61), (int) a[1], a[2], (int) a[3]);
            case "CPGenKey": return genKey(a[0], (int) a[1], (int) a[2], a[3]);
            case "CPGetUserKey": return getUserKey(a[0], (int) a[1], a[2]);
            case "CPDestroyKey": return destroy(a[1], CspKey.class);
            case "CPDestroyHash": return destroy(a[1], CspHash.class);
            case "CPGetKeyParam": if (Cmp.owns(key(a[1]), (int) a[2], a[3], false)) return Cmp.getParam(key(a[1]), (int) a[2], a[3], a[4]);
                return KeyParams.get(key(a[1]), (int) a[2], a[3], a[4]);
            case "CPSetKeyParam": if (Cmp.owns(key(a[1]), (int) a[2], a[3], true)) return Cmp.setParam(key(a[1]), (int) a[2], a[3]);
                return KeyParams.set(key(a[1]), (int) a[2], a[3]);
            case "CPExportKey": return exportKey(a[0], a[1], a[2], (int) a[3], (int) a[4], a[5], a[6]);
            case "CPImportKey": return importKey(a[0], a[1], (int) a[2], a[3], a[5]);
            case "CPCreateHash": return createHash(a[0], (int) a[1], a[4]);
            case "CPHashData": return hashData(a[1], a[2], (int) a[3]);
            case "CPGetHashParam": return getHashParam(a[1], (int) a[2], a[3], a[4]);
            case "CPSetHashParam": return setHashParam(a[1], (int) a[2], a[3]);
            case "CPSignHash": return signHash(a[0], a[1], (int) a[2], (int) a[4], a[5], a[6]);
            case "CPVerifySignature": if (Cmp.ownsVerify((int) a[6])) return Cmp.verify(a[0], a[2], (int) a[3], a[4], (int) a[6]);
                return verifySignature(a[1], a[2], (int) a[3], a[4]);
            case "CPGenRandom": return genRandom((int) a[1], a[2]);
            case "CPEncrypt": return crypt(true, a[1], a[3] != 0, a[5], a[6], (int) a[7]);
            case "CPDecrypt": return crypt(false, a[1], a[3] != 0, a[5], a[6], 0);
            default:
                throw CspException.of(CspException.NTE_BAD_TYPE, "unknown function " + f);
        }
    }

    // ---------------------------------------------------------------- handles and errors

    static int lastError() {
        return LAST_ERROR.get();
    }

    static Iterable<Object> handles() {
        return HANDLES.values();
    }

    private static long put(Object o) {
        long h = nextHandle++;
        HANDLES.put(h, o);
        return h;
    }

    /** The context of a handle; NULL is allowed only where allowNull. */
    static CspContext context(long h, boolean allowNull) {
        if (h == 0 && allowNull)
            return null;
        Object o = HANDLES.get(h);
        if (!(o instanceof CspContext))
            throw CspException.of(CspException.NTE_BAD_UID, "bad context handle " + h);
        return (CspContext) o;
    }

    static CspKey key(long h) {
        Object o = HANDLES.get(h);
        if (!(o instanceof CspKey))
            throw CspException.of(CspException.NTE_BAD_KEY, "bad key handle " + h);
        return (CspKey) o;
    }

    static CspHash hash(long h) {
        Object o = HANDLES.get(h);
        if (!(o instanceof CspHash))
            throw CspException.of(CspException.NTE_BAD_HASH, "bad hash handle " + h);
        return (CspHash) o;
    }

    /**
     * Two-pass output: pbData NULL gives the size; a buffer too small gives FALSE, the size and
     * ERROR_MORE_DATA; else the data.
     * @return true when the data was written (not for the size pass)
     */
    static boolean out(long pData, long pLen, byte[] value) {
        if (pLen == 0)
            throw CspException.of(CspException.ERROR_INVALID_PARAMETER, "NULL length");
        if (pData == 0) {
            Mem.setDword(pLen, value.length);
            return false;
        }
        int capacity = Mem.dword(pLen);
        if (capacity < value.length) {
            Mem.setDword(pLen, value.length);
            throw CspException.of(CspException.ERROR_MORE_DATA, "buffer of " + capacity + " for " + value.length);
        }
        Mem.write(pData, value);
        Mem.setDword(pLen, value.length);
        return true;
    }

    // ---------------------------------------------------------------- contexts

    private static boolean acquireContext(long phProv, long pContainer, int flags) {
        String spec = pContainer == 0 ? "" : Mem.cString(pContainer, StandardCharsets.UTF_8).trim();
        CspContext ctx;
        if ((flags & CRYPT_VERIFYCONTEXT) == CRYPT_VERIFYCONTEXT || spec.isEmpty()) {
            ctx = new CspContext();
        } else {
            CspUrl u = resolve(spec);
            Storage.Container c = Storage.container(u.containerFile());
            if (c.exists() && !c.checkPassword(u.pass))
                throw CspException.of(CspException.SCARD_W_WRONG_CHV, "wrong password for " + c.file);
            if (!u.sn.isEmpty() && c.find(u.sn) == null)
                throw CspException.of(CspException.NTE_BAD_KEYSET, "no key " + u.sn + " in " + c.file);
            ctx = new CspContext(u, c);
            if ((flags & (CRYPT_NEWKEYSET | Requests.CRYPT_NEWKEYS)) == (CRYPT_NEWKEYSET | Requests.CRYPT_NEWKEYS))
                Requests.newKeys(ctx);
        }
        Mem.setHandle(phProv, put(ctx));
        return true;
    }

    /** A URL, or a profile ("profile://name" or a bare name) resolved to its URL. */
    static CspUrl resolve(String s) {
        s = s.trim();
        if (s.isEmpty())
            throw CspException.of(CspException.NTE_BAD_KEYSET_PARAM, "empty container name");
        if (CspUrl.isUrl(s))
            return CspUrl.parse(s);
        String url = Storage.profileUrl(s);
        if (url == null)
            throw CspException.of(CspException.NTE_BAD_KEYSET, "unknown profile " + s);
        return CspUrl.parse(url);
    }

    private static boolean releaseContext(long h) {
        CspContext ctx = context(h, false);
        HANDLES.remove(h);
        for (Iterator<Map.Entry<Long, Object>> it = HANDLES.entrySet().iterator(); it.hasNext();) {
            Object o = it.next().getValue();
            if ((o instanceof CspKey && ((CspKey) o).owner == h) || (o instanceof CspHash && ((CspHash) o).owner == h))
                it.remove();
        }
        ctx.release();
        return true;
    }

    private static boolean destroy(long h, Class<?> type) {
        Object o = HANDLES.get(h);
        if (!type.isInstance(o))
            throw CspException.of(type == CspKey.class ? CspException.NTE_BAD_KEY : CspException.NTE_BAD_HASH,
                    "bad handle " + h);
        HANDLES.remove(h);
        return true;
    }

    // ---------------------------------------------------------------- keys

    private static long putKey(long hProv, CspKey k) {
        k.owner = hProv;
        return put(k);
    }

    private static boolean genKey(long hProv, int alg, int flags, long phKey) {
        CspContext ctx = context(hProv, false);
        CspKey k;
        if (alg == Cmp.CONTEXT_ALG) {
            k = Cmp.newContext();
        } else if (Algs.isCipher(alg)) {
            k = CspKey.session(alg);
        } else {
            k = Cmp.newKey(ctx, alg);
            if (k.container != null)
                ctx.current.put(Algs.specOf(alg), k.serial);
        }
        Mem.setHandle(phKey, putKey(hProv, k));
        return true;
    }

    private static boolean getUserKey(long hProv, int spec, long phKey) {
        CspContext ctx = context(hProv, false);
        CspKey k = userKey(ctx, spec);
        ctx.current.put(spec, k.serial);
        Mem.setHandle(phKey, putKey(hProv, k));
        return true;
    }

    /** The container key a context uses for a key spec (CPGetUserKey, CPSignHash). */
    private static CspKey userKey(CspContext ctx, int spec) {
        Storage.Entry e = ctx.userEntry(spec);
        if (e == null)
            throw CspException.of(CspException.NTE_NO_KEY, "no key of spec " + spec);
        return CspKey.fromEntry(ctx.container, e);
    }

    private static boolean exportKey(long hProv, long hKey, long hPub, int type, int flags, long pData, long pLen) {
        if (Cmp.owns(type))
            return Cmp.export(hProv, context(hProv, false), hKey, hPub, type, pData, pLen);
        context(hProv, false);
        CspKey k = key(hKey);
        byte[] blob;
        if (type == CspKey.PUBLICKEYBLOB) {
            if (k.type == CspKey.Type.SESSION)
                throw CspException.of(CspException.NTE_BAD_KEY, "a session key has no public key");
            if ((flags & CspKey.FLAG_SPKI_KZ) != 0)
                blob = k.spki(true);
            else if ((flags & CspKey.FLAG_SPKI_CRYPTOPRO) != 0)
                blob = k.spki(false);
            else
                blob = k.publicBlob();
        } else if (type == CspKey.SIMPLEBLOB) {
            blob = k.exportSession(hPub == 0 ? null : key(hPub));
        } else if (type == Requests.PKCS10) {
            blob = Requests.pkcs10(k, hPub);
        } else {
            throw CspException.of(CspException.NTE_BAD_TYPE, "export type " + type);
        }
        out(pData, pLen, blob);
        return true;
    }

    private static boolean importKey(long hProv, long pBlob, int len, long hPub, long phKey) {
        CspContext ctx = context(hProv, false);
        byte[] blob = Mem.bytes(pBlob, len);
        CspKey k = Cmp.importBlob(ctx, blob);
        if (k == null && CspKey.isSessionBlob(blob))
            k = CspKey.importSession(blob, recipient(ctx, CspKey.sessionFingerprint(blob)));
        else if (k == null)
            k = CspKey.importPublic(blob);
        Mem.setHandle(phKey, putKey(hProv, k));
        return true;
    }

    /** The key pair of the context's container with that public key fingerprint. */
    private static CspKey recipient(CspContext ctx, byte[] fingerprint) {
        for (CspKey k : Cmp.candidates(ctx))
            if (Arrays.equals(k.fingerprint(), fingerprint))
                return k;
        throw CspException.of(CspException.NTE_NO_KEY, "no key this session key was made for");
    }

    // ---------------------------------------------------------------- hashes and signatures

    private static boolean createHash(long hProv, int alg, long phHash) {
        context(hProv, false);
        CspHash h = new CspHash(alg);
        h.owner = hProv;
        Mem.setHandle(phHash, put(h));
        return true;
    }

    private static boolean hashData(long hHash, long pData, int len) {
        hash(hHash).update(Mem.bytes(pData, len));
        return true;
    }

    private static boolean getHashParam(long hHash, int param, long pData, long pLen) {
        CspHash h = hash(hHash);
        if (param != 2)
            throw CspException.of(CspException.NTE_BAD_TYPE, "hash parameter " + param);
        out(pData, pLen, pData == 0 ? new byte[h.size()] : h.value());
        return true;
    }

    private static boolean setHashParam(long hHash, int param, long pData) {
        CspHash h = hash(hHash);
        if (param == 28 || param == 29 || param == 35) {
            Requests.setHashParam(h, param, pData);
            return true;
        }
        if (param != 2)
            throw CspException.of(CspException.NTE_BAD_TYPE, "hash parameter " + param);
        h.setValue(Mem.bytes(pData, h.size()));
        return true;
    }

    private static boolean signHash(long hProv, long hHash, int spec, int flags, long pSig, long pLen) {
        CspContext ctx = context(hProv, false);
        CspHash h = hash(hHash);
        CspKey k = userKey(ctx, spec);
        if ((flags & Requests.SIGN_PKCS7) != 0)
            out(pSig, pLen, Requests.signedData(k, h));
        else
            out(pSig, pLen, pSig == 0 ? new byte[k.signatureLength()] : k.sign(h.value(), h.algId));
        return true;
    }

    private static boolean verifySignature(long hHash, long pSig, int len, long hPub) {
        CspHash h = hash(hHash);
        CspKey k = key(hPub);
        if (!k.verify(h.value(), h.algId, Mem.bytes(pSig, len)))
            throw CspException.of(CspException.NTE_BAD_SIGNATURE, "signature does not verify");
        return true;
    }

    private static boolean genRandom(int len, long pBuf) {
        byte[] b = new byte[Math.max(0, len)];
        Storage.RANDOM.nextBytes(b);
        if (b.length > 0)
            Mem.write(pBuf, b);
        return true;
    }

    /** bufLen: room for the output of CPEncrypt (0 for CPDecrypt, whose output is no longer). */
    private static boolean crypt(boolean encrypt, long hKey, boolean fin, long pData, long pLen, int bufLen) {
        CspKey k = key(hKey);
        int n = Mem.dword(pLen);
        if (encrypt)
            Cmp.checkRoom(k, fin, n, bufLen, pLen);
        byte[] result = k.crypt(encrypt, Mem.bytes(pData, n), fin);
        if (result.length > 0)
            Mem.write(pData, result);
        Mem.setDword(pLen, result.length);
        return true;
    }

    // ---------------------------------------------------------------- text helpers

    /** Password bytes as sent (platform charset, usually UTF-8; Cp1251 if not valid UTF-8). */
    static String decodePassword(byte[] b) {
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, Mem.CP1251);
        }
    }
}
