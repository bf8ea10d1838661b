package kz.prilano.pkcs11.jna;

import com.sun.jna.NativeLong;

import java.util.Arrays;
import java.util.List;

/**
 * CK_INFO structure.
 *
 */
public class CK_INFO extends Pkcs11Structure {

    /**
     * Cryptoki interface version number.
     */
    public CK_VERSION cryptokiVersion;

    /**
     * ID of the Cryptoki library manufacturer.
     */
    public byte[] manufacturerID;

    /**
     * Bit flags reserved for future versions.
     */
    public NativeLong flags;

    /**
     * Character-string description of the library.
     */
    public byte[] libraryDescription;

    /**
     * The library's version number.
     */
    public CK_VERSION libraryVersion;

    /**
     * Public constructor.
     */
    public CK_INFO() {
        super();
        // PKCS#11 fixes both fields at 32 bytes. JNA takes an inline byte[] field's size from the
        // array length, so these arrays must exist before the structure is used.
        manufacturerID = new byte[32];
        libraryDescription = new byte[32];
    }

    /**
     * Public constructor.
     *
     * @param cryptoVer   CK_VERSION
     * @param vendor      manufacturer id
     * @param flags       flags
     * @param libDesc     library description
     * @param libVer      library version
     */
    public CK_INFO(final CK_VERSION cryptoVer, final byte[] vendor,
                   final NativeLong flags, final byte[] libDesc,
                   final CK_VERSION libVer) {
        super();
        this.cryptokiVersion = cryptoVer;
        // The arrays are stored as given and must each be 32 bytes to keep the native layout.
        this.manufacturerID = vendor;
        this.flags = flags;
        this.libraryDescription = libDesc;
        this.libraryVersion = libVer;
    }

    /**
     * Returns a list of the field order in which the fields will be used by JNA.
     */
    @Override
    protected List<String> getFieldOrder() {
        // Must match the member order of the C CK_INFO struct.
        return Arrays.asList(new String[]{ "cryptokiVersion", "manufacturerID",
                "flags", "libraryDescription", "libraryVersion" });
    }

}
