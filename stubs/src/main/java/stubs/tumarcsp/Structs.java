/*
 * Stand-in for the native TumarCSP (part of stubs.tumarcsp, see TumarCsp): the C structures the
 * library passes to CPGetProvParam/CPSetProvParam, declared with the same JNA field types and
 * order as kz.prilano.tumarcsp.structure so that JNA gives them the same layout, and laid over the
 * caller's memory. Strings are pointers here: the stand-in owns that memory (see TumarCsp).
 */
package stubs.tumarcsp;

import java.util.Arrays;
import java.util.List;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

final class Structs {

    /** DATA_BLOB: { DWORD cbData; BYTE* pbData; } */
    public static class Blob extends Structure {
        public int cbData;
        public Pointer pbData;

        public Blob() {
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("cbData", "pbData");
        }
    }

    /** CNT_PRIVATE_KEY (provider parameter 45). */
    public static class CntPrivateKey extends Structure {
        public Pointer hKey;
        public int algID;
        public int exp;
        public int state;
        public Pointer szOID;
        public Pointer createTime;
        public Blob serialNum = new Blob();
        public Blob publicKey = new Blob();
        public Blob certificate = new Blob();

        public CntPrivateKey(long address) {
            super();
            useMemory(Mem.at(address));
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("hKey", "algID", "exp", "state", "szOID", "createTime", "serialNum", "publicKey",
                    "certificate");
        }
    }

    /** CONTINFOEX (provider parameters 201-203): fixed text buffers, 1456 bytes. */
    public static class ContInfo extends Structure {
        public byte[] name = new byte[128];
        public byte[] dev = new byte[64];
        public byte[] user = new byte[128];
        public byte[] pass = new byte[128];
        public byte[] param = new byte[260];
        public byte[] cont = new byte[32];
        public int alg_exch;
        public int alg_sign;
        public byte[] sn = new byte[64];
        public int sn_size;
        public byte[] alt_dev = new byte[128];
        public byte[] url = new byte[512];

        public ContInfo(long address) {
            super();
            useMemory(Mem.at(address));
            read();
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("name", "dev", "user", "pass", "param", "cont", "alg_exch", "alg_sign", "sn",
                    "sn_size", "alt_dev", "url");
        }

        static String text(byte[] field) {
            int n = 0;
            while (n < field.length && field[n] != 0)
                n++;
            return new String(field, 0, n, Mem.CP1251);
        }

        /** Zero-filled field with the Cp1251 text, cut to leave a terminating zero. */
        static void setText(byte[] field, String value) {
            Arrays.fill(field, (byte) 0);
            if (value == null)
                return;
            byte[] b = value.getBytes(Mem.CP1251);
            if (b.length > field.length - 1)
                throw CspException.of(CspException.NTE_BAD_LEN, "text longer than its CONTINFOEX field");
            System.arraycopy(b, 0, field, 0, b.length);
        }
    }

    /** PROFILE_URL (provider parameter 204): { char* profile; char* url; } */
    public static class ProfileUrl extends Structure {
        public Pointer profile;
        public Pointer url;

        public ProfileUrl(long address) {
            super();
            useMemory(Mem.at(address));
            read();
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("profile", "url");
        }
    }

    private Structs() {
    }
}
