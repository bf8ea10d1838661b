/*
 * Wraps static native token functions, loaded by initialize, in instance methods that take Java
 * strings and numbers and return maps. Each method turns string arguments into zero-terminated
 * ASCII bytes and encodes the hTok value into 4 or 8 bytes in the CPU's byte order. It then calls
 * the native function with fixed output buffers, throws RuntimeException on a nonzero status, and
 * decodes the buffers into Integer, Long, Byte, String or trimmed byte[] values. The "hTok" entry
 * that tokenOpen returns is what the other token methods take back. initialize must load the
 * library before any token method runs.
 */
package kz.prilano.tumarcsp.plugin;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Class for importing native methods
 *
 */
public class PluginWrapper
{

    /**
     * Any value of sun.arch.data.model other than "32" counts as 64. If the property is absent,
     * equals throws NullPointerException while the class initializes, so no method of it can run.
     */
    private final static int SUN_ARCH_DATA_MODEL = System.getProperty("sun.arch.data.model").equals("32")?32:64;
    /**
     * Width in bytes of the encoded hTok value: 32/8 = 4 on a 32-bit JVM, 64/8 = 8 otherwise.
     * Every method branches on this to choose int or long encoding.
     */
    private final static int HANDLE_SIZE = SUN_ARCH_DATA_MODEL/8;

    /**
     * Метод tokenOpen
     */
    private static native int tokenOpen(
                                        byte[] tokenId,
                                        byte[] pin,
                                        byte[] libName,
                                        byte[] h,
                                        int    flags,
                                        byte[] hTok);
    /**
     * Returns a map holding only "hTok". A null tokenId, pin or libName throws
     * NullPointerException from getBytes before the native call.
     */
    public Map tokenOpen(String tokenId, String pin, String libName, Number h, int flags)
    {
        byte[] arg_tokenId = null;
        byte[] arg_pin = null;
        byte[] arg_libName = null;
        try {
                // Each string gets a trailing zero byte, so "1234" becomes five bytes
                // {'1','2','3','4',0}. getBytes replaces characters outside ASCII with '?'.
                arg_tokenId = privateByteArrayToByteArray(tokenId.getBytes("ASCII"));//String convert to byte[0..\0]
                arg_pin = privateByteArrayToByteArray(pin.getBytes("ASCII"));//String convert to byte[0..\0]
                arg_libName = privateByteArrayToByteArray(libName.getBytes("ASCII"));//String convert to byte[0..\0]
        } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException("Cannot convert input parameters from String to byte[]");
        }
        byte[] arg_h = new byte[PluginWrapper.HANDLE_SIZE];
        // Output buffer the native call fills with the hTok value in native byte order. Its size
        // must match HANDLE_SIZE for the decoding below to read the right number of bytes.
        byte[] arg_hTok = new byte[PluginWrapper.HANDLE_SIZE];

        int res = tokenOpen(
            arg_tokenId,
            arg_pin,
            arg_libName,
            arg_h,
            flags,
            arg_hTok );

        // Any nonzero status becomes an exception carrying its hex form, e.g. 0x101 gives
        // "tokenOpen error: 101" and -1 gives "ffffffff". On failure no map is returned.
        if(res != 0)
            throw new RuntimeException("tokenOpen error: "+Integer.toHexString(res));

        // The map value is an Integer on a 32-bit JVM and a Long otherwise. The other methods
        // accept either, since they read it through intValue or longValue.
        Number hTok = null;
        if(PluginWrapper.HANDLE_SIZE == 4)//32bit
            hTok =  privateByteToInt(arg_hTok, 0);//byte[0..3] -> Number Integer
        else//64bit
            hTok =  privateByteToLong(arg_hTok, 0);//byte[0..7] -> Number Long (jlong)

        Map resultMap = new HashMap();
        resultMap.put("hTok", hTok);

        return resultMap;
    }
    /**
     * Метод  tokenKeysCount
     */
    private static native int tokenKeysCount(byte[] hTok, byte[] count);
    /**
     * Returns a map with "count" as a Long. The count buffer is always 8 bytes and decoded as a
     * long, whatever the data model.
     */
    public Map tokenKeysCount(Number hTok)
    {
        byte[] arg_count = new byte[8];

        byte[] arg_hTok = null;
        // Mirrors the decoding in tokenOpen, so a value returned there encodes back to the same
        // bytes the native side wrote.
        if(PluginWrapper.HANDLE_SIZE == 4)//32bit
            arg_hTok = privateIntToByte(hTok.intValue());
        else//64bit
            arg_hTok = privateLongToByte(hTok.longValue());

        int res = tokenKeysCount(arg_hTok, arg_count);

        if(res != 0)
            throw new RuntimeException("tokenKeysCount error: "+Integer.toHexString(res));

        // copy result to out parameters

        Long count = privateByteToLong(arg_count, 0);//byte[0..7] -> Number Long (jlong)

        Map resultMap = new HashMap();
        resultMap.put("count", count);

        return resultMap;
     }
    /**
     * Метод tokenGetInfo
     */
    private static native int tokenGetInfo(byte[] hTok, byte[][] pInfo); //byte[][]
    /**
     * Fills twenty fixed-size buffers through one native call and returns them in a map keyed by
     * the names in arr_pInfo_Name, matched to the buffers by index.
     */
    public Map tokenGetInfo(Number hTok)
    {
        byte[][] arg_pInfo = new byte[20][];//предельная длина 32 byte, но имеются и 16, 8 и 1 byte
            int[] arr_pInfo = {32,32,16,16,8,8,8,8,8,8,8,8,8,8,8,1,1,1,1,16};  //предельные длины массивов
            // Buffer sizes drive the decoding below, so arr_pInfo, arg_pInfo and arr_pInfo_Name
            // must keep the same length (20) and order. Changing a size changes the decoded type.
            for(int i=0; i<arg_pInfo.length; i++) arg_pInfo[i] = new byte[arr_pInfo[i]];

        byte[] arg_hTok = null;
        if(PluginWrapper.HANDLE_SIZE == 4)//32bit
            arg_hTok = privateIntToByte(hTok.intValue());//Number Integer -> byte[0..3]
        else//64bit
            arg_hTok = privateLongToByte(hTok.longValue());//Number Long (jlong) -> byte[0..7]

        int res = tokenGetInfo(arg_hTok, arg_pInfo);

        if(res != 0)
            throw new RuntimeException("tokenGetInfo error: "+Integer.toHexString(res));

        // copy result to out parameters
        String[] arr_pInfo_Name = {"label", "manufacturerID", "model", "serialNumber", "flags",
                                   "ulMaxSessionCount", "ulSessionCount", "ulMaxRwSessionCount", "ulRwSessionCount", "ulMaxPinLen",
                                   "ulMinPinLen", "ulTotalPublicMemory", "ulFreePublicMemory", "ulTotalPrivateMemory", "ulFreePrivateMemory",
                                   "hardwareVersion.major", "hardwareVersion.minor", "firmwareVersion.major", "firmwareVersion.minor", "utcTime"};
        Map resultMap = new HashMap();
        // The buffer length picks the type: index 4 "flags" has length 8 and becomes a Long, index
        // 15 "hardwareVersion.major" has length 1 and becomes a Byte, and index 0 "label" has
        // length 32 and becomes a String.
        for(int i=0; i<arg_pInfo.length; i++)
        {
            if(arg_pInfo[i].length == 8){ //byte[0..7] -> Number Long (jlong), Number = 8
                                            Long pInfoLong = privateByteToLong(arg_pInfo[i], 0);
                                            resultMap.put(arr_pInfo_Name[i], pInfoLong);
            }else if(arg_pInfo[i].length == 1){ //byte - 1
                                            Byte pInfoByte = arg_pInfo[i][0];
                                            resultMap.put(arr_pInfo_Name[i], pInfoByte);
            }else{ //String [0..\0], Other = (16 | 32)
                                            // Text stops at the first zero byte, or takes all 16
                                            // or 32 bytes if there is none. new String without a
                                            // charset uses the platform default.
                                            arg_pInfo[i] = privateGetArrayWithoutNulls(arg_pInfo[i], 0);
                                            String pInfoString = new String(arg_pInfo[i]);
                                            resultMap.put(arr_pInfo_Name[i], pInfoString);
            }
        }//for i
        return resultMap;
    }

    /**
     * Метод tokenGetKeyInfo
     */
    private static native int tokenGetKeyInfo(byte[] hTok, int knum, byte[] label, byte[] type, byte[] state,
                                                   byte[] oid, byte[] gtm, byte[] pkey, byte[] pkeySize, byte[] crt, byte[] crtSize);
    /**
     * Reads entry knum into fixed buffers. Returns label, oid and gtm as Strings, type and state
     * as Longs, and pkey and crt as byte arrays trimmed to the sizes the native call reports.
     */
    public Map tokenGetKeyInfo(Number hTok, int knum)
    {
        byte[] arg_label = new byte[64];//предельная длина 64 byte
        byte[] arg_type = new byte[8];//предельная длина 8 byte
        byte[] arg_state = new byte[8];//предельная длина 8 byte
        byte[] arg_oid = new byte[64];//предельная длина 64 byte
        byte[] arg_gtm = new byte[64];//предельная длина 64 byte
        byte[] arg_pkey = new byte[1024];//предельная длина 1024 byte
        byte[] arg_pkeySize = new byte[8];
        byte[] arg_crt = new byte[8096];
        byte[] arg_crtSize = new byte[8];

        byte[] arg_hTok = null;
        if(PluginWrapper.HANDLE_SIZE == 4)//32bit
            arg_hTok = privateIntToByte(hTok.intValue());//Number Integer -> byte[0..3]
        else//64bit
            arg_hTok = privateLongToByte(hTok.longValue());//Number Long (jlong) -> byte[0..7]

        int res = tokenGetKeyInfo(arg_hTok, knum, arg_label, arg_type, arg_state, arg_oid, arg_gtm, arg_pkey, arg_pkeySize, arg_crt, arg_crtSize);

        if(res != 0)
            throw new RuntimeException("tokenGetKeyInfo error: "+Integer.toHexString(res));

        // The raw Map holds mixed value types, so callers must cast each entry by its key.
        Map resultMap = new HashMap();
        resultMap.put("label",new String(privateGetArrayWithoutNulls(arg_label, 0)));
        Long typeLong = privateByteToLong(arg_type, 0);
        resultMap.put("type", typeLong);
        Long stateLong = privateByteToLong(arg_state, 0);
        resultMap.put("state", stateLong);
        resultMap.put("oid",new String(privateGetArrayWithoutNulls(arg_oid, 0)));
        resultMap.put("gtm",new String(privateGetArrayWithoutNulls(arg_gtm, 0)));
        Long pkeySizeLong = privateByteToLong(arg_pkeySize, 0);
        // The 8-byte size field sets how many leading bytes are kept: a reported size of 64 yields
        // a 64-byte copy of the 1024-byte buffer. A size beyond the buffer makes System.arraycopy
        // throw IndexOutOfBoundsException, and a negative one throws NegativeArraySizeException.
        arg_pkey = privateCopyByte(arg_pkey, 0, pkeySizeLong.intValue());//copy part
        resultMap.put("pkey", arg_pkey);
        Long crtSizeLong = privateByteToLong(arg_crtSize, 0);
        arg_crt = privateCopyByte(arg_crt, 0, crtSizeLong.intValue());//copy part
        resultMap.put("crt", arg_crt);

        return resultMap;
    }//tokenGetKeyInfo

    /**
     * Метод tokenGenKey
     */
    private static native int tokenGenKey(byte[] hTok, byte[] oid, byte[] pkey, byte[] pkeySize);
    /**
     * Sends the zero-terminated oid string and returns only "pkey", trimmed to the size reported
     * in arg_pkeySize.
     */
    public Map tokenGenKey(Number hTok, String oid)
    {
        byte[] arg_oid = null;
        try {
                arg_oid = privateByteArrayToByteArray(oid.getBytes("ASCII"));//String convert to byte[0..\0]
        } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException("Cannot convert input parameters from String to byte[]");
        }
        byte[] arg_pkey = new byte[1024];//предельная длина 1024 byte
        byte[] arg_pkeySize = new byte[8];//контрольная длина 8

        byte[] arg_hTok = null;
        if(PluginWrapper.HANDLE_SIZE == 4)//32bit
            arg_hTok = privateIntToByte(hTok.intValue());
        else//64bit
            arg_hTok = privateLongToByte(hTok.longValue());

        int res = tokenGenKey(arg_hTok, arg_oid, arg_pkey, arg_pkeySize);

        if(res != 0)
            throw new RuntimeException("tokenGenKey error: "+Integer.toHexString(res));

        Map resultMap = new HashMap();
        Long pkeySizeLong = privateByteToLong(arg_pkeySize, 0);
        arg_pkey = privateCopyByte(arg_pkey, 0, pkeySizeLong.intValue());//copy part
        resultMap.put("pkey", arg_pkey);

        return resultMap;
    }

    /**
     * Метод tokenSetCert
     */
    private static native int tokenSetCert(byte[] hTok, byte[] label, byte[] crt, long crtSize);
    /**
     * Passes crt with its length widened to long. Returns null on success, so the only outcome
     * signal is whether an exception is thrown. A null crt throws NullPointerException at
     * crt.length.
     */
    public Map tokenSetCert(Number hTok, String label, byte[] crt)
    {
        byte[] arg_label = null;
        try {
                arg_label = privateByteArrayToByteArray(label.getBytes("ASCII"));//String convert to byte[0..\0]
        } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException("Cannot convert input parameters from String to byte[]");
        }
        byte[] arg_hTok = null;
        if(PluginWrapper.HANDLE_SIZE == 4)//32bit
            arg_hTok = privateIntToByte(hTok.intValue());
        else//64bit
            arg_hTok = privateLongToByte(hTok.longValue());

        int res = tokenSetCert(arg_hTok, arg_label, crt, crt.length);

        if(res != 0)
            throw new RuntimeException("tokenSetCert error: "+Integer.toHexString(res));

        return null;
    }

    /**
     * Метод tokenDelKey
     */
    private static native int tokenDelKey(byte[] hTok, byte[] label);
    /**
     * Sends only the hTok bytes and the zero-terminated label. Returns null on success and throws
     * on a nonzero status.
     */
    public Map tokenDelKey(Number hTok, String label)
    {
        byte[] arg_label = null;
        try {
                arg_label = privateByteArrayToByteArray(label.getBytes("ASCII"));//String convert to byte[0..\0]
        } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException("Cannot convert input parameters from String to byte[]");
        }
        byte[] arg_hTok = null;
        if(PluginWrapper.HANDLE_SIZE == 4)//32bit
            arg_hTok = privateIntToByte(hTok.intValue());
        else//64bit
            arg_hTok = privateLongToByte(hTok.longValue());

        int res = tokenDelKey(arg_hTok, arg_label);

        if(res != 0)
            throw new RuntimeException("tokenDelKey error: "+Integer.toHexString(res));

        return null;
    }
    /**
     * Метод tokenDelCert
     */
    private static native int tokenDelCert(byte[] hTok, byte[] label);
    public Map tokenDelCert(Number hTok, String label)
    {
        byte[] arg_label = null;
        try {
                arg_label = privateByteArrayToByteArray(label.getBytes("ASCII"));//String convert to byte[0..\0]
        } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException("Cannot convert input parameters from String to byte[]");
        }
        byte[] arg_hTok = null;
        if(PluginWrapper.HANDLE_SIZE == 4)//32bit
            arg_hTok = privateIntToByte(hTok.intValue());
        else//64bit
            arg_hTok = privateLongToByte(hTok.longValue());

        int res = tokenDelCert(arg_hTok, arg_label);

        if(res != 0)
            throw new RuntimeException("tokenDelCert error: "+Integer.toHexString(res));

        return null;
    }

    /**
     * Метод tokenHashData
     */
    private static native int tokenHashData(byte[] hTok, int algId, byte[] data, long dataSize, byte[] hash, byte[] hashSize);
    /**
     * Hashes data with the given algId and returns "hash", trimmed from the 64-byte buffer to the
     * reported size, e.g. 32 bytes for a reported size of 32.
     */
    public Map tokenHashData(Number hTok, int algId, byte[] data)
    {
        byte[] arg_hTok = null;
        if(PluginWrapper.HANDLE_SIZE == 4)//32bit
            arg_hTok = privateIntToByte(hTok.intValue());
        else//64bit
            arg_hTok = privateLongToByte(hTok.longValue());

        byte[] arg_hash  = new byte[64];
        byte[] arg_hashSize = new byte[8];

        // A null data throws NullPointerException at data.length before the native call. The int
        // length is widened to long for the native signature.
        int res = tokenHashData(arg_hTok, algId, data, data.length, arg_hash, arg_hashSize);

        if(res != 0)
            throw new RuntimeException("tokenHashData error: "+Integer.toHexString(res));

        Map resultMap = new HashMap();
        Long hashSizeLong = privateByteToLong(arg_hashSize, 0);
        arg_hash = privateCopyByte(arg_hash, 0, hashSizeLong.intValue());//copy part
        resultMap.put("hash", arg_hash);

        return resultMap;
    }

    /**
     * Метод tokenSignHash
     */
    private static native int tokenSignHash(byte[] hTok, byte[] keyLabel, byte[] hash, int hashSize, byte[] sign, byte[] signSize);
    /**
     * Passes hash with its int length and returns "sign", trimmed from a 256-byte buffer to the
     * size the native call reports.
     */
    public Map tokenSignHash(Number hTok, String keyLabel, byte[] hash)
    {
        byte[] arg_keyLabel = null;
        try {
                arg_keyLabel = privateByteArrayToByteArray(keyLabel.getBytes("ASCII"));//String convert to byte[0..\0]
        } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException("Cannot convert input parameters from String to byte[]");
        }
        byte[] arg_hTok = null;
        if(PluginWrapper.HANDLE_SIZE == 4)//32bit
            arg_hTok = privateIntToByte(hTok.intValue());
        else//64bit
            arg_hTok = privateLongToByte(hTok.longValue());

        byte[] arg_sign = new byte[256];
        byte[] arg_signSize = new byte[8];

        int res = tokenSignHash(arg_hTok, arg_keyLabel, hash, hash.length, arg_sign, arg_signSize);

        if(res != 0)
            throw new RuntimeException("tokenSignHash error: "+Integer.toHexString(res));

        Map resultMap = new HashMap();
        Long signSizeLong = privateByteToLong(arg_signSize, 0);
        arg_sign = privateCopyByte(arg_sign, 0, signSizeLong.intValue());//copy part
        resultMap.put("sign", arg_sign);

        return resultMap;
    }

    /**
     * Метод tokenChangePin
     */
    private static native int tokenChangePin(byte[] hTok, byte[] pin);
    /**
     * The new pin is sent zero-terminated, like the pin in tokenOpen. Returns null on success.
     */
    public Map tokenChangePin(Number hTok, String pin)
    {
        byte[] arg_pin = null;
        try {
                arg_pin = privateByteArrayToByteArray(pin.getBytes("ASCII"));//String convert to byte[0..\0]
        } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException("Cannot convert input parameters from String to byte[]");
        }
        byte[] arg_hTok = null;
        if(PluginWrapper.HANDLE_SIZE == 4)//32bit
            arg_hTok = privateIntToByte(hTok.intValue());
        else//64bit
            arg_hTok = privateLongToByte(hTok.longValue());

        int res = tokenChangePin(arg_hTok, arg_pin);

        if(res != 0)
            throw new RuntimeException("tokenChangePin error: "+Integer.toHexString(res));

        return null;
    }

    private static native int tokenClose(byte[] hTok);
    /**
     * Sends only the encoded hTok. Returns null on success and throws on a nonzero status.
     */
    public Map tokenClose(Number hTok)
    {
        byte[] arg_hTok = null;
        if(PluginWrapper.HANDLE_SIZE == 4)//32bit
            arg_hTok = privateIntToByte(hTok.intValue());
        else//64bit
            arg_hTok = privateLongToByte(hTok.longValue());

        int res = tokenClose(arg_hTok);

        if(res != 0)
            throw new RuntimeException("tokenClose error: "+Integer.toHexString(res));

        return null;
    }

    /**
     * This must run before any token method. Every failure, including a missing map key
     * (System.load(null) throws NullPointerException) and a failed load, is thrown as a
     * RuntimeException with its cause.
     */
    public static synchronized void initialize(Map librariesNames)
    {
        try {
            String libraryName = null;
            // Chooses the key by the same data-model test as HANDLE_SIZE, so the loaded library
            // matches the hTok width the methods encode.
            if(PluginWrapper.SUN_ARCH_DATA_MODEL == 32)
                libraryName = (String)librariesNames.get("pluginLibraryPath32bit");
            else
                libraryName = (String)librariesNames.get("pluginLibraryPath64bit");

            System.load(libraryName);
        } catch (Throwable e) {
            throw new RuntimeException("Library loading error: " + e.getMessage(), e);
        }
    }
    //String convert byte[]; return byte[0..\0] - search byte = 0x0
    private byte[] privateByteArrayToByteArray(byte[] srcByte){
        // Null input returns null. Otherwise the copy is one byte longer with a zero at the end,
        // e.g. {0x41,0x42} becomes {0x41,0x42,0x00}. Zero bytes already inside the input are kept.
        byte[] arrLocal_Byte = null;
        if(srcByte==null){
            return arrLocal_Byte;
        }else{
            int srcLength = srcByte.length;
            arrLocal_Byte = new byte[srcLength+1];
            System.arraycopy(srcByte, 0, arrLocal_Byte, 0, srcLength);
            arrLocal_Byte[srcLength] = 0;
            return arrLocal_Byte;
        }
    }//byte [0..] to byte[0..\0]
    //get new array from [..\0]
    private byte[] privateGetArrayWithoutNulls(byte []cArray, int offset){
        // Counts bytes from offset up to, but not including, the first zero; with no zero the
        // count reaches the end. For example, {'A','B',0,'C'} from offset 0 gives length 2 and the
        // copy "AB".
        int length = 0;
        for (int i = offset; i < cArray.length; i++) {
            if (cArray[i] == 0) break;
            length++;
        }
        return this.privateCopyByte(cArray, offset, length);
    }
    //copy array:
    private byte[] privateCopyByte(byte []seq, int beginPosition, int copyCount) {
        // Returns a new array of exactly copyCount bytes, so results never share the buffers the
        // native call filled.
        byte[] copy = new byte[copyCount];
        System.arraycopy(seq, beginPosition, copy, 0, copy.length);
        return copy;
    }

    //byte[] read covert
    private int privateByteToInt(byte[] b, int index){
        int num = 0;
        // Reads exactly four bytes from index. Any sun.cpu.endian value other than "little" is
        // treated as big-endian, and an absent property throws NullPointerException at
        // toUpperCase. For example, {0x01,0x02,0x03,0x04} gives 0x04030201 on little-endian and
        // 0x01020304 on big-endian.
        String order = System.getProperty("sun.cpu.endian").toUpperCase();
        if(order.equals("LITTLE"))
            num = ((b[index++] & 0xff)) | ((b[index++] & 0xff)<<8) | ((b[index++] & 0xff)<<16) | ((b[index++] & 0xff)<<24);
        else
            num = (((b[index++] & 0xff)<<24) | ((b[index++] & 0xff)<<16) | ((b[index++] & 0xff)<<8) | ((b[index++] & 0xff)));
        return num;
    }
    private long privateByteToLong(byte[] b, int index){
        long num = 0;
        long mask=0x000000FF;// long mask keeps the shifts in 64-bit arithmetic
        String order = System.getProperty("sun.cpu.endian").toUpperCase();
        // mask & b[i] widens the signed byte to long and keeps the low 8 bits, so a byte 0xFF
        // contributes 255 rather than -1. Eight bytes from index are combined, with little-endian
        // placing b[index] lowest.
        if(order.equals("LITTLE"))
            num = (((mask&b[index++]))) | (((mask&b[index++])<<8)) | (((mask&b[index++])<<16)) | (((mask&b[index++])<<24)) |
                        (((mask&b[index++])<<32))  | (((mask&b[index++])<<40)) |  (((mask&b[index++])<<48)) |  (((mask&b[index++])<<56));

        else
            num = (((mask&b[index++])<<56)) | (((mask&b[index++])<<48)) | (((mask&b[index++])<<40)) | (((mask&b[index++])<<32))
                                                        |(((mask&b[index++])<<24)) | (((mask&b[index++])<<16)) | (((mask&b[index++])<<8)) |  (((mask&b[index++])));
        return num;
    }
    //int write covert
    private byte[] privateIntToByte(int num){
        // Inverse of privateByteToInt: 0x11223344 becomes {0x44,0x33,0x22,0x11} on little-endian
        // and {0x11,0x22,0x33,0x44} on big-endian. The unsigned shift brings each next byte into
        // the low 8 bits.
        byte[] byteNum = new byte[4];
        String order = System.getProperty("sun.cpu.endian").toUpperCase();
        if(order.equals("LITTLE")){
            byteNum[0] = (byte) (num & 0xff);num >>>= 8;
            byteNum[1] = (byte) (num & 0xff);num >>>= 8;
            byteNum[2] = (byte) (num & 0xff);num >>>= 8;
            byteNum[3] = (byte) (num & 0xff);
        }else{//BIG
            byteNum[3] = (byte) (num & 0xff);num >>>= 8;
            byteNum[2] = (byte) (num & 0xff);num >>>= 8;
            byteNum[1] = (byte) (num & 0xff);num >>>= 8;
            byteNum[0] = (byte) (num & 0xff);
        }
        return byteNum;
    }
    private byte[] privateLongToByte(long num){
        // Eight-byte form of privateIntToByte and the inverse of privateByteToLong, so an hTok
        // value decoded in tokenOpen encodes back to the same bytes.
        byte[] byteNum = new byte[8];
        String order = System.getProperty("sun.cpu.endian").toUpperCase();
        if(order.equals("LITTLE")){
            byteNum[0] = (byte) (num & 0xff);num >>>= 8;
            byteNum[1] = (byte) (num & 0xff);num >>>= 8;
            byteNum[2] = (byte) (num & 0xff);num >>>= 8;
            byteNum[3] = (byte) (num & 0xff);num >>>= 8;

            byteNum[4] = (byte) (num & 0xff);num >>>= 8;
            byteNum[5] = (byte) (num & 0xff);num >>>= 8;
            byteNum[6] = (byte) (num & 0xff);num >>>= 8;
            byteNum[7] = (byte) (num & 0xff);
        }else{//BIG
            byteNum[7] = (byte) (num & 0xff);num >>>= 8;
            byteNum[6] = (byte) (num & 0xff);num >>>= 8;
            byteNum[5] = (byte) (num & 0xff);num >>>= 8;
            byteNum[4] = (byte) (num & 0xff);num >>>= 8;

            byteNum[3] = (byte) (num & 0xff);num >>>= 8;
            byteNum[2] = (byte) (num & 0xff);num >>>= 8;
            byteNum[1] = (byte) (num & 0xff);num >>>= 8;
            byteNum[0] = (byte) (num & 0xff);
        }
        return byteNum;
    }
}
