/*
 * Lists four DVCS service types with codes 1 to 4; value and fromValue work with the constant
 * names.
 */
package kz.prilano.dvcs;

public enum SrvType {
	CPD(1),
	VSD(2),
	VPKC(3),	
	CCPD(4);
	
	private int number;

	SrvType(int number) {
		this.number = number;
	}
	
	public int getNumber() {
		return number;
	}

	public String value() {
		return name();
	}
	
	public static SrvType fromValue(String v) {
		return valueOf(v);
	}
}
