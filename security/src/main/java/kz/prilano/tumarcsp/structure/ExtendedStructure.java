/*
 * Base for the JNA structures here: sets Cp1251 for String fields and reports size() as bytes via
 * StructUtil.intToByte.
 */
package kz.prilano.tumarcsp.structure;

import com.sun.jna.Structure;

import kz.prilano.tumarcsp.StructUtil;

public class ExtendedStructure extends Structure {
	public byte[] getSize() {
		return StructUtil.intToByte(size());
	}

	public ExtendedStructure() {
		setStringEncoding("Cp1251");
	}
}
