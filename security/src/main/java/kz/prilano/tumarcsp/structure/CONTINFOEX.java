/*
 * Fixed-size JNA mapping of a native container description built from Java strings. The
 * constructors and setters copy bytes into zero-filled buffers, so unused bytes after the text
 * stay zero. The static getUrl reads the url field back out of a raw byte copy of the structure.
 */
package kz.prilano.tumarcsp.structure;

import java.util.Arrays;
import java.util.List;

import kz.prilano.tumarcsp.StructUtil;

public class CONTINFOEX extends ExtendedStructure {
	public byte[] name = new byte[128];
	public byte[] dev = new byte[64];
	public byte[] user = new byte[128];
	public byte[] pass = new byte[128];
	public byte[] param = new byte[260];
	public byte[] cont = new byte[32];
	public int alg_exch; /* DWORD alg_exch;      */
	public int alg_sign; /* DWORD alg_sign;      */

	public byte[] sn = new byte[64];
	public int sn_size;
	public byte[] alt_dev = new byte[128];
	public byte[] url = new byte[512];

	@Override
	protected List getFieldOrder() {
		return Arrays.asList("name", "dev", "user", "pass", "param", "cont", "alg_exch", "alg_sign", "sn", "sn_size", "alt_dev", "url");
	}

	/**
	 * Only url is filled; a string longer than its 512-byte buffer makes System.arraycopy throw
	 * IndexOutOfBoundsException.
	 */
	public CONTINFOEX(String url) {
		System.arraycopy(StructUtil.getByteArray(url), 0, this.url, 0, url.length());
	}

	public CONTINFOEX(String name, String dev, String user, String pass, String param, String cont, int algExch
						, int algSign) {
		System.arraycopy(StructUtil.getByteArray(name), 0, this.name, 0, name.length());
		System.arraycopy(StructUtil.getByteArray(dev), 0, this.dev, 0, dev.length());
		System.arraycopy(StructUtil.getByteArray(user), 0, this.user, 0, user.length());
		System.arraycopy(StructUtil.getByteArray(pass), 0, this.pass, 0, pass.length());
		System.arraycopy(StructUtil.getByteArray(param), 0, this.param, 0, param.length());
		System.arraycopy(StructUtil.getByteArray(cont), 0, this.cont, 0, cont.length());
		this.alg_exch = algExch;
		this.alg_sign = algSign;
	}

	public static String getUrl(byte[] array) {
		byte[] url = new byte[512];
		// url is the last field. The 740 bytes from name to cont are followed by two ints, sn,
		// sn_size and alt_dev, so url starts at offset 944 of 1456 and the last 512 bytes of the
		// array are taken.
		System.arraycopy(array, array.length - 512, url, 0, 512);

		return StructUtil.getString(url);
	}

	public void setPass(byte[] pass) {
		// Zeroing first clears any longer previous password before the new bytes are copied in.
		java.util.Arrays.fill(this.pass, (byte) 0);
		System.arraycopy(pass, 0, this.pass, 0, pass.length);
	}

	public void setSn(byte[] sn) {
		java.util.Arrays.fill(this.sn, (byte) 0);
		System.arraycopy(sn, 0, this.sn, 0, sn.length);
		// sn_size records how many of the 64 sn bytes are valid.
		sn_size = sn.length;
	}
}
