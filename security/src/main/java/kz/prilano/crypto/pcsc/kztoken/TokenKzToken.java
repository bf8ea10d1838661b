package kz.prilano.crypto.pcsc.kztoken;

import java.util.List;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import kz.prilano.crypto.params.PcscParam;
import kz.prilano.crypto.pcsc.PCSCHelper;
import kz.prilano.crypto.pcsc.ResponceCard;

/**
 * Commands of the KazToken. Objects on the token are addressed by a one-byte id; the names the
 * key store shows are kept apart, in the token's container (see KzTokenMapKeyFile). Every command
 * uses proprietary class 0x80 with the INS groups of TokenGammaJaCarta (0x10 PIN, 0x11 key, 0x12
 * objects, 0x14 crypto). The token needs no applet select. Bodies longer than 255 bytes and the
 * certificate and container reads use extended length, as CommandAPDU encodes them.
 */
public class TokenKzToken {

	private final static int CLA = 0x80;

	// PIN operation; P2 carries the PIN reference (2 is the user PIN)
	private final static int PIN_OPERATION = 0x10;
	private final static int P1_PIN_Verify = 0x21;

	// Key operation
	private final static int KEY_OPERATION = 0x11;
	private final static int P1_CreateKey = 0x20;
	private final static int P1_ExportKeyAlgID = 0x22;

	// Object operation
	private final static int OBJECT_OPERATION = 0x12;
	private final static int P1_DeleteObject = 0x23;
	private final static int P1_IsElementExists = 0x24;
	private final static int P1_InstallCert = 0x27;
	private final static int P1_ReturnCert = 0x28;
	private final static int P1_IsContainer = 0x31;
	private final static int P1_ReadContainer = 0x32;
	private final static int P1_WriteContainer = 0x33;

	// Crypto operation
	private final static int CRYPTO_OPERATION = 0x14;
	private final static int P1_Sign = 0x20;

	/**
	 * Key algorithm bytes on the card: GOST 34.310 parameter set A and its "EX" variant.
	 */
	private final static byte ALG_GOST_A = 0x01;
	private final static byte ALG_GOST_A_EX = 0x04;

	/**
	 * Le values: 256 (short "00") for the short replies, 65536 (extended "00 00") for the
	 * certificate and container reads.
	 */
	private final static int NE_SHORT = 256;
	private final static int NE_EXTENDED = 65536;

	private CardChannel ch = null;

	/**
	 * Connects to the card in the reader of that name (any reader for an empty name) with any
	 * protocol the card offers.
	 */
	public TokenKzToken(String reader) throws CardException {
		TerminalFactory factory = TerminalFactory.getDefault();
		List<CardTerminal> terminals = PCSCHelper.listTerminals(factory, reader);
		ch = terminals.get(0).connect("*").getBasicChannel();
	}

	private ResponceCard transmit(CommandAPDU capdu) throws CardException {
		ResponseAPDU respApdu = ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW(), respApdu.getData());
	}

	/**
	 * Body is the PIN bytes; ref goes in P2. A wrong PIN answers KzTokenErrorId.RT_SW_WRONG_PIN.
	 */
	public ResponceCard verifyPin(byte ref, String pin) throws CardException {
		return transmit(new CommandAPDU(CLA, PIN_OPERATION, P1_PIN_Verify, ref & 0xFF, pin.getBytes()));
	}

	/**
	 * Body is id and the 2-byte big-endian type (0 key pair, 2 certificate). True on 0x9000, false
	 * on KzTokenErrorId.RT_SW_FILE_NOT_FOUND; any other status throws.
	 */
	public boolean isObjectExists(byte id, short type) throws CardException {
		byte[] body = {id, (byte)(type >> 8), (byte)(type & 0xFF)};
		ResponceCard responceCard = transmit(new CommandAPDU(CLA, OBJECT_OPERATION, P1_IsElementExists, 0, body));
		if (responceCard.getRetCode() == KzTokenErrorId.NO_ERROR) {
			return true;
		}
		if (responceCard.getRetCode() == KzTokenErrorId.RT_SW_FILE_NOT_FOUND) {
			return false;
		}
		throw new CardException(Integer.toString(responceCard.getRetCode()));
	}

	/**
	 * Returns the key's type as a PcscParam code: card byte 0x01 is TYPE_GOST_PARAM_A, 0x04 is
	 * TYPE_GOST_PARAM_A_EX. A failed read or another byte throws.
	 */
	public int getKeyAlgID(byte id) throws CardException {
		byte[] body = {id};
		ResponceCard responceCard = transmit(new CommandAPDU(CLA, KEY_OPERATION, P1_ExportKeyAlgID, 0, body, NE_SHORT));
		if (responceCard.getRetCode() != KzTokenErrorId.NO_ERROR) {
			throw new CardException(Integer.toString(responceCard.getRetCode()));
		}
		if (responceCard.getData().length == 0) {
			throw new CardException("Key algorithm not returned");
		}
		byte keyAlgID = responceCard.getData()[0];
		if (keyAlgID == ALG_GOST_A) {
			return PcscParam.TYPE_GOST_PARAM_A;
		} else if (keyAlgID == ALG_GOST_A_EX) {
			return PcscParam.TYPE_GOST_PARAM_A_EX;
		}
		throw new CardException("Key algorithm not supported: " + keyAlgID);
	}

	/**
	 * Reply data is the certificate as stored (DER, or gzip of it).
	 */
	public ResponceCard getCertificate(byte id) throws CardException {
		byte[] body = {id};
		return transmit(new CommandAPDU(CLA, OBJECT_OPERATION, P1_ReturnCert, 0, body, NE_EXTENDED));
	}

	/**
	 * Body is id followed by the certificate.
	 */
	public ResponceCard setCertificate(byte id, byte[] certBlob) throws CardException {
		byte[] body = new byte[certBlob.length + 1];
		body[0] = id;
		System.arraycopy(certBlob, 0, body, 1, certBlob.length);
		return transmit(new CommandAPDU(CLA, OBJECT_OPERATION, P1_InstallCert, 0, body));
	}

	/**
	 * Deletes every object (key pair and certificate) stored under id.
	 */
	public ResponceCard delObject(byte id) throws CardException {
		byte[] body = {id};
		return transmit(new CommandAPDU(CLA, OBJECT_OPERATION, P1_DeleteObject, 0, body));
	}

	/**
	 * Creates or replaces the container with the bytes of KzTokenMapKeyFile.getElementsBuffer.
	 */
	public ResponceCard writeContainer(byte[] data) throws CardException {
		return transmit(new CommandAPDU(CLA, OBJECT_OPERATION, P1_WriteContainer, 0, data));
	}

	/**
	 * 0x9000 when the token holds a container, KzTokenErrorId.RT_SW_FILE_NOT_FOUND when not.
	 */
	public ResponceCard isContainer() throws CardException {
		return transmit(new CommandAPDU(CLA, OBJECT_OPERATION, P1_IsContainer, 0));
	}

	/**
	 * Reply data is the container as last written.
	 */
	public ResponceCard readContainer() throws CardException {
		return transmit(new CommandAPDU(CLA, OBJECT_OPERATION, P1_ReadContainer, 0, NE_EXTENDED));
	}

	/**
	 * Body is the card's algorithm byte (0x01 or 0x04) and id. Reply data is the 64-byte public key
	 * X|Y in the order CreatePublicKeyHelper.getBlob takes it.
	 */
	public ResponceCard genKeyPair(byte alg, byte id) throws CardException {
		byte[] body = {alg, id};
		return transmit(new CommandAPDU(CLA, KEY_OPERATION, P1_CreateKey, 0, body, NE_SHORT));
	}

	/**
	 * Body is id followed by the hash. Reply data is the signature, used as it comes.
	 */
	public ResponceCard signature(byte id, byte[] hash) throws CardException {
		byte[] body = new byte[hash.length + 1];
		body[0] = id;
		System.arraycopy(hash, 0, body, 1, hash.length);
		return transmit(new CommandAPDU(CLA, CRYPTO_OPERATION, P1_Sign, 0, body, NE_SHORT));
	}
}
