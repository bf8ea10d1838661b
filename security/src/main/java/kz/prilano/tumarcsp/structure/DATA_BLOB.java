/*
 * JNA mapping of a byte count followed by a pointer to that many bytes, used as a blob inside
 * other structures.
 */
package kz.prilano.tumarcsp.structure;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class DATA_BLOB extends Structure {
	public int cbData;
	public Pointer pbData;

	@Override
	protected List getFieldOrder() {
		return Arrays.asList("cbData", "pbData");
	}
}
