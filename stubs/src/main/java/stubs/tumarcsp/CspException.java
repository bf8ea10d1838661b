/*
 * Stand-in for the native TumarCSP (part of stubs.tumarcsp, see TumarCsp): the failure of one CP*
 * call, carrying the error code that the call leaves as the thread's last error (parameter 55).
 */
package stubs.tumarcsp;

class CspException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    static final int ERROR_INVALID_PARAMETER = 87;
    static final int ERROR_MORE_DATA = 0xEA;
    static final int ERROR_NO_MORE_ITEMS = 0x103;
    static final int NTE_BAD_UID = 0x80090001;
    static final int NTE_BAD_HASH = 0x80090002;
    static final int NTE_BAD_KEY = 0x80090003;
    static final int NTE_BAD_LEN = 0x80090004;
    static final int NTE_BAD_DATA = 0x80090005;
    static final int NTE_BAD_SIGNATURE = 0x80090006;
    static final int NTE_BAD_ALGID = 0x80090008;
    static final int NTE_BAD_FLAGS = 0x80090009;
    static final int NTE_BAD_TYPE = 0x8009000A;
    static final int NTE_BAD_HASH_STATE = 0x8009000C;
    static final int NTE_NO_KEY = 0x8009000D;
    static final int NTE_NOT_FOUND = 0x80090011;
    static final int NTE_BAD_PUBLIC_KEY = 0x80090015;
    static final int NTE_BAD_KEYSET = 0x80090016;
    static final int NTE_BAD_KEYSET_PARAM = 0x8009001F;
    static final int NTE_FAIL = 0x80090020;
    static final int SCARD_W_WRONG_CHV = 0x8010006B;

    final int code;

    CspException(int code, String message) {
        super(message);
        this.code = code;
    }

    static CspException of(int code, String message) {
        return new CspException(code, message);
    }
}
