/*
 * Stand-in for the native TumarCSP (part of stubs.tumarcsp, see TumarCsp): the URL of a key
 * container, the text behind profiles and CONTINFOEX (provider parameters 201-204):
 *   <dev>://<param>?name=<name>&user=<user>&cont=<cont>&exch=<alg_exch>&sign=<alg_sign>
 *       [&pass=<password>][&sn=<serial hex>][&alt=<alt_dev>]
 * Values are Cp1251 with every byte outside A-Z a-z 0-9 - . _ ~ / : written as %XX; the
 * algorithms are decimal. For dev "file" the container is the file <param>/<user>.<cont>.
 */
package stubs.tumarcsp;

import java.io.ByteArrayOutputStream;
import java.io.File;

final class CspUrl {

    String name = "";
    String dev = "";
    String user = "";
    String pass = "";
    String param = "";
    String cont = "";
    int algExch;
    int algSign;
    /** Key serial number as upper-case hex, "" for none. */
    String sn = "";
    String altDev = "";

    static boolean isUrl(String s) {
        return s.contains("://") && !s.startsWith("profile://");
    }

    static CspUrl parse(String text) {
        int sep = text.indexOf("://");
        if (sep <= 0)
            throw CspException.of(CspException.NTE_BAD_KEYSET_PARAM, "not a container URL: " + text);
        CspUrl u = new CspUrl();
        u.dev = decode(text.substring(0, sep));
        String rest = text.substring(sep + 3);
        int q = rest.indexOf('?');
        u.param = decode(q < 0 ? rest : rest.substring(0, q));
        if (q >= 0) {
            for (String pair : rest.substring(q + 1).split("&")) {
                if (pair.isEmpty())
                    continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
                try {
                    if (k.equals("name")) u.name = v;
                    else if (k.equals("user")) u.user = v;
                    else if (k.equals("cont")) u.cont = v;
                    else if (k.equals("exch")) u.algExch = v.isEmpty() ? 0 : Integer.parseInt(v);
                    else if (k.equals("sign")) u.algSign = v.isEmpty() ? 0 : Integer.parseInt(v);
                    else if (k.equals("pass")) u.pass = v;
                    else if (k.equals("sn")) u.sn = v.toUpperCase();
                    else if (k.equals("alt")) u.altDev = v;
                } catch (NumberFormatException e) {
                    throw CspException.of(CspException.NTE_BAD_KEYSET_PARAM, "bad number in URL: " + pair);
                }
            }
        }
        if (u.dev.isEmpty())
            throw CspException.of(CspException.NTE_BAD_KEYSET_PARAM, "URL without device: " + text);
        return u;
    }

    String format() {
        StringBuilder sb = new StringBuilder();
        sb.append(encode(dev)).append("://").append(encode(param));
        sb.append("?name=").append(encode(name));
        sb.append("&user=").append(encode(user));
        sb.append("&cont=").append(encode(cont));
        sb.append("&exch=").append(algExch);
        sb.append("&sign=").append(algSign);
        if (!pass.isEmpty())
            sb.append("&pass=").append(encode(pass));
        if (!sn.isEmpty())
            sb.append("&sn=").append(sn);
        if (!altDev.isEmpty())
            sb.append("&alt=").append(encode(altDev));
        return sb.toString();
    }

    /** The same container, whatever password or key the URL selects. */
    String containerKey() {
        return containerFile().getAbsolutePath();
    }

    File containerFile() {
        String base = user.isEmpty() ? name : user;
        if (base.isEmpty())
            throw CspException.of(CspException.NTE_BAD_KEYSET_PARAM, "URL names no container");
        String fileName = cont.isEmpty() ? base : base + "." + cont;
        if (dev.equals("file")) {
            File dir = param.isEmpty() ? new File(Storage.dir(), "files") : new File(param);
            return new File(dir, fileName);
        }
        return new File(new File(new File(Storage.dir(), "devices"), safe(dev)), safe(fileName));
    }

    private static String safe(String s) {
        return s.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static boolean plain(int c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '.'
                || c == '_' || c == '~' || c == '/' || c == ':';
    }

    static String encode(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(Mem.CP1251)) {
            int c = b & 0xFF;
            if (plain(c))
                sb.append((char) c);
            else
                sb.append('%').append(String.format("%02X", c));
        }
        return sb.toString();
    }

    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(Mem.CP1251);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), Mem.CP1251);
    }
}
