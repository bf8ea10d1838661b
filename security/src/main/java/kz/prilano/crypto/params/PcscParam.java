/*
 * Holds the integer key-type codes for token keys and a reader name that subclasses can carry.
 * CreatePublicKeyHelper.getBlob accepts only TYPE_GOST_PARAM_A and TYPE_GOST_PARAM_A_EX from this
 * list.
 */
package kz.prilano.crypto.params;

public class PcscParam {
    public static final int TYPE_GOST_PARAM_A = 1;
    public static final int TYPE_GOST_PARAM_A_EX = 2;
    // RSA 1024
    public static final int TYPE_RSA_KEY_1024 = 6;
    // RSA 1536
    public static final int TYPE_RSA_KEY_1536 = 7;
    // RSA 2048
    public static final int TYPE_RSA_KEY_2048 = 8;
    // RSA 1024
    public static final int TYPE_RSA_KEY_EX_1024 = 9;
    // RSA 1536
    public static final int TYPE_RSA_KEY_EX_1536 = 10;
    // RSA 2048
    public static final int TYPE_RSA_KEY_EX_2048 = 11;

    public static final int TYPE_GOST_PARAM_A_512 = 12;
    public static final int TYPE_GOST_PARAM_A_512_EX = 13;

    /**
     * Protected so subclasses can set it directly; it stays null until setReaderName is called.
     */
    protected String readerName;

    public String getReaderName() {
        return readerName;
    }

    public void setReaderName(String readerName) {
        this.readerName = readerName;
    }
}
