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

public final class TumarCsp {

    static final int CRYPT_VERIFYCONTEXT = 0xF0000000;
    static final int CRYPT_NEWKEYSET = 0x8;
    static final int CRYPT_DELETEKEYSET = 0x10;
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
                if (!(e instanceof QuietFailure))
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
            case "CPGetKeyParam": if (Cmp.owns(key(a[1]), (int) a[2], a[3], false)) return Cmp.getParam(context(a[0], false), key(a[1]), (int) a[2], a[3], a[4]);
                return KeyParams.get(context(a[0], false), key(a[1]), (int) a[2], a[3], a[4]);
            case "CPSetKeyParam": if (Cmp.owns(key(a[1]), (int) a[2], a[3], true)) return Cmp.setParam(context(a[0], false), key(a[1]), (int) a[2], a[3]);
                return KeyParams.set(context(a[0], false), key(a[1]), (int) a[2], a[3]);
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
            case "CPEncrypt": if (Cmp.ownsCrypt(key(a[1]))) return Cmp.crypt(true, key(a[1]), a[2], a[3] != 0, a[5], a[6], (int) a[7]);
                return crypt(true, a[1], a[2], a[3] != 0, a[5], a[6]);
            case "CPDecrypt": if (Cmp.ownsCrypt(key(a[1]))) return Cmp.crypt(false, key(a[1]), a[2], a[3] != 0, a[5], a[6], 0);
                return crypt(false, a[1], a[2], a[3] != 0, a[5], a[6]);
            case "CPDeriveKey": return deriveKey(a[0], (int) a[1], a[2], a[4]);
            case "CPDuplicateKey": return duplicateKey(a[0], a[1], a[4]);
            case "CPDuplicateHash": return duplicateHash(a[0], a[1], a[4]);
            case "CPHashSessionKey": return hashSessionKey(a[1], a[2]);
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
     * ERROR_MORE_DATA (quiet: parameter 55 must not change the last error); else the data.
     * @return true when the data was written (not for the size pass)
     */
    static boolean out(long pData, long pLen, byte[] value, boolean quiet) {
        if (pLen == 0)
            throw CspException.of(CspException.ERROR_INVALID_PARAMETER, "NULL length");
        if (pData == 0) {
            Mem.setDword(pLen, value.length);
            return false;
        }
        int capacity = Mem.dword(pLen);
        if (capacity < value.length) {
            Mem.setDword(pLen, value.length);
            if (quiet)
                throw new QuietFailure();
            throw CspException.of(CspException.ERROR_MORE_DATA, "buffer of " + capacity + " for " + value.length);
        }
        Mem.write(pData, value);
        Mem.setDword(pLen, value.length);
        return true;
    }

    /** FALSE without touching the last error. */
    static final class QuietFailure extends CspException {
        private static final long serialVersionUID = 1L;

        QuietFailure() {
            super(0, "quiet");
        }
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
            if ((flags & CRYPT_DELETEKEYSET) != 0) {
                if (c.exists() && !c.checkPassword(u.pass))
                    throw CspException.of(CspException.SCARD_W_WRONG_CHV, "wrong password");
                c.file.delete();
                c.refresh();
                return true;
            }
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
        if (alg == 1 || alg == 2)
            alg = Algs.defaultFor(alg);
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
        Storage.Entry e = ctx.userEntry(spec);
        if (e == null)
            throw CspException.of(CspException.NTE_NO_KEY, "no key of spec " + spec);
        CspKey k = CspKey.fromEntry(ctx.container, e);
        ctx.current.put(spec, e.serial);
        Mem.setHandle(phKey, putKey(hProv, k));
        return true;
    }

    /** The key pair a context signs with for a key spec. */
    private static CspKey signingKey(long hProv, CspContext ctx, int spec) {
        Storage.Entry e = ctx.userEntry(spec);
        if (e != null)
            return CspKey.fromEntry(ctx.container, e);
        CspKey found = null;
        for (Object o : HANDLES.values())
            if (o instanceof CspKey && ((CspKey) o).owner == hProv && ((CspKey) o).type == CspKey.Type.PAIR
                    && ((CspKey) o).container == null && Algs.specOf(((CspKey) o).algId) == spec)
                found = (CspKey) o;
        if (found == null)
            throw CspException.of(CspException.NTE_NO_KEY, "no key of spec " + spec);
        return found;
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
        out(pData, pLen, blob, false);
        return true;
    }

    private static boolean importKey(long hProv, long pBlob, int len, long hPub, long phKey) {
        CspContext ctx = context(hProv, false);
        byte[] blob = Mem.bytes(pBlob, len);
        CspKey k = Cmp.importBlob(hProv, ctx, blob);
        if (k == null && CspKey.isSessionBlob(blob))
            k = CspKey.importSession(blob, recipient(hProv, ctx, CspKey.sessionFingerprint(blob)));
        else if (k == null)
            k = CspKey.importPublic(blob);
        Mem.setHandle(phKey, putKey(hProv, k));
        return true;
    }

    /** The key pair of the context (container or generated in it) with that public key fingerprint. */
    private static CspKey recipient(long hProv, CspContext ctx, byte[] fingerprint) {
        for (CspKey k : Cmp.candidates(hProv, ctx))
            if (Arrays.equals(k.fingerprint(), fingerprint))
                return k;
        throw CspException.of(CspException.NTE_NO_KEY, "no key this session key was made for");
    }

    private static boolean deriveKey(long hProv, int alg, long hBase, long phKey) {
        context(hProv, false);
        if (!Algs.isCipher(alg))
            throw CspException.of(CspException.NTE_BAD_ALGID, "derive " + Integer.toHexString(alg));
        byte[] v = hash(hBase).value();
        CspKey k = CspKey.session(alg);
        byte[] s = v;
        while (s.length < 32)
            s = Mem.concat(s, v);
        k.secret = Arrays.copyOf(s, 32);
        CspHash h = new CspHash(Algs.CALG_GOST2012_256);
        h.update(v);
        k.iv = Arrays.copyOf(h.value(), 8);
        Mem.setHandle(phKey, putKey(hProv, k));
        return true;
    }

    private static boolean duplicateKey(long hProv, long hKey, long phNew) {
        Mem.setHandle(phNew, putKey(hProv, key(hKey).copy()));
        return true;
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
        byte[] v;
        switch (param) {
            case 1: v = Mem.be(h.algId); break;
            case 2: v = pData == 0 ? new byte[h.size()] : h.value(); break;
            case 4: v = Mem.be(h.size()); break;
            default: throw CspException.of(CspException.NTE_BAD_TYPE, "hash parameter " + param);
        }
        out(pData, pLen, v, false);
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
        h.setValue(Mem.bytes(pData, Algs.hashSize(h.algId)));
        return true;
    }

    private static boolean duplicateHash(long hProv, long hHash, long phNew) {
        CspHash h = hash(hHash).duplicate();
        h.owner = hProv;
        Mem.setHandle(phNew, put(h));
        return true;
    }

    private static boolean hashSessionKey(long hHash, long hKey) {
        CspKey k = key(hKey);
        if (k.type != CspKey.Type.SESSION)
            throw CspException.of(CspException.NTE_BAD_KEY, "not a session key");
        hash(hHash).update(k.secret);
        return true;
    }

    private static boolean signHash(long hProv, long hHash, int spec, int flags, long pSig, long pLen) {
        CspContext ctx = context(hProv, false);
        CspHash h = hash(hHash);
        CspKey k = signingKey(hProv, ctx, spec);
        if ((flags & Requests.SIGN_PKCS7) != 0) {
            out(pSig, pLen, Requests.signedData(k, h), false);
            return true;
        }
        if (pSig == 0) {
            out(0, pLen, new byte[k.signatureLength()], false);
            return true;
        }
        if (Mem.dword(pLen) < k.signatureLength()) {
            Mem.setDword(pLen, k.signatureLength());
            throw CspException.of(CspException.ERROR_MORE_DATA, "signature buffer too small");
        }
        out(pSig, pLen, k.sign(h.value(), h.algId), false);
        return true;
    }

    private static boolean verifySignature(long hHash, long pSig, int len, long hPub) {
        CspHash h = hash(hHash);
        if (hPub == 0)
            throw CspException.of(CspException.NTE_BAD_KEY, "no public key");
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

    private static boolean crypt(boolean encrypt, long hKey, long hHash, boolean fin, long pData, long pLen) {
        CspKey k = key(hKey);
        int n = Mem.dword(pLen);
        byte[] in = Mem.bytes(pData, n);
        if (encrypt && hHash != 0)
            hash(hHash).update(in);
        byte[] result = k.crypt(encrypt, in, fin);
        if (!encrypt && hHash != 0)
            hash(hHash).update(result);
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
