/*
 * Unchecked exception for the wrapper's nonzero int statuses; the message shows the code as 0x
 * plus eight hex digits (5 gives 0x00000005, -1 gives 0xffffffff).
 */
package kz.prilano.hsm;

public class PKCSWrapperException extends RuntimeException {

    private int code;

    public PKCSWrapperException(String message, int code) {
        super(String.format("%s: %s", message, String.format("0x%8s", Integer.toHexString(code)).replace(' ', '0')));
        this.code = code;
    }
    public PKCSWrapperException(Throwable cause) {
        super(cause);
    }

    public int getCode() {
        return code;
    }
}
