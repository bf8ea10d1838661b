package kz.prilano.pkcs11.jna;

import java.nio.charset.Charset;

/**
 * Java view of a CK_TOKEN_INFO read by C_GetTokenInfo: the blank-padded text fields become
 * trimmed Strings.
 */
public class TokenInfo {
    private final String label;
    private final String manufacturerID;
    private final String model;
    private final String serialNumber;
    private final long flags;
    private final String hardwareVersion;
    private final String firmwareVersion;

    public TokenInfo(CK_TOKEN_INFO info) {
        label = padded(info.label);
        manufacturerID = padded(info.manufacturerID);
        model = padded(info.model);
        serialNumber = padded(info.serialNumber);
        flags = info.flags.longValue();
        hardwareVersion = info.hardwareVersion.toString();
        firmwareVersion = info.firmwareVersion.toString();
    }

    /**
     * PKCS#11 text fields are UTF-8, padded with blanks; some libraries pad with NULs instead, so
     * both are cut off.
     */
    static String padded(byte[] field) {
        int len = field.length;
        while (len > 0 && (field[len - 1] == ' ' || field[len - 1] == 0)) {
            len--;
        }
        return new String(field, 0, len, Charset.forName("UTF-8"));
    }

    /**
     * The token label, the name Pkcs11JnaWrapper.initialize takes to choose the token.
     */
    public String getLabel() {
        return label;
    }

    public String getManufacturerID() {
        return manufacturerID;
    }

    public String getModel() {
        return model;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * CKF_* token flags, e.g. 0x400 CKF_TOKEN_INITIALIZED.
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
