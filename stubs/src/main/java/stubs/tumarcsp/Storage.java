/*
 * Stand-in for the native TumarCSP (part of stubs.tumarcsp, see TumarCsp): what the CSP keeps on
 * disk. Everything lives under the folder of the system property tumarcsp.stub.dir (default
 * <java.io.tmpdir>/tumarcsp-stub): profiles.properties (profile name -> container URL) and the
 * containers of devices other than "file"; "file" containers are the files their URL names.
 * A container file is a java.util.Properties text: the password (salted SHA-256) and, per key,
 * serial, algorithm id, creation time, private and public key and the certificates set on it.
 */
package stubs.tumarcsp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.TreeMap;

/**
 * Keeps one in-memory copy of the profile map and one Container object per absolute path, and
 * rereads either only when the file's length-and-CRC stamp has changed; each save records the new
 * stamp, so the process does not reread its own writes but does pick up a file that some other
 * writer has changed.
 */
final class Storage {

    static final String DIR_PROPERTY = "tumarcsp.stub.dir";
    static final SecureRandom RANDOM = new SecureRandom();

    static File dir() {
        String d = System.getProperty(DIR_PROPERTY);
        File f = d == null || d.trim().isEmpty()
                ? new File(System.getProperty("java.io.tmpdir"), "tumarcsp-stub") : new File(d.trim());
        f.mkdirs();
        return f;
    }

    // ---------------------------------------------------------------- profiles

    private static Map<String, String> profiles = new TreeMap<String, String>();
    private static String profilesStamp = null;

    private static File profilesFile() {
        return new File(dir(), "profiles.properties");
    }

    private static void loadProfiles() {
        File f = profilesFile();
        String stamp = f.isFile() ? stampOf(f) : "none";
        if (stamp.equals(profilesStamp))
            return;
        Map<String, String> m = new TreeMap<String, String>();
        if (f.isFile()) {
            Properties p = readProperties(f);
            for (String k : p.stringPropertyNames())
                m.put(k, p.getProperty(k));
        }
        profiles = m;
        profilesStamp = stamp;
    }

    static String profileName(String s) {
        s = s.trim();
        if (s.startsWith("profile://"))
            s = s.substring("profile://".length()).trim();
        return s;
    }

    /** URL of a profile, or null. */
    static String profileUrl(String name) {
        loadProfiles();
        return profiles.get(profileName(name));
    }

    static void putProfile(String name, String url) {
        loadProfiles();
        String n = profileName(name);
        if (n.isEmpty())
            throw CspException.of(CspException.NTE_BAD_KEYSET_PARAM, "empty profile name");
        profiles.put(n, url);
        saveProfiles();
    }

    static List<String> profileNames() {
        loadProfiles();
        return new ArrayList<String>(profiles.keySet());
    }

    private static void saveProfiles() {
        Properties p = new Properties();
        p.putAll(profiles);
        File f = profilesFile();
        writeProperties(f, p, "TumarCSP stand-in: profile name -> container URL");
        profilesStamp = stampOf(f);
    }

    /** Profiles whose URL opens the container of this file; their stored passwords follow a change. */
    static void updateProfilePasswords(String containerPath, String newPassword) {
        loadProfiles();
        boolean changed = false;
        for (Map.Entry<String, String> e : profiles.entrySet()) {
            try {
                CspUrl u = CspUrl.parse(e.getValue());
                if (u.containerKey().equals(containerPath) && !u.pass.isEmpty()) {
                    u.pass = newPassword;
                    e.setValue(u.format());
                    changed = true;
                }
            } catch (RuntimeException ignored) {
                // a profile with a URL of another form is left alone
            }
        }
        if (changed)
            saveProfiles();
    }

    // ---------------------------------------------------------------- containers

    static final class Entry {
        String serial;
        int algId;
        String created;
        int state = 2;
        byte[] priv;
        byte[] pub;
        byte[] cert;
        byte[] caCert;
    }

    static final class Container {
        final File file;
        String password;
        final List<Entry> entries = new ArrayList<Entry>();
        private String stamp;

        Container(File file) {
            this.file = file;
        }

        boolean exists() {
            return file.isFile();
        }

        /** Reloads when the file changed on disk (another key store wrote it). */
        void refresh() {
            String now = file.isFile() ? stampOf(file) : null;
            if (now == null) {
                if (stamp != null) {
                    entries.clear();
                    password = null;
                    stamp = null;
                }
                return;
            }
            if (now.equals(stamp))
                return;
            Properties p = readProperties(file);
            if (!"tumarcsp-stub-container-1".equals(p.getProperty("format")))
                throw CspException.of(CspException.NTE_BAD_KEYSET, "not a key container: " + file);
            entries.clear();
            password = p.getProperty("password", "");
            int n = Integer.parseInt(p.getProperty("keys", "0"));
            for (int i = 0; i < n; i++) {
                String k = "key." + i + ".";
                Entry e = new Entry();
                e.serial = p.getProperty(k + "serial");
                e.algId = Integer.parseInt(p.getProperty(k + "alg"));
                e.created = p.getProperty(k + "created");
                e.state = Integer.parseInt(p.getProperty(k + "state", "2"));
                e.priv = hexOrNull(p.getProperty(k + "private"));
                e.pub = hexOrNull(p.getProperty(k + "public"));
                e.cert = hexOrNull(p.getProperty(k + "cert"));
                e.caCert = hexOrNull(p.getProperty(k + "cacert"));
                entries.add(e);
            }
            stamp = now;
        }

        boolean checkPassword(String pass) {
            if (password == null || password.isEmpty())
                return pass.isEmpty();
            int c = password.indexOf(':');
            if (c < 0)
                return false;
            return password.substring(c + 1).equals(hash(password.substring(0, c), pass));
        }

        void setPassword(String pass) {
            if (pass.isEmpty()) {
                password = "";
                return;
            }
            byte[] salt = new byte[8];
            RANDOM.nextBytes(salt);
            String s = Mem.hex(salt);
            password = s + ":" + hash(s, pass);
        }

        Entry find(String serial) {
            for (Entry e : entries)
                if (e.serial.equalsIgnoreCase(serial))
                    return e;
            return null;
        }

        void save() {
            Properties p = new Properties();
            p.setProperty("format", "tumarcsp-stub-container-1");
            p.setProperty("password", password == null ? "" : password);
            p.setProperty("keys", Integer.toString(entries.size()));
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                String k = "key." + i + ".";
                p.setProperty(k + "serial", e.serial);
                p.setProperty(k + "alg", Integer.toString(e.algId));
                p.setProperty(k + "created", e.created);
                p.setProperty(k + "state", Integer.toString(e.state));
                putHex(p, k + "private", e.priv);
                putHex(p, k + "public", e.pub);
                putHex(p, k + "cert", e.cert);
                putHex(p, k + "cacert", e.caCert);
            }
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null)
                parent.mkdirs();
            writeProperties(file, p, "TumarCSP stand-in key container");
            stamp = stampOf(file);
        }
    }

    private static final Map<String, Container> CONTAINERS = new HashMap<String, Container>();

    static Container container(File file) {
        String key = file.getAbsolutePath();
        Container c = CONTAINERS.get(key);
        if (c == null) {
            c = new Container(file.getAbsoluteFile());
            CONTAINERS.put(key, c);
        }
        c.refresh();
        return c;
    }

    static String newSerial(Container c) {
        while (true) {
            byte[] b = new byte[8];
            RANDOM.nextBytes(b);
            b[0] = (byte) ((b[0] & 0x7F) | 0x10);
            String s = Mem.hex(b);
            if (c == null || c.find(s) == null)
                return s;
        }
    }

    static String now() {
        return time(new Date());
    }

    /** "yyyyMMddHHmmssZ" in UTC: key creation times, certificate validity, CMP message time. */
    static String time(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        f.setTimeZone(new SimpleTimeZone(0, "Z"));
        return f.format(d);
    }

    // ---------------------------------------------------------------- helpers

    private static String hash(String salt, String pass) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt.getBytes(StandardCharsets.US_ASCII));
            md.update(pass.getBytes(StandardCharsets.UTF_8));
            return Mem.hex(md.digest());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Length and CRC of the content: a file rewritten within the same second is still seen. */
    private static String stampOf(File f) {
        try {
            byte[] b = java.nio.file.Files.readAllBytes(f.toPath());
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            crc.update(b);
            return b.length + "|" + crc.getValue();
        } catch (IOException e) {
            return "unreadable";
        }
    }

    private static byte[] hexOrNull(String s) {
        return s == null || s.isEmpty() ? null : Mem.unhex(s);
    }

    private static void putHex(Properties p, String k, byte[] v) {
        if (v != null && v.length > 0)
            p.setProperty(k, Mem.hex(v));
    }

    private static Properties readProperties(File f) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException | IllegalArgumentException e) {
            throw CspException.of(CspException.NTE_BAD_KEYSET, "cannot read " + f + ": " + e);
        }
        return p;
    }

    private static void writeProperties(File f, Properties p, String comment) {
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(new OutputStreamWriter(out, StandardCharsets.UTF_8), comment);
        } catch (IOException e) {
            throw CspException.of(CspException.NTE_FAIL, "cannot write " + f + ": " + e);
        }
    }

    private Storage() {
    }
}
