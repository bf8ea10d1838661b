/*
 * Extends ErrorId with more int status codes, most of them in the 0x64xx and 0x70xx ranges.
 */
package kz.prilano.crypto.pcsc;

public class GammaErrorId extends ErrorId {

    /**
     * Separate from the inherited ERROR_PIN_IS_ALREADY_SET, which has a different value.
     */
    public static final int ERROR_PIN_ALREADY_SET = 0x6410;

    public static final int ERROR_PIN_NOT_SET = 0x6411;

    public static final int ERROR_PIN_LENGTH = 0x6412;
    
    public static final int ERROR_PIN_NOT_VERIFY= 0x6413;
    
    /**
     * This field hides ErrorId.ERROR_NOT_AUTHENTICATED. Read through GammaErrorId it is 0x6414,
     * and read through ErrorId it is 0xA0, so the class used to qualify the name decides which
     * value a check compares with.
     */
    public static final int ERROR_NOT_AUTHENTICATED= 0x6414;
    
    public static final int ERROR_TYPE_NOT_FOUND= 0x6415;
    
    public static final int ERROR_KEY_TYPE_NOT_FOUND= 0x6416;
    
    public static final int ERROR_STORAGE_ADD_OBJECT= 0x6417;
    
    public static final int ERROR_NOT_INIT_DSCH= 0x6418;
    
    public static final int ERROR_OBJECT_NOT_FOUND= 0x6419;
    
    public static final int ERROR_INVALID_INPUT= 0x6420;
    
    public static final int ERROR_NOT_VALIDATE= 0x6421;
    
    public static final int ERROR_INVALID_LEN_KEY= 0x6422;
    
    public static final int ERROR_OBJECT_CREATE= 0x6423;
    
    public static final int ERROR_INVALID_ID_KEY= 0x6424;
    
    public static final int ERROR_NOT_ACCESS= 0x6425;
    
    public static final int ERROR_SGN_NOT_VERIFY= 0x6426;
    
    public static final int ERROR_SGN_IS_NULL= 0x6427;
    
    public static final int ERROR_NOT_EXISTS_ELEMENT= 0x6428;
    
    public static final int ERROR_STEP= 0x6430;
    
    public static final int ERROR_DEBUG= 0x6440;
    
    public static final int ERROR_CREATE_OBJECT= 0x7000;
    
    public static final int ERROR_CREATE_OBJECT_NAME= 0x7001;
    
    public static final int ERROR_SIZE_NAME_NOT_VALID= 0x7002;

    public static final int ERROR_OBJECT_IS_EXISTS = 0x7003;
    
    public static final int ERROR_TEXT_IS_BIG = 0x7004;

    public static final int ERROR_TEXT_SIZE_INVALID = 0x7005;
    
    public static final int ERROR_ETOKEN_COMMAND_NOT_SUPPORTED = 0x6D00;

    /**
     * Shares the value 0x6414 with ERROR_NOT_AUTHENTICATED, so a code of 0x6414 matches both
     * names.
     */
    public static final int ERROR_ETOKEN_NOT_AUTHENTICATED = 0x6414;
    

}
