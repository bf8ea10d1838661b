package kz.prilano.pkcs11.jna;

/**
 * A PKCS#11 function returned something other than CKR_OK. Unchecked, so the wrapper's callers
 * (constructors, finalizers) need not declare it; the raw CK_RV code is kept.
 */
public class Pkcs11Exception extends RuntimeException {

    private static final long serialVersionUID = 4213306584412797171L;

    private final long code;

    /**
     * @param code the CK_RV value returned by the library
     */
    public Pkcs11Exception(long code) {
        super(String.format("PKCS#11 error CKR 0x%08X", Long.valueOf(code)));
        this.code = code;
    }

    /**
     * @param code   the CK_RV value the failure stands for
     * @param detail what was being done, appended to the message
     */
    public Pkcs11Exception(long code, String detail) {
        super(String.format("PKCS#11 error CKR 0x%08X: %s", Long.valueOf(code), detail));
        this.code = code;
    }

    /**
     * @return the CK_RV value, e.g. 0xA0 for CKR_PIN_INCORRECT
     */
    public long getCode() {
        return code;
    }
}
