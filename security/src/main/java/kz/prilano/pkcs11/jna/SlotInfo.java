/*
 * Copies a CK_SLOT_INFO into immutable Java fields once, at construction, so later reads never
 * touch the native structure and the getters only return those copies.
 */
package kz.prilano.pkcs11.jna;

/**
 * Java view of a CK_SLOT_INFO read by C_GetSlotInfo: the blank-padded text fields become trimmed
 * Strings.
 */
public class SlotInfo {
    private final String slotDescription;
    private final String manufacturerID;
    private final long flags;
    private final String hardwareVersion;
    private final String firmwareVersion;

    public SlotInfo(CK_SLOT_INFO info) {
        // TokenInfo.padded decodes UTF-8 after cutting trailing blanks and NUL bytes, so an
        // all-blank description gives an empty string.
        slotDescription = TokenInfo.padded(info.slotDescription);
        manufacturerID = TokenInfo.padded(info.manufacturerID);
        flags = info.flags.longValue();
        hardwareVersion = info.hardwareVersion.toString();
        firmwareVersion = info.firmwareVersion.toString();
    }

    public String getSlotDescription() {
        return slotDescription;
    }

    public String getManufacturerID() {
        return manufacturerID;
    }

    /**
     * CKF_* slot flags: 1 CKF_TOKEN_PRESENT, 2 CKF_REMOVABLE_DEVICE, 4 CKF_HW_SLOT.
     */
    public long getFlags() {
        return flags;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }
}
