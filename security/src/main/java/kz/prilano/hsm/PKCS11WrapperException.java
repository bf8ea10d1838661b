/*
 * Unchecked exception carrying a native long status code, shown in the message as 0x plus at least
 * eight zero-padded hex digits; the cause-only constructor leaves the code 0.
 */
package kz.prilano.hsm;

public class PKCS11WrapperException extends RuntimeException {

    private long code;

    public PKCS11WrapperException(String message, long code) {
        super(String.format("%s: %s", message, String.format("0x%8s", Long.toHexString(code)).replace(' ', '0')));
        this.code = code;
    }
    public PKCS11WrapperException(Throwable cause) {
        super(cause);
    }

    public long getCode() {
        return code;
    }
}
