/*
 * JNA mapping of a native algorithm description made of integers and Cp1251 strings. Each of p, q,
 * a, b, x and y is followed by an int field, and getFieldOrder sets the memory layout.
 */
package kz.prilano.tumarcsp.structure;

import java.util.Arrays;
import java.util.List;

public class CSP_ALG_OBJECT extends ExtendedStructure {
	public int code;
	public int ai;
	public int sec_bits;
	public int pub_bits;
	public String oid;
	public String name;
	public int obj_alg_type;
	public int max_level;
	public String p;
	public int sp;
	public String q;
	public int sq;
	public String a;
	public int sa;
	public String b;
	public int sb;
	public String x;
	public int sx;
	public String y;
	public int sy;

	@Override
	protected List getFieldOrder() {
		return Arrays.asList("code", "ai", "sec_bits", "pub_bits", "oid", "name", "obj_alg_type", "max_level", "p",
				"sp", "q", "sq", "a", "sa", "b", "sb", "x", "sx", "y", "sy");
	}
}
