package kz.prilano.pkcs11.jna;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

import kz.prilano.tumarcsp.DataConverter;

/**
 * CK_ATTRIBUTE structure.
 */
public class CK_ATTRIBUTE extends Pkcs11Structure {

    /**
     * type of attribute.
     */
    public NativeLong type;
    /**
     * pointer to value.
     */
    public Pointer pValue;
    /**
     * length in bytes of value.
     */
    public NativeLong ulValueLen;


    /**
     * Public constructor.
     */
    public CK_ATTRIBUTE() {
        super();
    }

    /**
     * Both Longs are wrapped in NativeLong, so the value is stored in a NativeLong.SIZE buffer
     * rather than as a Java long.
     */
    public CK_ATTRIBUTE(Long longType, Long longValue) {
        super();
        setAttr(new NativeLong(longType), new NativeLong(longValue));
    }

    public CK_ATTRIBUTE(NativeLong type, Pointer pVal, NativeLong ulValLen) {
        super();
        setAttr(type, pVal, ulValLen);
    }

    public CK_ATTRIBUTE(NativeLong type, NativeLong value) {
        super();
        setAttr(type, value);
    }

    public CK_ATTRIBUTE(NativeLong type, byte[] value) {
        super();
        setAttr(type, value);
    }

    public CK_ATTRIBUTE(NativeLong type, boolean value) {
        super();
        setAttr(type, value);
    }

    public CK_ATTRIBUTE(NativeLong type, String value) {
        super();
        setAttr(type, value);
    }

    /**
     * Set the attribute to specific values. The pointer is stored as is, not copied.
     *
     * @param type    The type of attribute.
     * @param pVal    A pointer to a data value.
     * @param ulValLen The length of the data value.
     */
    public void setAttr(final NativeLong type, final Pointer pVal,
                        final NativeLong ulValLen) {
        this.type = type;
        this.pValue = pVal;
        this.ulValueLen = ulValLen;
    }

    /**
     * Set the specified attribute to the specified NativeLong value.
     *
     * @param type  type of the key
     * @param value the NativeLong value of the attribute
     */
    public void setAttr(final NativeLong type, final NativeLong value) {
        this.type = type;
        // NativeLong.SIZE is the platform's C long width, 4 or 8 bytes, and ulValueLen records the
        // same width. JNA frees the Memory once it is unreachable, so this object must stay
        // reachable until the native call returns.
        this.pValue = new Memory(NativeLong.SIZE);
        this.pValue.setNativeLong(0, value);
        this.ulValueLen = new NativeLong(NativeLong.SIZE);
    }

    /**
     * Set the specified attribute to the specified long value.
     *
     * @param type  type of the key
     * @param value the long value of the attribute
     */
    public void setAttr(final Long type, final Long value) {
        this.type = new NativeLong(type);
        this.pValue = new Memory(NativeLong.SIZE);
        this.pValue.setNativeLong(0,  new NativeLong(value));
        this.ulValueLen = new NativeLong(NativeLong.SIZE);
    }

    /**
     * Set the specified attribute to the specified byte[] value.
     *
     * @param type  type of the key
     * @param value the byte[] value of the attribute
     */
    public void setAttr(final Long type, final byte[] value) {
        this.type = new NativeLong(type);
        this.pValue = Utils.getPointerFromData(value);
        this.ulValueLen = new NativeLong(value.length);
    }

    /**
     * Set the specified attribute to a specified string value.
     *
     * @param type  type of the key
     * @param value the string value of the attribute
     */
    public void setAttr(final Long type, final String value) {
        // The shared Pkcs11JnaWrapper.useNullTerminate flag decides whether a NUL is appended.
        setAttr(type, value, Pkcs11JnaWrapper.useNullTerminate);
    }

    /**
     * Set the specified attribute to a specified string value.
     *
     * @param type          type of the key
     * @param value         the string value of the attribute
     * @param nullTerminate if true, append a NULL
     */
    public void setAttr(final Long type, final String value,
                        final boolean nullTerminate) {
        this.type = new NativeLong(type);
        // Uses the platform default charset. The ulValueLen set below is the encoded byte count,
        // including the terminator when one is added.
        byte[] data = value.getBytes();
        if (nullTerminate) {
            data = DataConverter.getNullTerminatedArray(data);
        }

        this.pValue = Utils.getPointerFromData(data);
        this.ulValueLen = new NativeLong(data.length);
    }

    /**
     * Set the specified attribute to a specified boolean value.
     *
     * @param type  type of the key
     * @param value the boolean value of the attribute
     */
    public void setAttr(final Long type, final boolean value) {
        this.type = new NativeLong(type);
        // A single byte holding 1 or 0, which is the layout of a PKCS#11 CK_BBOOL.
        this.pValue = new Memory(1);
        this.pValue.setByte(0,  value ? (byte)1 : (byte)0);
        this.ulValueLen = new NativeLong(1);
    }

    /**
     * Set the specified attribute to the specified integer value.
     *
     * @param type  type of the key
     * @param value the int value of the attribute
     */
    public void setAttr(final Long type, final int value) {
        this.type = new NativeLong(type);
        this.pValue = new Memory(NativeLong.SIZE);
        this.pValue.setNativeLong(0, new NativeLong(value));
        this.ulValueLen = new NativeLong(NativeLong.SIZE);
    }

    /**
     * Set the specified attribute type.
     *
     * @param type  type of the key
     */
    public void setAttr(final Long type) {
        // Only the type changes; pValue and ulValueLen keep whatever they held.
        this.type = new NativeLong(type);
    }


    /**
     * allocate the memory.
     */
    @Override
    public void allocateMemory() {
        // ulValueLen must already hold the needed size. Any earlier pValue buffer is replaced, not
        // reused. An empty value gets no buffer, as JNA cannot allocate 0 bytes.
        pValue = (this.ulValueLen.intValue() > 0) ? new Memory(this.ulValueLen.intValue()) : null;
    }

    public void setAttr(final NativeLong type, final byte[] value) {
        this.type = type;
        // Copies the array, so later changes to value do not reach the native buffer.
        this.pValue = new Memory(value.length);
        this.pValue.write(0, value, 0, value.length);
        this.ulValueLen = new NativeLong(value.length);
    }

    public void setAttr(final NativeLong type, final boolean value) {
        this.type = type;
        this.pValue =  new Memory(Native.getNativeSize(byte.class));
        this.pValue.setByte(0, value ? (byte) 0x01 : (byte) 0x00);
        this.ulValueLen = new NativeLong(Native.getNativeSize(byte.class));
    }

    public void setAttr(final NativeLong type, final String value) {
        this.type = type;
        // Sized by the encoded bytes plus the NUL that setString writes, and ulValueLen includes it.
        int size = Native.toByteArray(value).length;
        this.pValue = new Memory(size);
        this.pValue.setString(0, value);
        this.ulValueLen = new NativeLong(size);
    }

    /**
     * Returns a list of the field order in which the fields will be used by JNA.
     */
    @Override
    protected List<String> getFieldOrder() {
        // JNA lays out fields in this order. It must match the C struct, or the native side reads
        // the wrong members.
        return Arrays.asList(new String[]{ "type", "pValue", "ulValueLen" });
    }

    /**
     * Used where the native side expects a pointer to a CK_ATTRIBUTE rather than an inline struct.
     */
    public static class ByReference extends CK_ATTRIBUTE implements Structure.ByReference {
    }

    /**
     * Accepts only a CK_ULONG (NativeLong.SIZE bytes: 8 on 64-bit Linux, 4 on Windows) and reads
     * it as a signed C long, so an all-ones value comes back as -1.
     */
    public long getLong() {
        if (ulValueLen.intValue() == NativeLong.SIZE) {
            return pValue.getNativeLong(0).longValue();
        }
        throw new RuntimeException("Not a Long: " + pValue.getClass().getName());
    }

    public int getInt() {
        if (ulValueLen.intValue() == NativeLong.SIZE) {
            return pValue.getNativeLong(0).intValue();
        }
        throw new RuntimeException("Not a Int: " + pValue.getClass().getName());
    }

    public boolean getBoolean() {
        if (ulValueLen.intValue() == 1) {
            return pValue.getByte(0) != 0x00;
        }
        throw new RuntimeException("Not a Boolean: " + pValue.getClass().getName());
    }

    /**
     * Reads up to the first NUL and ignores ulValueLen.
     */
    public String getString() {
        return  pValue.getString(0);
    }

    public byte[] getByteArray() {
        // Copies exactly ulValueLen bytes, with no terminator handling.
        return pValue.getByteArray(0, ulValueLen.intValue());
    }
}
