package kz.prilano.core.archive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Unpacks gzip data held in memory, such as certificates that smart cards store compressed.
 */
public class GzipArchiver {

    public GzipArchiver() {
    }

    /**
     * Returns the unpacked bytes of a complete gzip stream. Data that is not gzip, or is cut
     * short, throws a RuntimeException carrying the IOException.
     */
    public byte[] ungzip(byte[] data) {
        GZIPInputStream in = null;
        try {
            in = new GZIPInputStream(new ByteArrayInputStream(data));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("Cannot ungzip data: " + e.getMessage(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to release for an in-memory stream
                }
            }
        }
    }
}
