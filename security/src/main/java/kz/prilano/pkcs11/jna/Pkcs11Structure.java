/*
 * JNA base structure for PKCS#11 types: no field padding on Windows, default platform alignment
 * elsewhere.
 */
package kz.prilano.pkcs11.jna;

import com.sun.jna.Platform;
import com.sun.jna.Structure;

public abstract class Pkcs11Structure extends Structure {
    public Pkcs11Structure() {
        setAlignType(Platform.isWindows() ? Structure.ALIGN_NONE : Structure.ALIGN_DEFAULT);
    }

}
