package kz.prilano.pkcs11.jna;

import com.sun.jna.NativeLong;

import java.util.Arrays;
import java.util.List;

/**
 * CK_MECHANISM_INFO structure.
 *
 */
public class CK_MECHANISM_INFO extends Pkcs11Structure {
  /**
   * minimum size of the key.
   */
  public NativeLong ulMinKeySize;

  /**
   * maximum size of the key.
   */
  public NativeLong ulMaxKeySize;

  /**
   * mechanism flags.
   */
  public NativeLong flags;

  /**
   * Public constructor.
   */
  public CK_MECHANISM_INFO() {
    super();
  }

  /**
   * Public constructor.
   *
   * @param minKeySize  minimum size of the key.
   * @param maxKeySize  maximum size of the key.
   * @param flags       flags
   */
  public CK_MECHANISM_INFO(final NativeLong minKeySize,
                           final NativeLong maxKeySize,
                           final NativeLong flags) {
    super();
    // Under PKCS#11, the key sizes are in bits or bytes depending on the mechanism.
    this.ulMinKeySize = minKeySize;
    this.ulMaxKeySize = maxKeySize;
    this.flags = flags;
  }

  /**
   * Returns a list of the field order in which the fields will be used by JNA.
   */
  @Override
  protected List<String> getFieldOrder() {
    // Must follow the member order of the C CK_MECHANISM_INFO struct.
    return Arrays.asList(new String[]{ "ulMinKeySize", "ulMaxKeySize", "flags" });
  }

}
