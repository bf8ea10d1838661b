package kz.prilano.pkcs11.jna;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.util.Arrays;
import java.util.List;

/**
 * CK_MECHANISM structure.
 */
public class CK_MECHANISM extends Pkcs11Structure {
  /**
   * the type of mechanism.
   */
  public NativeLong mechanism;

  /**
   * pointer to parameter.
   */
  public Pointer pParameter;

  /**
   * length in bytes of parameter.
   */
  public NativeLong ulParameterLen;

  /**
   * Set the mechanism to specific values. The pParam argument will not be copied.
   *
   * @param mech        mechanism
   * @param pParam      param
   * @param ulParamLen  param len
   */
  public CK_MECHANISM(final NativeLong mech, final Pointer pParam,
                      final NativeLong ulParamLen) {
    // pParam is kept by reference, so its memory must outlive any native call that uses this
    // mechanism.
    super();
    this.mechanism = mech;
    this.pParameter = pParam;
    this.ulParameterLen = ulParamLen;
  }

  /**
   * Public constructor.
   */
  public CK_MECHANISM() {
    super();
  }

  /**
   * Public constructor.
   *
   * @param mech  long type of mechanism
   */
  public CK_MECHANISM(final Long mech) {
    super();
    // Leaves pParameter and ulParameterLen unset; the caller sets them before passing this to
    // native code.
    this.mechanism = new NativeLong(mech);
  }

  /**
   * Returns a list of the field order in which the fields will be used by JNA.
   */
  @Override
  protected List<String> getFieldOrder() {
    // Must match the member order of the C CK_MECHANISM struct.
    return Arrays.asList(new String[]{ "mechanism", "pParameter",
        "ulParameterLen" });
  }
}
