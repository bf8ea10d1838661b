/*
 * Shared numeric codes and fixed names for the Vista container format that VistaFile reads and
 * writes. They cover entry types, archive flags, priorities, compression methods, the names given
 * to CMS entries, header sizes, listing formats and open modes. Values are written into header
 * bytes as they stand, so changing one breaks compatibility with data already produced.
 */
package kz.prilano.vista;

public class VistaConstants {
    public static final byte HEAD_TYPE_DIR = (byte)0x00;
    public static final byte HEAD_TYPE_FILE = (byte)0x01;
    public static final byte HEAD_TYPE_CMS_ENVP = (byte)0x02;
    public static final byte HEAD_TYPE_CMS_SIGN = (byte)0x03;
    public static final byte HEAD_TYPE_CRT_EXTERNAL = (byte)0x07;

    /**
     * Each archive type is a single bit (0x01 to 0x20), so several can be combined with OR and
     * tested with AND.
     */
    public static final byte TYPE_ARCH_ENCRYPT = (byte)0x01;
    public static final byte TYPE_ARCH_SIGNED = (byte)0x02;
    public static final byte TYPE_ARCH_REQUEST = (byte)0x04;
    public static final byte TYPE_ARCH_RESPONSE = (byte)0x08;
    public static final byte TYPE_ARCH_BE_CONFIRMED = (byte)0x10;
    public static final byte TYPE_ARCH_IS_CONFIRMED = (byte)0x20;

    /**
     * Lower value means higher priority: 1 is highest, 5 is lowest.
     */
    public static final byte PRIORITY_HIGHEST = (byte)0x01;
    public static final byte PRIORITY_HIGH = (byte)0x02;
    public static final byte PRIORITY_NORMAL = (byte)0x03;
    public static final byte PRIORITY_LOW = (byte)0x04;
    public static final byte PRIORITY_LOWEST = (byte)0x05;

    public static final byte ARCH_METHOD_NOARCH = (byte) 0;
    public static final byte ARCH_METHOD_BZ2 = (byte) 1;

    /**
     * VistaFile gives these fixed names to envelope and signature entries instead of a
     * caller-supplied name.
     */
    public static final String ENV_FILE_NAME = "$$CMSEnvp$$.cms";
    public static final String SIGN_FILE_NAME = "$$CMSSign$$.cms";
    public static final String VISTA_MAGIC = "Tbz+";
    public static final String CONFIRMATION_NAME = "CONFIRMATION::";

    public static final short VISTA_HEADER_SIZE = 48;
    /**
     * Matches VistaFile's entry header: 4+1+1+2+4+4+8+8+8+20+4 = 64 bytes before the name.
     */
    public static final short FILE_HEADER_SIZE = 64;

    public static final int VN_LIST_FORMAT_NAME_ONLY = 0x00;
    public static final int VN_LIST_FORMAT_NORMAL = 0x01;
    public static final int VN_LIST_FORMAT_NORMAL_SUB = 0x02;
    public static final int VN_LIST_FORMAT_PRIORI = 0x03;
    public static final int VN_LIST_FORMAT_PRIORI_SUB = 0x04;

    /**
     * Read-only is zero, so it applies whenever neither write bit is set; the other values are
     * separate bits meant to be combined.
     */
    public static final int OVN_RDONLY = 0x0000;
    public static final int OVN_WRONLY = 0x0001;
    public static final int OVN_CREAT = 0x0100;
    public static final int OVN_TRUNC = 0x0200;
    public static final int OVN_APPEND = 0x0800;
}
