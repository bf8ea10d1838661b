/*
 * JNA mapping of five native Cp1251 string fields, laid out in the order getFieldOrder lists them.
 */
package kz.prilano.tumarcsp.structure;

import java.util.Arrays;
import java.util.List;

public class USERLICENCE extends ExtendedStructure {
	public String User;
	public String Created;
	public String Expires;
	public String Name;
	public String Level;

	@Override
	protected List getFieldOrder() {
		return Arrays.asList("User", "Created", "Expires", "Name", "Level");
	}
}
