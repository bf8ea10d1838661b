/*
 * Stand-in for the native TumarCSP (part of stubs.tumarcsp, see TumarCsp): a provider context
 * behind a handle. A context either has no container (CRYPT_VERIFYCONTEXT or "") or holds the
 * container its profile or URL names, with the password checked when it was opened. The key a
 * context uses for a key spec (CPGetUserKey, CPSignHash): the key whose serial the URL names (sn=),
 * else the key of that spec last generated or fetched in this context, else the newest key of that
 * spec in the container.
 */
package stubs.tumarcsp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

final class CspContext {

    final CspUrl url;
    final Storage.Container container;
    final String selectedSerial;
    final Map<Integer, String> current = new HashMap<Integer, String>();
    final Map<Integer, Integer> cursors = new HashMap<Integer, Integer>();
    List<String> profileSnapshot;
    /** Memory handed out through CNT_PRIVATE_KEY; kept until release. */
    private final List<Memory> retained = new ArrayList<Memory>();

    CspContext() {
        this.url = null;
        this.container = null;
        this.selectedSerial = "";
    }

    CspContext(CspUrl url, Storage.Container container) {
        this.url = url;
        this.container = container;
        this.selectedSerial = url.sn;
    }

    String urlText() {
        return url == null ? "" : url.format();
    }

    /** Saves the container; a container written for the first time takes the URL's password. */
    void save() {
        if (container.password == null)
            container.setPassword(url.pass);
        container.save();
    }

    Storage.Entry userEntry(int spec) {
        if (container == null)
            return null;
        container.refresh();
        if (!selectedSerial.isEmpty()) {
            Storage.Entry e = container.find(selectedSerial);
            return e != null && Algs.specOf(e.algId) == spec ? e : null;
        }
        String serial = current.get(spec);
        if (serial != null) {
            Storage.Entry e = container.find(serial);
            if (e != null)
                return e;
        }
        for (int i = container.entries.size() - 1; i >= 0; i--) {
            Storage.Entry e = container.entries.get(i);
            if (Algs.specOf(e.algId) == spec && e.priv != null)
                return e;
        }
        return null;
    }

    int nextCursor(int param, boolean first) {
        Integer c = first ? null : cursors.get(param);
        return c == null ? 0 : c;
    }

    Pointer retain(byte[] data) {
        if (data == null || data.length == 0)
            return null;
        Memory m = new Memory(data.length);
        m.write(0, data, 0, data.length);
        retained.add(m);
        return m;
    }

    void release() {
        retained.clear();
    }
}
