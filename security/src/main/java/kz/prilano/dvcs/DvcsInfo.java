/*
 * Turns DVCS status codes 0 to 6 and service codes 1 to 4 into their names. Any other code gives
 * "Unknown".
 */
package kz.prilano.dvcs;

import kz.prilano.crypto.Info;

public class DvcsInfo extends Info{
	
	public static String codeToStatus(int code) {
		switch (code) {
		case 0: return "GRANTED";
		case 1: return "GRANTED_WITH_MODS";
		case 2: return "REJECTION";
		case 3: return "WAITING";
		case 4: return "REVOCATION_WARNING";
		case 5: return "REVOCATION_NOTIFICATION";
		case 6: return "KEY_UPDATE_WARNING";
		default: return "Unknown";
		}
	}
	
	public static String serviceCodeToName(int code) {
		switch (code) {
		case 1: return "CPD";
		case 2: return "VSD";
		case 3: return "VPKC";
		case 4: return "CCPD";
		default: return "Unknown";
		}
	}
}
