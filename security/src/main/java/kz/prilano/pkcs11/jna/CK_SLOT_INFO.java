package kz.prilano.pkcs11.jna;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * CK_SLOT_INFO structure.
 *
 */
public class CK_SLOT_INFO extends Pkcs11Structure {
	/**
	 * Character-string description of the slot.
	 */
	public byte[] slotDescription;

	/**
	 * ID of the slot manufacturer.
	 */
	public byte[] manufacturerID;

	/**
	 * Bits flags that provide capabilities of the slot.
	 */
	public NativeLong flags;

	/**
	 * Version number of the slot's hardware.
	 */
	public CK_VERSION hardwareVersion;

	/**
	 * Version number of the slot's firmware.
	 */
	public CK_VERSION firmwareVersion;

	/**
	 * Constructor.
	 */
	public CK_SLOT_INFO() {
		super();
		// PKCS#11 fixes these fields at 64 and 32 bytes, blank padded rather than NUL terminated.
		// JNA sizes inline arrays from their length, so they must be allocated here.
		slotDescription	= new byte[64];
		manufacturerID	= new byte[32];
	}

	/**
	 * Public constructor.
	 *
	 * @param slotDesc		description
	 * @param vendor		manufacturer
	 * @param flags			flags
	 * @param hwVer			hardware version number
	 * @param fwVer			firmware version number
	 */
	public CK_SLOT_INFO(final byte[] slotDesc, final byte[] vendor,
						final NativeLong flags, final CK_VERSION hwVer,
						final CK_VERSION fwVer) {
		super();
		// The arrays are stored as given. Lengths other than 64 and 32 would shift every later
		// field.
		this.slotDescription	= slotDesc;
		this.manufacturerID 	= vendor;
		this.flags 				= flags;
		this.hardwareVersion 	= hwVer;
		this.firmwareVersion	= fwVer;
	}

	/**
	 * Returns a list of the field order in which the fields will be used by JNA.
	 */
	@Override
	protected List<String> getFieldOrder() {
		// Must match the member order of the C CK_SLOT_INFO struct.
		return Arrays.asList(new String[]{ "slotDescription", "manufacturerID",
				"flags", "hardwareVersion", "firmwareVersion"});
	}

	/**
	 * Reference to a CK_SLOT_INFO structure.
	 *
	 */
	public static class ByReference extends CK_SLOT_INFO
			implements Structure.ByReference { }

}
