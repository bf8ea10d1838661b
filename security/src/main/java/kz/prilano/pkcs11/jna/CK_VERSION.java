package kz.prilano.pkcs11.jna;

import java.util.Arrays;
import java.util.List;

/**
 * CK_VERSION structure: a version as major and minor byte, e.g. 2.40 is major 2, minor 40.
 */
public class CK_VERSION extends Pkcs11Structure {
    /**
     * integer portion of the version.
     */
    public byte major;

    /**
     * hundredths portion of the version.
     */
    public byte minor;

    /**
     * Public constructor.
     */
    public CK_VERSION() {
        super();
    }

    /**
     * Returns a list of the field order in which the fields will be used by JNA.
     */
    @Override
    protected List<String> getFieldOrder() {
        // Must match the member order of the C CK_VERSION struct.
        return Arrays.asList(new String[]{ "major", "minor" });
    }

    /**
     * The bytes are unsigned in C, so 0xFF reads as 255.
     */
    @Override
    public String toString() {
        return (major & 0xFF) + "." + (minor & 0xFF);
    }
}
