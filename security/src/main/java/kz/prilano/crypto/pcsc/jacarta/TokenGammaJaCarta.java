/*
 * Drives a token over PC/SC by building proprietary APDU byte arrays by hand and sending each one
 * over a single basic channel opened in the constructor. Most public operations follow the same
 * path. They fill an array with the class byte, an operation-group byte, a sub-operation byte, a
 * P2 byte and a length-prefixed body. They then wrap it in a CommandAPDU, transmit it, and pass
 * the status word, and often the response data, to a ResponceCard. The last command and response
 * sit in shared fields that every call overwrites.
 */
package kz.prilano.crypto.pcsc.jacarta;

import java.util.List;

import kz.prilano.core.UtilCM;
import kz.prilano.crypto.pcsc.ErrorId;
import kz.prilano.crypto.pcsc.PCSCHelper;
import kz.prilano.crypto.pcsc.ResponceCard;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

public class TokenGammaJaCarta {

	/**
	 * Class byte 0x80 has the high bit set, which ISO 7816-4 marks as a proprietary class, and
	 * every command below except the SELECT uses it.
	 */
	private final static byte CLA = (byte)0x80;

	// PIN operation
	private final static byte PIN_OPERATION = (byte)0x10;
	/**
	 * Group bytes such as PIN_OPERATION go in the instruction position (byte 1) and these P1
	 * values in byte 2; the same P1 numbers recur across groups, so a P1 only has meaning together
	 * with its group byte.
	 */
	private final static byte P1_PIN_Change = (byte)0x20;
	private final static byte P1_PIN_Verify = (byte)0x21;
	private final static byte P1_PIN_VerifyAdminPIN = (byte)0x22;
	private final static byte P1_PIN_ChangeAdminPIN = (byte)0x23;
	private final static byte P1_PIN_ResetPINCounter = (byte)0x24;


	// Key operation
	private final static byte KEY_OPERATION = (byte)0x11;
	private final static byte P1_CreateKey = (byte)0x20;
	private final static byte P1_ExportPubKey = (byte)0x21;
	private final static byte P1_ExportKeyAlgID = (byte)0x22;
	private final static byte P1_CreateRSAKey = (byte)0x23;

	// Object operation
	private final static byte OBJECT_OPERATION = (byte)0x12;
	private final static byte P1_CreateObject = (byte)0x20;
	private final static byte P1_ObjectNameById = (byte)0x21;
	private final static byte P1_ObjectCount = (byte)0x22;
	private final static byte P1_DeleteObject = (byte)0x23;
	private final static byte P1_IsElementExists = (byte)0x24;
	private final static byte P1_ExportRSAPubKey = (byte)0x25;
	private final static byte P1_FormatToken = (byte)0x26;
	private final static byte P1_InstallCertNew = (byte)0x27;
	private final static byte P1_ReturnCertNew = (byte)0x28;
	/**
	 * P1_ReadAttrib shares the value 0x30 with P1_finalGostHash; they stay distinct because they
	 * travel under different group bytes.
	 */
	public final static byte P1_CreateAttrib = (byte)0x29;
	public static final byte P1_ReadAttrib = (byte)0x30;

	// Crypto operation
	private final static byte CRYPTO_OPERATION = (byte)0x14;
	private final static byte P1_Sign = (byte)0x20;
	private final static byte P1_Verify = (byte)0x21;
	private final static byte P1_MakeDH = (byte)0x22;
	private final static byte P1_cryptRSA = (byte)0x23;
	/**
	 * signRSA is the one method that writes a nonzero P2, sending P1_cryptRSA together with
	 * P2_encryptRSA.
	 */
	private final static byte P2_encryptRSA = (byte)0x24;
	private final static byte P2_decryptRSA = (byte)0x25;
	private final static byte P2_encryptRSASSL = (byte)0x26;
	private final static byte P2_decryptRSASSL = (byte)0x27;
	private final static byte P1_createGostHash = (byte)0x28;
	private final static byte P1_updateGostHash = (byte)0x29;
	private final static byte P1_finalGostHash = (byte)0x30;

	// STATUS operation
	public final static byte STATUS_OPERATION = (byte)0x15;
	public final static byte P1_ResetStatus = (byte)0x20;
	public final static byte P1_GetStatus = (byte)0x21;
	public final static byte P1_GetError = (byte)0x22;


	/**
	 * Every method reassigns both fields, so after a call they describe only that exchange, and
	 * two threads sharing one instance would overwrite each other's values.
	 */
	private ResponseAPDU respApdu = null;
	private CommandAPDU capdu = null;
	
	/**
	 * sc, ch, factory and terminal are set once in the constructor; ch is the basic logical
	 * channel every command goes through.
	 */
	private Card sc = null;
	private CardChannel ch = null;
	private TerminalFactory factory = null;
	private CardTerminal terminal = null;
	/**
	 * Hex text of the card's answer-to-reset, produced by UtilCM.array2hex at connect time;
	 * nothing in this class reads it afterwards.
	 */
	private String atr;
	
	/**
	 * Uses the first terminal in the list PCSCHelper.listTerminals returns for reader; an empty
	 * list makes get(0) throw IndexOutOfBoundsException before any connection is tried. The
	 * connection requests protocol T=1 only, and a CardException from connect leaves the object
	 * unconstructed.
	 */
	public TokenGammaJaCarta(String reader) throws CardException {


		factory = TerminalFactory.getDefault();
		List<CardTerminal> terminals = PCSCHelper.listTerminals(factory, reader);
		terminal = terminals.get(0);
		sc = terminal.connect("T=1");
		atr = UtilCM.array2hex(sc.getATR().getBytes());

		ch = sc.getBasicChannel();
	}

	/**
	 * Sends the ISO 7816 SELECT-by-name command (INS A4, P1 04) with a fixed identifier and keeps
	 * only the status word; any response data is dropped.
	 */
	public ResponceCard selectApplet() throws CardException{
		byte[] selectApplet = {
				0x00, (byte)0xA4, (byte)0x04, 0x00,                                       
				0x0C,                                                       
				(byte)0xA0, 0x00, 0x67, 0x61, 0x6D, 0x6D,             
				0x61, 0x74, 0x65, 0x63,0x68, 0x00}; 
		capdu = new CommandAPDU(selectApplet);
		respApdu = ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW());
	}
	
	/**
	 * The body is the PIN bytes with no inner length field, so Lc alone carries the length: "1234"
	 * gives a 9-byte array with Lc 4. Array size and Lc come from pin.length() while the copy uses
	 * getBytes(), so the two agree only when each character encodes to one byte.
	 */
	public ResponceCard verifyPin(String pin) throws CardException{
		byte[] apdu = new byte[pin.length() + 5];
		apdu[0] = CLA;
		apdu[1] = PIN_OPERATION;
		apdu[2] = P1_PIN_Verify;
		apdu[3] = 0;
		apdu[4] = (byte)pin.length();
		System.arraycopy(pin.getBytes(), 0, apdu, 5, pin.getBytes().length);
		
		capdu = new CommandAPDU(apdu);
		respApdu = ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW());
	}   
	
	/**
	 * The body is the old length, the new length (one byte each), then the old PIN and the new
	 * PIN; Lc counts the two length bytes. "1234" and "567890" give a 17-byte array, Lc 12, and
	 * the new PIN starting at offset 11.
	 */
	public ResponceCard changePin(String pinOld, String pinNew) throws CardException{
		byte[] apdu = new byte[pinOld.length() + pinNew.length() + 7];
		apdu[0] = CLA;
		apdu[1] = PIN_OPERATION;
		apdu[2] = P1_PIN_Change;
		apdu[3] = 0;
		apdu[4] = (byte)(pinOld.length() + pinNew.length() + 2);
		apdu[5] = (byte)pinOld.length();
		apdu[6] = (byte)pinNew.length();
		System.arraycopy(pinOld.getBytes(), 0, apdu, 7, pinOld.getBytes().length);
		System.arraycopy(pinNew.getBytes(), 0, apdu, 7 + pinOld.length(), pinNew.getBytes().length);

		capdu = new CommandAPDU(apdu);
		respApdu = ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW());
	}     
	

	/**
	 * The body is the key-type byte, the name length as two big-endian bytes, then the name; name
	 * "k1" gives a 10-byte array with Lc 5. Unlike the PIN commands, this returns the response
	 * data as well as the status.
	 */
	public ResponceCard createKey(String name, byte keyType) throws CardException {

		byte[] apdu = new byte[name.length() + 8];
		apdu[0] = CLA;
		apdu[1] = KEY_OPERATION;
		apdu[2] = P1_CreateKey;
		apdu[3] = 0;
		apdu[4] = (byte)(name.length() + 3);
		apdu[5] = keyType;
		apdu[6] = (byte)(name.length() >> 8);
		apdu[7] = (byte)(name.length() & 0xFF);
		System.arraycopy(name.getBytes(), 0, apdu, 8, name.getBytes().length);

		capdu = new CommandAPDU(apdu);
		respApdu = ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW(), respApdu.getData());
	}


	/**
	 * Uses the common name layout: a two-byte big-endian length at offsets 5 and 6, the name from
	 * offset 7, and Lc equal to name length plus 2. A 5-character name gives a 12-byte array with
	 * Lc 7. The body must stay within 255 bytes because Lc is a single byte here.
	 */
	public ResponceCard deleteObject(String name) throws CardException{
		byte[] apdu = new byte[name.length() + 7];
		apdu[0] = CLA;
		apdu[1] = OBJECT_OPERATION;
		apdu[2] = P1_DeleteObject;
		apdu[3] = (byte)0x00;
		apdu[4] = (byte)(name.length() + 2);
		apdu[5] = (byte)(name.length() >> 8);
		apdu[6] = (byte)(name.length() & 0xFF);
		System.arraycopy(name.getBytes(), 0, apdu, 7, name.getBytes().length);

		capdu = new CommandAPDU(apdu);
		respApdu = ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW());
	} 

	/**
	 * CommandAPDU reads a five-byte array as header plus Le, and an Le byte of 0 stands for 256,
	 * so the card may return up to 256 bytes; both data and status are passed back.
	 */
	public ResponceCard getObjectCount() throws CardException{
		byte[] apdu = new byte[5];
		apdu[0] = CLA;
		apdu[1] = OBJECT_OPERATION;
		apdu[2] = P1_ObjectCount;
		apdu[3] = 0;
		apdu[4] = 0;

		capdu = new CommandAPDU(apdu);
		respApdu = ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW(), respApdu.getData());
	}  

	/**
	 * The index goes as a two-byte big-endian body, so num 258 is sent as 0x01 0x02, and a
	 * negative short keeps its two's-complement bits (-1 becomes 0xFF 0xFF).
	 */
	public ResponceCard getObjectName(short num) throws CardException{
		byte[] apdu = new byte[7];
		apdu[0] = CLA;
		apdu[1] = OBJECT_OPERATION;
		apdu[2] = P1_ObjectNameById;
		apdu[3] = 0;
		apdu[4] = (byte)0x02;
		apdu[5] = (byte)(num >> 8);
		apdu[6] = (byte)(num & 0xFF);

		capdu = new CommandAPDU(apdu);
		respApdu = ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW(), respApdu.getData());
	} 

	/**
	 * Header-only request shaped like getObjectCount; status and data both come back.
	 */
	public ResponceCard getStatus() throws CardException{
		byte[] apdu = new byte[5];
		apdu[0] = CLA;
		apdu[1] = STATUS_OPERATION;
		apdu[2] = P1_GetStatus;
		apdu[3] = 0;
		apdu[4] = 0;

		capdu = new CommandAPDU(apdu);
		respApdu = ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW(), respApdu.getData());
	}    

	/**
	 * Same header shape under the status group with P1_ResetStatus, but only the status word is
	 * kept.
	 */
	public ResponceCard resetCard() throws CardException{
		byte[] apdu = new byte[5];
		apdu[0] = CLA;
		apdu[1] = STATUS_OPERATION;
		apdu[2] = P1_ResetStatus;
		apdu[3] = 0;
		apdu[4] = 0;

		capdu = new CommandAPDU(apdu);
		respApdu = ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW());
	}   

	/**
	 * The body is the name length (two bytes), the name, then the hash with no length field of its
	 * own, so the hash size is implied only by Lc. A 4-character name and a 32-byte hash give a
	 * 43-byte array with Lc 38.
	 */
	public ResponceCard signature(String name, byte[] docHash) throws CardException{
		byte[] apdu = new byte[name.length() + docHash.length + 7];
		apdu[0] = CLA;
		apdu[1] = CRYPTO_OPERATION;
		apdu[2] = P1_Sign;
		apdu[3] = 0;
		apdu[4] = (byte)(name.length() + docHash.length + 2);
		apdu[5] = (byte)(name.length() >> 8);
		apdu[6] = (byte)(name.length() & 0xFF);
		System.arraycopy(name.getBytes(), 0, apdu, 7, name.getBytes().length);
		System.arraycopy(docHash, 0, apdu, 7 + name.length(), docHash.length);

		capdu = new CommandAPDU(apdu);
		respApdu = ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW(), respApdu.getData());
	}      

	/**
	 * Sends exactly the same bytes as getError and returns status and data in the same way.
	 */
	public ResponceCard logData() throws CardException{
		byte[] apdu = new byte[5];
		apdu[0] = CLA;
		apdu[1] = STATUS_OPERATION;
		apdu[2] = P1_GetError;
		apdu[3] = 0;
		apdu[4] = 0;

		capdu = new CommandAPDU(apdu);
		respApdu = ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW(), respApdu.getData());
	}     

	/**
	 * Same name layout as deleteObject under the key group; the response data is returned with the
	 * status.
	 */
	public ResponceCard getPublicKey(String name) throws CardException{
		byte[] apdu = new byte[name.length() + 7];
		apdu[0] = CLA;
		apdu[1] = KEY_OPERATION;
		apdu[2] = P1_ExportPubKey;
		apdu[3] = 0;
		apdu[4] = (byte)(name.length() + 2);
		apdu[5] = (byte)(name.length() >> 8);
		apdu[6] = (byte)(name.length() & 0xFF);
		System.arraycopy(name.getBytes(), 0, apdu, 7, name.getBytes().length);

		capdu = new CommandAPDU(apdu);
		respApdu = ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW(), respApdu.getData());
	}    


	/**
	 * Identical to getPublicKey except for P1_ExportKeyAlgID.
	 */
	public ResponceCard getKeyAlgID(String name) throws CardException{
		byte[] apdu = new byte[name.length() + 7];
		apdu[0] = CLA;
		apdu[1] = KEY_OPERATION;
		apdu[2] = P1_ExportKeyAlgID;
		apdu[3] = 0;
		apdu[4] = (byte)(name.length() + 2);
		apdu[5] = (byte)(name.length() >> 8);
		apdu[6] = (byte)(name.length() & 0xFF);
		System.arraycopy(name.getBytes(), 0, apdu, 7, name.getBytes().length);

		capdu = new CommandAPDU(apdu);
		respApdu = ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW(), respApdu.getData());
	}     

	/**
	 * The body is the name length, the name, then type as two big-endian bytes, so Lc is name
	 * length plus 4 and the type starts at offset 7 plus name length. Only a status equal to
	 * ErrorId.NO_ERROR yields true. Any other status yields false, so the caller cannot tell which
	 * non-success status came back, while a CardException still propagates.
	 */
	public boolean isObjectExists(String name, short type) throws CardException {
		boolean ret = false;

		byte[] apdu = new byte[name.length() + 9];
		apdu[0] = CLA;
		apdu[1] = OBJECT_OPERATION;
		apdu[2] = P1_IsElementExists;
		apdu[3] = 0;
		apdu[4] = (byte)(name.length() + 4);
		apdu[5] = (byte)(name.length() >> 8);
		apdu[6] = (byte)(name.length() & 0xFF);
		System.arraycopy(name.getBytes(), 0, apdu, 7, name.getBytes().length);
		apdu[7+name.length()] = (byte)(type >> 8);
		apdu[7+name.length() + 1] = (byte)(type & 0xFF);

		capdu = new CommandAPDU(apdu);
		respApdu = ch.transmit(capdu);
		if(respApdu.getSW() == ErrorId.NO_ERROR){
			ret = true;
		}

		return ret;
	}      

	/**
	 * Picks short or extended Lc from the body size, which is certificate length plus name length
	 * plus 4 for the two length fields. The two extra header bytes of the extended form account
	 * for the 11-versus-9 in the array size.
	 */
	public ResponceCard setCertificate(String name, byte[] certBlob) throws CardException {
		byte[] apdu = new byte[certBlob.length + (certBlob.length + name.length() + 4 > 256 ? 11 : 9) + name.length()];
		apdu[0] = CLA;
		apdu[1] = OBJECT_OPERATION;
		apdu[2] = P1_InstallCertNew;
		apdu[3] = 0;

		// Extended form: a zero byte, then a two-byte Lc. A 300-byte certificate with a
		// 4-character name has a 308-byte body, so the Lc bytes are 0x00 0x01 0x34 and the array
		// is 315 bytes.
		if(certBlob.length + name.length() + 4 > 256){ // long certificates: extended length
			apdu[4] = 0;
			apdu[5] = (byte)((certBlob.length + 4 + name.length()) >> 8);
			apdu[6] = (byte)((certBlob.length + 4 + name.length()) & 0xFF);
			apdu[7] = (byte)(certBlob.length >> 8);
			apdu[8] = (byte)(certBlob.length & 0xFF);
			apdu[9] = (byte)(name.length() >> 8);
			apdu[10] = (byte)(name.length() & 0xFF);

			System.arraycopy(name.getBytes(), 0, apdu, 11, name.getBytes().length);
			System.arraycopy(certBlob, 0, apdu, 11 + name.length(), certBlob.length);
		} else {   
			apdu[4] = (byte)(certBlob.length + name.length() + 4);
			apdu[5] = (byte)(certBlob.length >> 8);
			apdu[6] = (byte)(certBlob.length & 0xFF);
			apdu[7] = (byte)(name.length() >> 8);
			apdu[8] = (byte)(name.length() & 0xFF);

			System.arraycopy(name.getBytes(), 0, apdu, 9, name.getBytes().length);
			System.arraycopy(certBlob, 0, apdu, 9 + name.length(), certBlob.length);
		}    


		capdu = new CommandAPDU(apdu);
		respApdu = ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW());
	}  


	/**
	 * Same name layout as deleteObject with P1_ReturnCertNew, always in the short Lc form;
	 * response data is returned.
	 */
	public ResponceCard getCertificate(String name) throws CardException {
		byte[] apdu = new byte[name.length() + 7];
		apdu[0] = CLA;
		apdu[1] = OBJECT_OPERATION;
		apdu[2] = P1_ReturnCertNew;
		apdu[3] = 0;
		apdu[4] = (byte)(name.length() + 2);
		apdu[5] = (byte)(name.length() >> 8);
		apdu[6] = (byte)(name.length() & 0xFF);
		System.arraycopy(name.getBytes(), 0, apdu, 7, name.getBytes().length);

		capdu = new CommandAPDU(apdu);
		respApdu = ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW(), respApdu.getData());
	}        

	/**
	 * keyID goes first, then key, hash and signature back to back with no length fields, so Lc
	 * (their sum plus 1) is the only size information. A 64-byte key, 32-byte hash and 64-byte
	 * signature give Lc 161 and a 166-byte array; only the status is returned.
	 */
	public ResponceCard verifySign(byte[] key, byte[] hash, byte[] sign, byte keyID) throws CardException {

		byte[] apdu = new byte[key.length + hash.length + sign.length  + 6];
		apdu[0] = CLA;
		apdu[1] = CRYPTO_OPERATION;
		apdu[2] = P1_Verify;
		apdu[3] = 0;
		apdu[4] = (byte)(key.length + hash.length + sign.length + 1);
		apdu[5] = keyID;
		System.arraycopy(key, 0, apdu, 6, key.length);
		System.arraycopy(hash, 0, apdu, 6 + key.length, hash.length);
		System.arraycopy(sign, 0, apdu, 6 + key.length + hash.length, sign.length);

		capdu = new CommandAPDU(apdu);
		respApdu = ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW());
	} 

	/**
	 * Of the three hash commands, createHash and updateHash keep only the status word, and
	 * finalHash is the one that passes response data back.
	 */
	public ResponceCard createHash() throws CardException {

		byte[] apdu = new byte[5];
		apdu[0] = CLA;
		apdu[1] = CRYPTO_OPERATION;
		apdu[2] = P1_createGostHash;
		apdu[3] = 0;
		apdu[4] = 0;

		capdu = new CommandAPDU(apdu);
		respApdu = ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW());
	} 


	/**
	 * Input over 16384 bytes raises a RuntimeException before anything is sent, so larger data has
	 * to be split across several updateHash calls.
	 */
	public ResponceCard updateHash(byte[] data) throws CardException {
		
		int maxBlockSize = 16384;
		if(data.length > maxBlockSize) throw new RuntimeException("Max block size: " + maxBlockSize + " bytes");

		byte[] apdu;
		// Above 250 bytes the extended form needs two more header bytes.
		if(data.length > 250 && data.length <= maxBlockSize) apdu = new byte[data.length + 7];
		else apdu = new byte[data.length + 5];

		apdu[0] = CLA;
		apdu[1] = CRYPTO_OPERATION;
		apdu[2] = P1_updateGostHash;
		apdu[3] = 0;
		// Extended Lc is a zero byte then two big-endian bytes, so 1000 bytes go as 0x00 0x03 0xE8
		// with data from offset 7; up to 250 bytes use one Lc byte and data from offset 5. An
		// empty array takes the short path and produces five bytes ending in 0, which CommandAPDU
		// reads as an Le rather than an empty body.
		if(data.length > 250){
			apdu[4] = 0;
			apdu[5] = (byte)(data.length >> 8);
			apdu[6] = (byte)(data.length & 0xFF);
			System.arraycopy(data, 0, apdu, 7, data.length);
		} else {
			apdu[4] = (byte)data.length;
			System.arraycopy(data, 0, apdu, 5, data.length);
		}

		capdu = new CommandAPDU(apdu);
		respApdu = ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW());
	}  

	/**
	 * Header-only like getObjectCount; returns status and response data.
	 */
	public ResponceCard finalHash() throws CardException {

		byte[] apdu = new byte[5];
		apdu[0] = CLA;
		apdu[1] = CRYPTO_OPERATION;
		apdu[2] = P1_finalGostHash;
		apdu[3] = 0;
		apdu[4] = 0;

		capdu = new CommandAPDU(apdu);
		respApdu = ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW(), respApdu.getData());
	} 

	/**
	 * The body order is name length, name, ukm, then key, which differs from the parameter order.
	 * ukm and key carry no length fields. Name 4, key 64 and ukm 8 give Lc 78 and an 83-byte
	 * array, with the key starting at offset 19.
	 */
	public ResponceCard makeDH(String name, byte[] key, byte[] ukm) throws CardException{
		byte[] apdu = new byte[name.length() + key.length + ukm.length + 7];
		apdu[0] = CLA;
		apdu[1] = CRYPTO_OPERATION;
		apdu[2] = P1_MakeDH;
		apdu[3] = 0;
		apdu[4] = (byte)(name.length() + key.length + ukm.length + 2);
		apdu[5] = (byte)(name.length() >> 8);
		apdu[6] = (byte)(name.length() & 0xFF);
		System.arraycopy(name.getBytes(), 0, apdu, 7, name.getBytes().length);
		System.arraycopy(ukm, 0, apdu, 7 + name.length(), ukm.length);
		System.arraycopy(key, 0, apdu, 7 + name.length() + ukm.length, key.length);

		capdu = new CommandAPDU(apdu);
		respApdu = ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW(), respApdu.getData());
	}    

	/**
	 * The body is the size as two big-endian bytes, algID, the name length, then the name. Size
	 * 2048 is sent as 0x08 0x00, and name "rsa1" gives Lc 9 and a 14-byte array.
	 */
	public ResponceCard generateRSAKey(String name, short size, byte algID) throws CardException {
		byte[] apdu = new byte[name.length() + 10];
		apdu[0] = CLA;
		apdu[1] = KEY_OPERATION;
		apdu[2] = P1_CreateRSAKey;
		apdu[3] = 0;
		apdu[4] = (byte)(name.length() + 5);
		apdu[5] = (byte)(size >> 8);
		apdu[6] = (byte)(size & 0xFF);
		apdu[7] = algID;
		apdu[8] = (byte)(name.length() >> 8);
		apdu[9] = (byte)(name.length() & 0xFF);
		System.arraycopy(name.getBytes(), 0, apdu, 10, name.getBytes().length);

		capdu = new CommandAPDU(apdu);
		respApdu = ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW(), respApdu.getData());		
	}        


	/**
	 * Same name layout as getPublicKey, but sent under the object group with P1_ExportRSAPubKey
	 * instead of the key group.
	 */
	public ResponceCard exportRSAKey(String name) throws CardException {

		byte[] apdu = new byte[name.length() + 7];
		apdu[0] = CLA;
		apdu[1] = OBJECT_OPERATION;
		apdu[2] = P1_ExportRSAPubKey;
		apdu[3] = 0;
		apdu[4] = (byte)(name.length() + 2);
		apdu[5] = (byte)(name.length() >> 8);
		apdu[6] = (byte)(name.length() & 0xFF);
		System.arraycopy(name.getBytes(), 0, apdu, 7, name.getBytes().length);

		capdu = new CommandAPDU(apdu);
		respApdu = ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW(), respApdu.getData());		
	}    


	/**
	 * Switches to an extended Lc when hash length plus name length plus 9 reaches 256, while the
	 * body itself is name length plus hash length plus 4. A 10-character name and a 256-byte hash
	 * give 275, so the extended form is used with Lc bytes 0x00 0x01 0x0E and a 277-byte array.
	 */
	public ResponceCard signRSA(String certName, byte[] finalHash) throws CardException {

		byte[] apdu = null;
		int indx = 0;
		if(finalHash.length + certName.length() + 9 >= 256){
			apdu = new byte[certName.length() + finalHash.length + 11];
		} else {
			apdu = new byte[certName.length() + finalHash.length + 9];
		}

		// indx is a write cursor: it is 4 after the header and 5 or 7 after the Lc field, so the
		// later fields need no fixed offsets.
		apdu[indx] = CLA;
		indx++;
		apdu[indx] = CRYPTO_OPERATION;
		indx++;
		apdu[indx] = P1_cryptRSA;
		indx++;
		apdu[indx] = P2_encryptRSA;
		indx++;

		if(finalHash.length + certName.length() + 9 < 256){	
			apdu[indx] = (byte)(certName.length() + finalHash.length + 4);
			indx++;
		} else {   
			apdu[indx] = (byte)0;
			indx++;
			apdu[indx] = (byte)((certName.length() + finalHash.length + 4) >> 8);
			indx++;
			apdu[indx] = (byte)((certName.length() + finalHash.length + 4) & 0xFF);
			indx++;
		}    

		// Name and hash each carry their own two-byte big-endian length, unlike signature, which
		// sends the hash without a prefix.
		apdu[indx] = (byte)(certName.length() >> 8);
		indx++;
		apdu[indx] = (byte)(certName.length() & 0xFF);
		indx++;
		System.arraycopy(certName.getBytes(), 0, apdu, indx, certName.getBytes().length);
		indx += certName.length();
		apdu[indx] = (byte)(finalHash.length >> 8);
		indx++;
		apdu[indx] = (byte)(finalHash.length & 0xFF);
		indx++;
		System.arraycopy(finalHash, 0, apdu, indx, finalHash.length);
		indx += finalHash.length;

		capdu = new CommandAPDU(apdu);
		respApdu = ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW(), respApdu.getData());		
	}      

	/**
	 * Header-only request under the status group with P1_GetError; status and data both come back.
	 */
	public ResponceCard getError() throws CardException {

		byte[] apdu = new byte[5];
		apdu[0] = CLA;
		apdu[1] = STATUS_OPERATION;
		apdu[2] = P1_GetError;
		apdu[3] = 0;
		apdu[4] = 0;

		capdu = new CommandAPDU(apdu);
		respApdu = ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW(), respApdu.getData());		
	}   
	
	
	/**
	 * The body is the name length, the name, the value length, then the value, with both lengths
	 * as two big-endian bytes, and Lc is both lengths plus 4. A 6-character name and a 10-byte
	 * value give Lc 20 and a 25-byte array, with the value starting at offset 15.
	 */
	public ResponceCard setAttribute(String attrName, byte[] attr) throws CardException {
		
		byte[] apdu = new byte[attrName.length() + attr.length + 9];
		apdu[0] = CLA;
	    apdu[1] = OBJECT_OPERATION;
	    apdu[2] = P1_CreateAttrib;
	    apdu[3] = 0;
	    apdu[4] = (byte)(attrName.length() + attr.length + 4);
	    apdu[5] = (byte)(attrName.length() >> 8);
	    apdu[6] = (byte)(attrName.length() & 0xFF);
	    System.arraycopy(attrName.getBytes(), 0, apdu, 7, attrName.getBytes().length);
	    apdu[7+attrName.length()] = (byte)(attr.length >> 8);
	    apdu[7+attrName.length() + 1] = (byte)(attr.length & 0xFF);
	    System.arraycopy(attr, 0, apdu, 9 + attrName.length(), attr.length);

		capdu = new CommandAPDU(apdu);
		respApdu = ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW(), respApdu.getData());		
	}   
	
	/**
	 * Same name layout as deleteObject with P1_ReadAttrib; response data is returned.
	 */
	public ResponceCard getAttribute(String attrName) throws CardException {
		
		byte[] apdu = new byte[attrName.length() + 7];
		apdu[0] = CLA;
		apdu[1] = OBJECT_OPERATION;
		apdu[2] = P1_ReadAttrib;
		apdu[3] = 0;
		apdu[4] = (byte)(attrName.length() + 2);
		apdu[5] = (byte)(attrName.length() >> 8);
		apdu[6] = (byte)(attrName.length() & 0xFF);
		System.arraycopy(attrName.getBytes(), 0, apdu, 7, attrName.getBytes().length);
		
		capdu = new CommandAPDU(apdu);
		respApdu = ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW(), respApdu.getData());	
	}    
	
	/**
	 * Same layout as verifyPin, differing only in P1_PIN_VerifyAdminPIN.
	 */
	public ResponceCard verifyAdminPin(String pin) throws CardException{
		
		byte[] apdu = new byte[pin.length() + 5];
		apdu[0] = CLA;
		apdu[1] = PIN_OPERATION;
		apdu[2] = P1_PIN_VerifyAdminPIN;
		apdu[3] = 0;
		apdu[4] = (byte)pin.length();
		System.arraycopy(pin.getBytes(), 0, apdu, 5, pin.getBytes().length);
		
		capdu = new CommandAPDU(apdu);
		respApdu = ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW());
	}   
	

	/**
	 * Same layout as changePin, differing only in P1_PIN_ChangeAdminPIN.
	 */
	public ResponceCard changeAdminPin(String pinOld, String pinNew) throws CardException{
		
		byte[] apdu = new byte[pinOld.length() + pinNew.length() + 7];
		apdu[0] = CLA;
		apdu[1] = PIN_OPERATION;
		apdu[2] = P1_PIN_ChangeAdminPIN;
		apdu[3] = 0;
		apdu[4] = (byte)(pinOld.length() + pinNew.length() + 2);
		apdu[5] = (byte)pinOld.length();
		apdu[6] = (byte)pinNew.length();
		System.arraycopy(pinOld.getBytes(), 0, apdu, 7, pinOld.getBytes().length);
		System.arraycopy(pinNew.getBytes(), 0, apdu, 7 + pinOld.length(), pinNew.getBytes().length);
		
		capdu = new CommandAPDU(apdu);
		respApdu = ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW());
	}     
	
	/**
	 * Header-only command under the PIN group that carries no PIN of its own and keeps only the
	 * status.
	 */
	public ResponceCard resetPINCounter() throws CardException{
		
		byte[] apdu = new byte[5];
		apdu[0] = CLA;
		apdu[1] = PIN_OPERATION;
		apdu[2] = P1_PIN_ResetPINCounter;
		apdu[3] = 0;
		apdu[4] = 0;
		
		capdu = new CommandAPDU(apdu);
		respApdu = ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW());
	}   
	
	/**
	 * Header-only command under the object group; only the status word is returned.
	 */
	public ResponceCard formatToken() throws CardException{
		
		byte[] apdu = new byte[5];
		apdu[0] = CLA;
		apdu[1] = OBJECT_OPERATION;
		apdu[2] = P1_FormatToken;
		apdu[3] = 0;
		apdu[4] = 0;
		
		capdu = new CommandAPDU(apdu);
		respApdu = ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW());
	}   
	
    public void disconnect() throws CardException{
    }

}
