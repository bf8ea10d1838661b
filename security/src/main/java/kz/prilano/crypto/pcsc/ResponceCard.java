package kz.prilano.crypto.pcsc;

/**
 * The outcome of one token command: the status word (SW1 in the high byte, 0x9000 on success) and
 * the reply data. A reply built from the status word alone has empty data.
 */
public class ResponceCard {

    private int retCode;
    private byte[] data;

    public ResponceCard(int sw) {
        this(sw, null);
    }

    public ResponceCard(int sw, byte[] data) {
        this.retCode = sw;
        this.data = (data == null) ? new byte[0] : data;
    }

    /**
     * The status word, compared by callers against ErrorId.NO_ERROR (0x9000) and the token error
     * codes.
     */
    public int getRetCode() {
        return retCode;
    }

    public byte[] getData() {
        return data;
    }
}
