/*
 * Status codes for token responses; PCSCHelper treats a response status word equal to NO_ERROR as
 * success.
 */
package kz.prilano.crypto.pcsc;

public class ErrorId {

    public static final int NO_ERROR = 0x9000;

    public static final int ERROR_PIN_IS_ALREADY_SET = 0xFFFF6F86;

    public static final int ERROR_TOKEN_NOT_INIT = 0x102;

    public static final int ERROR_NOT_AUTHENTICATED = 0xA0;

    public static final int ERROR_PIN_LIMIT_EXCEEDED  = 0xA4;
}
