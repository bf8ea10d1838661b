/*
 * JNA mapping that pairs a profile name with a URL as two Cp1251 native strings, both set by the
 * constructor.
 */
package kz.prilano.tumarcsp.structure;

import java.util.Arrays;
import java.util.List;

public class PROFILE_URL extends ExtendedStructure {
	public String profile;
	public String url;

	public PROFILE_URL(String profile, String url) {
		this.profile = profile;
		this.url = url;
	}

	@Override
	protected List getFieldOrder() {
		return Arrays.asList("profile", "url");
	}
}
