/*
 * Stand-in for the native TumarCSP (part of stubs.tumarcsp, see TumarCsp): provider parameters.
 * Get: 6 container URL, 45 CNT_PRIVATE_KEY records, 47 key count, 51/52 algorithm enumeration
 * (selector in bits 16-31 of dwFlags: 0 code, 1 id, 4 OID, 5 name), 55 last error, 57 profile
 * names, 66 licence (always fails: the stand-in has no licence), 200 build, 201-203 CONTINFOEX (URL
 * with a new password or serial, fields of a URL, URL of fields). Set: 7 new container password,
 * 204 PROFILE_URL (register a profile). Numbers are 4 bytes big-endian, as the library reads them.
 */
package stubs.tumarcsp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sun.jna.Pointer;

final class ProvParams {

    static boolean get(CspContext ctx, int param, long pData, long pLen, int flags) {
        boolean first = (flags & 1) != 0;
        switch (param) {
            case 6:
                TumarCsp.out(pData, pLen, cString(ctx.urlText()));
                return true;
            case 45:
                return cntPrivateKey(ctx, pData, pLen, first);
            case 47:
                TumarCsp.out(pData, pLen, Mem.be(keys(ctx).size()));
                return true;
            case Algs.ENUM_EXCH:
            case Algs.ENUM_SIGN:
                return algEnum(ctx, param, pData, pLen, first, flags >>> 16);
            case 55:
                TumarCsp.out(pData, pLen, Mem.be(TumarCsp.lastError()));
                return true;
            case 57:
                return profiles(ctx, pData, pLen, first);
            case 66:
                throw CspException.of(CspException.NTE_NOT_FOUND, "no licence");
            case 200:
                TumarCsp.out(pData, pLen, cString(TumarCsp.BUILD));
                return true;
            case 201:
            case 202:
            case 203:
                return contInfo(param, pData, flags & 0xFFFF);
            default:
                throw CspException.of(CspException.NTE_BAD_TYPE, "provider parameter " + param);
        }
    }

    static boolean set(CspContext ctx, int param, long pData, int flags) {
        switch (param) {
            case 7:
                return newPassword(ctx, pData);
            case 61:
                return true; // set by GdmsKeysProducer with NULL context and data; no effect here
            case 204: {
                if (pData == 0)
                    throw CspException.of(CspException.ERROR_INVALID_PARAMETER, "NULL PROFILE_URL");
                Structs.ProfileUrl pu = new Structs.ProfileUrl(pData);
                String name = pu.profile == null ? "" : Mem.cString(Pointer.nativeValue(pu.profile), Mem.CP1251);
                String url = pu.url == null ? "" : Mem.cString(Pointer.nativeValue(pu.url), Mem.CP1251);
                CspUrl.parse(url);
                Storage.putProfile(name, url);
                return true;
            }
            default:
                throw CspException.of(CspException.NTE_BAD_TYPE, "provider parameter " + param);
        }
    }

    private static byte[] cString(String s) {
        byte[] b = s.getBytes(Mem.CP1251);
        return Arrays.copyOf(b, b.length + 1);
    }

    private static List<Storage.Entry> keys(CspContext ctx) {
        if (ctx.container == null)
            return new ArrayList<Storage.Entry>();
        ctx.container.refresh();
        return ctx.container.entries;
    }

    private static boolean noMore() {
        throw CspException.of(CspException.ERROR_NO_MORE_ITEMS, "end of enumeration");
    }

    // ---------------------------------------------------------------- 45: keys of the container

    /** One record per call in the caller's structure (the library passes one, no size pass). */
    private static boolean cntPrivateKey(CspContext ctx, long pData, long pLen, boolean first) {
        List<Storage.Entry> entries = keys(ctx);
        int i = ctx.nextCursor(45, first);
        if (i >= entries.size())
            return noMore();
        Storage.Entry e = entries.get(i);
        Algs.KeyAlg alg = Algs.keyAlg(e.algId);
        Structs.CntPrivateKey s = new Structs.CntPrivateKey(pData);
        s.hKey = null;
        s.algID = e.algId;
        s.exp = 0;
        s.state = e.state;
        s.szOID = ctx.retain(cString(alg == null ? "" : alg.oid));
        s.createTime = ctx.retain(cString(e.created));
        blob(ctx, s.serialNum, Mem.unhex(e.serial));
        blob(ctx, s.publicKey, CspKey.fromEntry(ctx.container, e).publicBlob());
        blob(ctx, s.certificate, e.cert);
        s.write();
        Mem.setDword(pLen, s.size());
        ctx.cursors.put(45, i + 1);
        return true;
    }

    private static void blob(CspContext ctx, Structs.Blob b, byte[] data) {
        b.cbData = data == null ? 0 : data.length;
        b.pbData = ctx.retain(data);
    }

    // ---------------------------------------------------------------- 51/52: algorithms

    private static boolean algEnum(CspContext ctx, int param, long pData, long pLen, boolean first, int sel) {
        List<Algs.KeyAlg> algs = Algs.enumerated(param);
        int i = ctx.nextCursor(param, first);
        if (i >= algs.size())
            return noMore();
        Algs.KeyAlg a = algs.get(i);
        byte[] v;
        switch (sel) {
            case 0: v = Mem.be(a.code); break;
            case 1: v = Mem.be(a.id); break;
            case 4: v = a.oid.getBytes(Mem.CP1251); break;
            case 5: v = a.name.getBytes(Mem.CP1251); break;
            default: throw CspException.of(CspException.NTE_BAD_FLAGS, "selector " + sel);
        }
        if (TumarCsp.out(pData, pLen, v))
            ctx.cursors.put(param, i + 1);
        return true;
    }

    // ---------------------------------------------------------------- 57: profiles

    private static boolean profiles(CspContext ctx, long pData, long pLen, boolean first) {
        if (first || ctx.profileSnapshot == null)
            ctx.profileSnapshot = Storage.profileNames();
        int i = ctx.nextCursor(57, first);
        if (i >= ctx.profileSnapshot.size())
            return noMore();
        if (TumarCsp.out(pData, pLen, cString(ctx.profileSnapshot.get(i))))
            ctx.cursors.put(57, i + 1);
        return true;
    }

    // ---------------------------------------------------------------- 201-203: URLs

    private static boolean contInfo(int param, long pData, int mode) {
        Structs.ContInfo ci = new Structs.ContInfo(pData);
        if (param == 203) {
            CspUrl u = new CspUrl();
            u.name = Structs.ContInfo.text(ci.name);
            u.dev = Structs.ContInfo.text(ci.dev);
            u.user = Structs.ContInfo.text(ci.user);
            u.pass = Structs.ContInfo.text(ci.pass);
            u.param = Structs.ContInfo.text(ci.param);
            u.cont = Structs.ContInfo.text(ci.cont);
            u.algExch = ci.alg_exch;
            u.algSign = ci.alg_sign;
            u.altDev = Structs.ContInfo.text(ci.alt_dev);
            if (ci.sn_size > 0)
                u.sn = Mem.hex(Arrays.copyOf(ci.sn, Math.min(ci.sn_size, ci.sn.length)));
            if (u.dev.isEmpty())
                throw CspException.of(CspException.NTE_BAD_KEYSET_PARAM, "no device");
            Structs.ContInfo.setText(ci.url, u.format());
            ci.writeField("url");
            return true;
        }
        CspUrl u = TumarCsp.resolve(Structs.ContInfo.text(ci.url));
        if (param == 201) {
            if (mode == 0) {
                String pass = Structs.ContInfo.text(ci.pass);
                if (!pass.isEmpty())
                    u.pass = pass;
            } else if (ci.sn_size > 0) {
                u.sn = Mem.hex(Arrays.copyOf(ci.sn, Math.min(ci.sn_size, ci.sn.length)));
            }
            Structs.ContInfo.setText(ci.url, u.format());
            ci.writeField("url");
            return true;
        }
        // 202: the fields of the URL
        Structs.ContInfo.setText(ci.name, u.name);
        Structs.ContInfo.setText(ci.dev, u.dev);
        Structs.ContInfo.setText(ci.user, u.user);
        Structs.ContInfo.setText(ci.pass, u.pass);
        Structs.ContInfo.setText(ci.param, u.param);
        Structs.ContInfo.setText(ci.cont, u.cont);
        ci.alg_exch = u.algExch;
        ci.alg_sign = u.algSign;
        Arrays.fill(ci.sn, (byte) 0);
        byte[] sn = u.sn.isEmpty() ? new byte[0] : Mem.unhex(u.sn);
        System.arraycopy(sn, 0, ci.sn, 0, Math.min(sn.length, ci.sn.length));
        ci.sn_size = Math.min(sn.length, ci.sn.length);
        Structs.ContInfo.setText(ci.alt_dev, u.altDev);
        ci.write();
        return true;
    }

    // ---------------------------------------------------------------- 7: password

    private static boolean newPassword(CspContext ctx, long pData) {
        if (ctx.container == null)
            throw CspException.of(CspException.NTE_BAD_KEYSET, "no container");
        if (pData == 0)
            throw CspException.of(CspException.ERROR_INVALID_PARAMETER, "NULL password");
        String pass = TumarCsp.decodePassword(Mem.cBytes(pData, 256));
        ctx.container.refresh();
        ctx.container.setPassword(pass);
        ctx.container.save();
        ctx.url.pass = pass;
        Storage.updateProfilePasswords(ctx.url.containerKey(), pass);
        return true;
    }

    private ProvParams() {
    }
}
