package kz.prilano.pkcs11.jna;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * CK_TOKEN_INFO structure.
 *
 */
public class CK_TOKEN_INFO extends Pkcs11Structure {
    /**
     * Application-defined label, assigned during token initialization.
     */
    public byte[] label;

    /**
     * ID of the device manufacturer.
     */
    public byte[] manufacturerID;

    /**
     * Model of the device.
     */
    public byte[] model;

    /**
     * Character-string serial number of the device.
     */
    public byte[] serialNumber;

    /**
     * Bit flags indicating capabilities and status of the device.
     */
    public NativeLong flags;

    /**
     * Maximum number of sessions that can be opened with the token at one time.
     */
    public NativeLong ulMaxSessionCount;

    /**
     * Number of sessions this application currently has open with the token.
     */
    public NativeLong ulSessionCount;

    /**
     * Maximum number of read/write sessions that can be opened with the token at one time.
     */
    public NativeLong ulMaxRwSessionCount;

    /**
     * Number of read/write sessions this application currently has open with the token.
     */
    public NativeLong ulRwSessionCount;

    /**
     * Maximum length in bytes of the PIN.
     */
    public NativeLong ulMaxPinLen;

    /**
     * Minimum length in bytes of the PIN.
     */
    public NativeLong ulMinPinLen;

    /**
     * Total amount of memory on the token in bytes in which public objects may be stored.
     */
    public NativeLong ulTotalPublicMemory;

    /**
     * Amount of free memory on the token in bytes for public objects.
     */
    public NativeLong ulFreePublicMemory;

    /**
     * Total amount of memory on the token in bytes in which private objects may be stored.
     */
    public NativeLong ulTotalPrivateMemory;

    /**
     * Amount of free memory on the token in bytes for private objects.
     */
    public NativeLong ulFreePrivateMemory;

    /**
     * Version number of hardware.
     */
    public CK_VERSION hardwareVersion;

    /**
     * Version number of firmware.
     */
    public CK_VERSION firmwareVersion;

    /**
     * Current time as a character-string of length 16, represented in the format YYYYMMDDhhmmssxx.
     */
    public byte[] utcTime;

    /**
     * Constructor.
     */
    public CK_TOKEN_INFO() {
        super();
        // PKCS#11 fixes these fields at 32, 32, 16, 16 and 16 bytes, blank padded rather than NUL
        // terminated. JNA sizes inline arrays from their length, so they must be allocated here.
        label = new byte[32];
        manufacturerID = new byte[32];
        model = new byte[16];
        serialNumber = new byte[16];
        utcTime = new byte[16];
    }

    /**
     * Returns a list of the field order in which the fields will be used by JNA.
     */
    @Override
    protected List<String> getFieldOrder() {
        // Must match the member order of the C CK_TOKEN_INFO struct.
        return Arrays.asList(new String[]{ "label", "manufacturerID", "model", "serialNumber",
                "flags", "ulMaxSessionCount", "ulSessionCount", "ulMaxRwSessionCount",
                "ulRwSessionCount", "ulMaxPinLen", "ulMinPinLen", "ulTotalPublicMemory",
                "ulFreePublicMemory", "ulTotalPrivateMemory", "ulFreePrivateMemory",
                "hardwareVersion", "firmwareVersion", "utcTime" });
    }

    /**
     * Reference to a CK_TOKEN_INFO structure.
     *
     */
    public static class ByReference extends CK_TOKEN_INFO
            implements Structure.ByReference { }

}
