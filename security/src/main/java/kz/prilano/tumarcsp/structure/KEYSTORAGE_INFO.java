/*
 * JNA mapping of two native string pointers, name then altName, encoded as Cp1251.
 */
package kz.prilano.tumarcsp.structure;

import java.util.Arrays;
import java.util.List;

public class KEYSTORAGE_INFO extends ExtendedStructure {
	public String name;
	public String altName;

	@Override
	protected List getFieldOrder() {
		return Arrays.asList("name", "altName");
	}
}
