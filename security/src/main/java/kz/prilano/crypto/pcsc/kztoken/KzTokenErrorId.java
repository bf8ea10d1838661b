/*
 * Adds two int status-word constants, 0x6A82 and 0x6300, on top of ErrorId.
 */
package kz.prilano.crypto.pcsc.kztoken;

import kz.prilano.crypto.pcsc.ErrorId;

public class KzTokenErrorId extends ErrorId {

    public static final int RT_SW_FILE_NOT_FOUND = 0x6a82;
    public static final int RT_SW_WRONG_PIN = 0x6300;

    public KzTokenErrorId() {
    }
}
