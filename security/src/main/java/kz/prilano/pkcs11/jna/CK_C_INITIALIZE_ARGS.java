package kz.prilano.pkcs11.jna;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.util.Arrays;
import java.util.List;

/**
 * CK_C_INITIALIZE_ARGS structure, the optional argument of C_Initialize. The four mutex callbacks
 * are plain pointers: null (the usual case) lets the library use the OS primitives when flags
 * holds CKF_OS_LOCKING_OK (2), or no locking at all when flags is 0.
 */
public class CK_C_INITIALIZE_ARGS extends Pkcs11Structure {
    /**
     * CK_CREATEMUTEX callback, may be null.
     */
    public Pointer CreateMutex;

    /**
     * CK_DESTROYMUTEX callback, may be null.
     */
    public Pointer DestroyMutex;

    /**
     * CK_LOCKMUTEX callback, may be null.
     */
    public Pointer LockMutex;

    /**
     * CK_UNLOCKMUTEX callback, may be null.
     */
    public Pointer UnlockMutex;

    /**
     * CKF_LIBRARY_CANT_CREATE_OS_THREADS (1), CKF_OS_LOCKING_OK (2).
     */
    public NativeLong flags;

    /**
     * Reserved, must be null.
     */
    public Pointer pReserved;

    /**
     * Public constructor.
     */
    public CK_C_INITIALIZE_ARGS() {
        super();
    }

    /**
     * Returns a list of the field order in which the fields will be used by JNA.
     */
    @Override
    protected List<String> getFieldOrder() {
        // Must match the member order of the C CK_C_INITIALIZE_ARGS struct.
        return Arrays.asList(new String[]{ "CreateMutex", "DestroyMutex", "LockMutex",
                "UnlockMutex", "flags", "pReserved" });
    }
}
