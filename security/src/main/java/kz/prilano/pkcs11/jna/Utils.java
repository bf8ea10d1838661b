package kz.prilano.pkcs11.jna;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

/**
 * Helpers for handing Java data to the PKCS#11 library.
 */
public class Utils {

    private Utils() {
    }

    /**
     * Copies the bytes into newly allocated native memory. The Memory is freed once it becomes
     * unreachable, so the caller must keep the returned pointer (e.g. in a CK_ATTRIBUTE) until the
     * native call returns. An empty array gives a null pointer, which PKCS#11 accepts with a
     * length of 0.
     */
    public static Pointer getPointerFromData(byte[] data) {
        if (data.length == 0) {
            return null;
        }

        Memory memory = new Memory(data.length);
        memory.write(0, data, 0, data.length);

        return memory;
    }
}
