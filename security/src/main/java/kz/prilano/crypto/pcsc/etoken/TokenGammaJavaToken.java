/*
 * Drives a smart-card token over PC/SC through javax.smartcardio. The constructor opens a T=1
 * connection to the first matching reader. After that, each public method builds one or more raw
 * command APDUs from the shared class byte and an instruction/P1 pair from the constants, sends
 * them on the basic channel, and wraps the status word (sometimes with data) in a ResponceCard.
 * Keys, signatures, certificates and hash input move in 32-byte pieces across several exchanges.
 * Each step is checked against ErrorId.NO_ERROR, and the first failing status usually ends the
 * operation. Every exchange overwrites the shared capdu and respApdu fields, so a returned status
 * normally comes from the last command sent.
 */
package kz.prilano.crypto.pcsc.etoken;

import java.util.Arrays;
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

public class TokenGammaJavaToken {
	/**
	 * Class byte placed first in every command built here except the fixed select in selectApplet.
	 */
	public static final byte CLA=(byte)0x80;

	public static final byte PIN_OPERATION=(byte)0x10;
	public static final byte P1_PIN_CHANGE_PIN=(byte)0x10;
	public static final byte P1_PIN_VERIFY_PIN=(byte)0x20;
	public static final byte P1_VERIFY_PARAM=(byte)0x51;

	public static final byte KEY_OPERATION=(byte)0x11;
	public static final byte P1_CREATE_KEY=(byte)0x20;
	public static final byte P1_EXPORT_PUB_KEY=(byte)0x21;
	public static final byte P1_EXPORT_KEY_ALG_ID=(byte)0x23;
	public static final byte P1_EXPORT_KEY_1=(byte)0x24;
	public static final byte P1_EXPORT_SIGN_1=(byte)0x25;

	public static final byte OBJECT_OPERATION=(byte)0x12;
	public static final byte P1_OBJECT_NAME_BY_ID=(byte)0x21;
	public static final byte P1_OBJECT_COUNT=(byte)0x22;
	public static final byte P1_DELETE_OBJECT=(byte)0x30;
	public static final byte P1_INSTALL_CERT=(byte)0x40;
	public static final byte P1_RETURN_CERT=(byte)0x41;
	public static final byte P1_COPY_CERT_TO_CONT=(byte)0x42;
	public static final byte P1_COPY_CERT_FROM_CONT=(byte)0x43;
	public static final byte P1_IS_ELEMENT_EXISTS=(byte)0x44;    

	public static final byte CRYPTO_OPERATION=(byte)0x14;
	public static final byte P1_SIGN=(byte)0x10;
	public static final byte P1_VERIFY=(byte)0x50;
	public static final byte P1_CREATE_GOST_HASH=(byte)0x81;
	public static final byte P1_UPDATE_GOST_HASH=(byte)0x82;
	public static final byte P1_FINAL_GOST_HASH=(byte)0x83;

	public static final byte STATUS_OPERATION=(byte)0x15;
	public static final byte P1_RESET_STATUS=(byte)0x20;
	public static final byte P1_GET_STATUS=(byte)0x10;

	/**
	 * Overwritten by every exchange in every method; the status wrapped into a ResponceCard is
	 * read from here after the last transmit.
	 */
	private ResponseAPDU respApdu=null;
	private CommandAPDU capdu=null;
	private Card sc=null;
	private CardChannel ch=null;
	private TerminalFactory factory=null;
	private CardTerminal terminal=null;
	private String atr;

	/**
	 * Looks up readers through PCSCHelper with the given reader argument and connects to the first
	 * one returned, using protocol T=1. An empty list makes get(0) throw before any connection is
	 * made. Every later method transmits on the basic channel taken here.
	 */
	public TokenGammaJavaToken(String reader) throws CardException {

		factory = TerminalFactory.getDefault();
		List<CardTerminal> terminals =PCSCHelper.listTerminals(factory, reader);

		terminal = terminals.get(0);
		sc = terminal.connect("T=1");

		atr = UtilCM.array2hex(sc.getATR().getBytes());
		ch=sc.getBasicChannel();
	}      

	/**
	 * Sends one fixed command and returns only its status word; no response data is kept.
	 */
	public ResponceCard selectApplet() throws CardException {
		byte [] selectApplet={0x00,(byte)0xA4,0x04,0x00,0x0A,0x00,0x00,0x00,0x00,0x00,0x00,0x01,0x02,0x03,0x00,0x00};
		capdu= new CommandAPDU(selectApplet);
		respApdu=ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW());
	}

	public ResponceCard verifyPin(String pin) throws CardException {
		// The buffer is sized by character count but filled from getBytes(), so each PIN character
		// must encode to one byte in the platform charset. Lc is a single byte, so the PIN must
		// stay within 255 bytes.
		byte [] apdu=new byte[pin.length()+5];
		apdu[0]=CLA;
		apdu[1]=PIN_OPERATION;
		apdu[2]=P1_PIN_VERIFY_PIN;
		apdu[3]=0x00;
		apdu[4]=(byte)pin.length();
		System.arraycopy(pin.getBytes(), 0, apdu, 5, pin.getBytes().length);
		capdu= new CommandAPDU(apdu);
		respApdu=ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW());
	}

	public ResponceCard changePin(String pinOld,String pinNew) throws CardException {
		// Data is the old length, the new length, the old PIN, then the new PIN; Lc also counts
		// the two length bytes. Example: "1234" to "567890" gives Lc 12, lengths 4 and 6 at
		// offsets 5 and 6, the old PIN from 7 and the new PIN from 11.
		byte [] apdu=new byte[pinOld.length()+pinNew.length()+7];
		apdu[0]=CLA;
		apdu[1]=PIN_OPERATION;
		apdu[2]=P1_PIN_CHANGE_PIN;
		apdu[3]=0x00;
		apdu[4]=(byte)(pinOld.length()+pinNew.length()+2);
		apdu[5]=(byte) pinOld.length();
		apdu[6]=(byte) pinNew.length();
		System.arraycopy(pinOld.getBytes(), 0, apdu, 7, pinOld.getBytes().length);
		System.arraycopy(pinNew.getBytes(), 0, apdu, 7+pinOld.length(), pinNew.getBytes().length);
		capdu= new CommandAPDU(apdu);
		respApdu=ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW());
	}

	public ResponceCard createKey(String name,byte type) throws CardException {
		byte []key=new byte[64];
		// Data is the key type, a two-byte big-endian name length and the name, hence Lc = name
		// length + 3.
		byte [] apdu=new byte[name.length()+8];
		apdu[0]=CLA;
		apdu[1]=KEY_OPERATION;
		apdu[2]=P1_CREATE_KEY;
		apdu[3]=0x00;
		apdu[4]=(byte)(name.length()+3);
		apdu[5]=type;
		apdu[6]=(byte)(name.length()>>8);
		apdu[7]=(byte)(name.length()&0xFF);
		System.arraycopy(name.getBytes(), 0, apdu, 8, name.getBytes().length);
		capdu= new CommandAPDU(apdu);
		respApdu=ch.transmit(capdu);

		// On success the first 32 response bytes fill key[0..31]. The same buffer is then resent
		// with only P1 changed to P1_EXPORT_KEY_1 to fetch key[32..63]. A response with fewer than
		// 32 data bytes makes arraycopy throw.
		if(respApdu.getSW()==ErrorId.NO_ERROR){
			System.arraycopy(respApdu.getData(), 0, key, 0, 32);
			apdu[2]=P1_EXPORT_KEY_1;
			capdu= new CommandAPDU(apdu);
			respApdu=ch.transmit(capdu);
			if(respApdu.getSW()==ErrorId.NO_ERROR){
				System.arraycopy(respApdu.getData(), 0, key, 32, 32);
			}
		}
		// The status comes from the last exchange, so a failed second step returns its error with
		// only the first half filled and zeros after it.
		return new ResponceCard(respApdu.getSW(),key);
	}

	public ResponceCard deleteObject(String name) throws CardException {
		// Names go out as a two-byte big-endian length followed by the name bytes, with Lc =
		// length + 2. For example, "key1" gives 00 04 and Lc 6. getPublicKey, getKeyAlgID,
		// copyCertFromContainer and the bind step in setCertificate use the same layout.
		byte [] apdu=new byte[name.length()+7];
		apdu[0]=CLA;
		apdu[1]=OBJECT_OPERATION;
		apdu[2]=P1_DELETE_OBJECT;
		apdu[3]=0x00;
		apdu[4]=(byte)(name.length()+2);
		apdu[5]=(byte)(name.length()>>8);
		apdu[6]=(byte)(name.length()&0xFF);
		System.arraycopy(name.getBytes(), 0, apdu, 7, name.getBytes().length);
		capdu= new CommandAPDU(apdu);
		respApdu=ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW());
	}

	public ResponceCard getObjectCount() throws CardException {
		// A five-byte command ending in 0 is a case-2 APDU with Le 0, which CommandAPDU reads as
		// asking for up to 256 response bytes. The data comes back unparsed.
		byte [] apdu=new byte[5];
		apdu[0]=CLA;
		apdu[1]=OBJECT_OPERATION;
		apdu[2]=P1_OBJECT_COUNT;
		apdu[3]=0x00;
		apdu[4]=0x00;
		capdu= new CommandAPDU(apdu);
		respApdu=ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW(),respApdu.getData());
	}

	public ResponceCard getObjectName(short id) throws CardException {
		// The id goes out as two big-endian bytes; for example, id 258 becomes 01 02.
		byte [] apdu=new byte[7];
		apdu[0]=CLA;
		apdu[1]=OBJECT_OPERATION;
		apdu[2]=P1_OBJECT_NAME_BY_ID;
		apdu[3]=0x00;
		apdu[4]=0x02;
		apdu[5]=(byte)(id>>8);
		apdu[6]=(byte)(id&0xFF);
		capdu= new CommandAPDU(apdu);
		respApdu=ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW(),respApdu.getData());
	}

	public ResponceCard getStatus() throws CardException {
		byte [] apdu=new byte[5];
		apdu[0]=CLA;
		apdu[1]=STATUS_OPERATION;
		apdu[2]=P1_GET_STATUS;
		apdu[3]=0x00;
		apdu[4]=0x00;
		capdu= new CommandAPDU(apdu);
		respApdu=ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW(),respApdu.getData());
	}

	/**
	 * Uses the same instruction as getStatus but with P1_RESET_STATUS, and returns only the status
	 * word.
	 */
	public ResponceCard resetCard() throws CardException {
		byte [] apdu=new byte[5];
		apdu[0]=CLA;
		apdu[1]=STATUS_OPERATION;
		apdu[2]=P1_RESET_STATUS;
		apdu[3]=0x00;
		apdu[4]=0x00;
		capdu= new CommandAPDU(apdu);
		respApdu=ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW());
	}

	public ResponceCard signature(String name,byte [] data) throws CardException {
		byte [] sign=new byte[64];
		// Data is the two-byte name length, the name, then the bytes to sign. Name plus data must
		// therefore fit in 253 bytes for the one-byte Lc.
		byte[] apdu=new byte[name.length()+data.length+7];
		apdu[0]=CLA;
		apdu[1]=CRYPTO_OPERATION;
		apdu[2]=P1_SIGN;
		apdu[3]=0x00;
		apdu[4]=(byte)(name.length()+data.length+2);
		apdu[5]=(byte)(name.length()>>8);
		apdu[6]=(byte)(name.length()&0xFF);
		System.arraycopy(name.getBytes(), 0, apdu, 7, name.getBytes().length);
		System.arraycopy(data, 0, apdu, 7+name.length(), data.length);
		capdu= new CommandAPDU(apdu);
		respApdu=ch.transmit(capdu);
		// The first response gives sign[0..31]. A follow-up P1_EXPORT_SIGN_1 command carrying a
		// single zero byte gives sign[32..63]. Any half that did not arrive stays zero in the
		// returned array.
		if(respApdu.getSW()==ErrorId.NO_ERROR){
			System.arraycopy(respApdu.getData(), 0, sign, 0, 32);
			apdu=new byte[6];
			apdu[0]=CLA;
			apdu[1]=KEY_OPERATION;
			apdu[2]=P1_EXPORT_SIGN_1;
			apdu[3]=0x00;
			apdu[4]=(byte)1;
			apdu[5]=0x00;
			capdu= new CommandAPDU(apdu);
			respApdu=ch.transmit(capdu);
			if(respApdu.getSW()==ErrorId.NO_ERROR){
				System.arraycopy(respApdu.getData(), 0, sign, 32, 32);
			}
		}
		return new ResponceCard(respApdu.getSW(),sign);
	}

	public ResponceCard getPublicKey(String name) throws CardException {
		byte [] key=new byte[64];
		byte[] apdu=new byte[name.length()+7];
		apdu[0]=CLA;
		apdu[1]=KEY_OPERATION;
		apdu[2]=P1_EXPORT_PUB_KEY;
		apdu[3]=0x00;
		apdu[4]=(byte)(name.length()+2);
		apdu[5]=(byte)(name.length()>>8);
		apdu[6]=(byte)(name.length()&0xFF);
		System.arraycopy(name.getBytes(), 0, apdu, 7, name.getBytes().length);
		capdu= new CommandAPDU(apdu);
		respApdu=ch.transmit(capdu);
		// Same two-step 64-byte assembly as createKey, but the first step is P1_EXPORT_PUB_KEY
		// rather than key creation.
		if(respApdu.getSW()==ErrorId.NO_ERROR){
			System.arraycopy(respApdu.getData(), 0, key, 0, 32);
			apdu[2]=P1_EXPORT_KEY_1;
			capdu= new CommandAPDU(apdu);
			respApdu=ch.transmit(capdu);
			if(respApdu.getSW()==ErrorId.NO_ERROR){
				System.arraycopy(respApdu.getData(), 0, key, 32, 32);
			}
		}
		return new ResponceCard(respApdu.getSW(), key);
	}

	public ResponceCard getKeyAlgID(String name) throws CardException {
		byte [] apdu=new byte[name.length()+7];
		apdu[0]=CLA;
		apdu[1]=KEY_OPERATION;
		apdu[2]=P1_EXPORT_KEY_ALG_ID;
		apdu[3]=0x00;
		apdu[4]=(byte)(name.length()+2);
		apdu[5]=(byte)(name.length()>>8);
		apdu[6]=(byte)(name.length()&0xFF);
		System.arraycopy(name.getBytes(), 0, apdu, 7, name.getBytes().length);
		capdu= new CommandAPDU(apdu);
		respApdu=ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW(),respApdu.getData());
	}

	public boolean isObjectExists(String name,short type) throws CardException {
		boolean ret=false;
		// Data is the name length, the name and a two-byte big-endian type, so Lc is name length +
		// 4.
		byte[] apdu=new byte[name.length()+9];
		apdu[0]=CLA;
		apdu[1]=OBJECT_OPERATION;
		apdu[2]=P1_IS_ELEMENT_EXISTS;
		apdu[3]=0x00;
		apdu[4]=(byte)(name.length()+4);
		apdu[5]=(byte)(name.length()>>8);
		apdu[6]=(byte)(name.length()&0xFF);
		System.arraycopy(name.getBytes(), 0, apdu, 7, name.getBytes().length);
		apdu[name.length()+7]=(byte)(type>>8);
		apdu[name.length()+8]=(byte)(type&0xFF);
		capdu= new CommandAPDU(apdu);
		respApdu=ch.transmit(capdu);
		// Every status other than NO_ERROR yields false, so a card error and a missing object look
		// the same to the caller.
		if(respApdu.getSW()==ErrorId.NO_ERROR)
			ret=true;
		return ret;
	}

	private ResponceCard copyCertToContainer(byte[] certBlob) throws CardException{
		// First announces the upload with two zero bytes and the certificate length as two
		// big-endian bytes. The certificate then follows in P1_INSTALL_CERT commands of at most 32
		// bytes, each prefixed with its own two-byte length; for example, 70 bytes go as 32, 32,
		// 6.
		byte []apdu=new byte [9];
		apdu[0]=CLA;
		apdu[1]=OBJECT_OPERATION;
		apdu[2]=P1_INSTALL_CERT;
		apdu[3]=0x00;
		apdu[4]=(byte)4;//lenght data
		apdu[5]=(byte)0x00;//type cert 
		apdu[6]=(byte)0x00;///type cert
		apdu[7]=(byte)(certBlob.length >>8);//length cert
		apdu[8]=(byte)(certBlob.length &0xff); // length cert		
		capdu= new CommandAPDU(apdu);
		respApdu=ch.transmit(capdu);
		if(respApdu.getSW()==ErrorId.NO_ERROR){
			int curr=0,part=32;
			// An empty certificate sends no chunks and returns the header's status. Otherwise the
			// loop stops at the first rejected chunk, and that status is returned.
			while(curr<certBlob.length){
				if((curr+part)>certBlob.length)
					part=certBlob.length-curr;
				apdu=new byte [part+7];
				apdu[0]=CLA;
				apdu[1]=OBJECT_OPERATION;
				apdu[2]=P1_INSTALL_CERT;
				apdu[3]=0x00;
				apdu[4]=(byte)(part+2);
				apdu[5]=(byte)(part>>8);
				apdu[6]=(byte)(part&0xff);
				System.arraycopy(certBlob, curr, apdu, 7, part);
				capdu= new CommandAPDU(apdu);
				respApdu=ch.transmit(capdu);
				if(respApdu.getSW()!=ErrorId.NO_ERROR)
					break;
				curr=curr+part;
			}
		}
		return new ResponceCard(respApdu.getSW());
	}

	public ResponceCard setCertificate(String name,byte[] certBlob) throws CardException {
		boolean crt=false;
		// Uploads once, then up to five passes check what the card reports holding.
		ResponceCard res=copyCertToContainer(certBlob);
		if(res.getRetCode()!=ErrorId.NO_ERROR)
			return res;
		else{
			// Each pass asks for the stored size and, on a mismatch, uploads again and starts the
			// next pass. On a match it reads 32 bytes at offset 0 and compares them with certBlob,
			// uploading again for each differing byte. Any failed upload is returned at once.
			for(int i=0;i<5;i++){
				byte [] apdu=new byte[7];
				apdu[0]=CLA;
				apdu[1]=OBJECT_OPERATION;
				apdu[2]=P1_RETURN_CERT;
				apdu[3]=0x00;
				apdu[4]=(byte)2;//lenght data
				apdu[5]=(byte)0x00;//type cert 
				apdu[6]=(byte)0x00;///type cert
				capdu= new CommandAPDU(apdu);
			
				respApdu=ch.transmit(capdu);
				if(respApdu.getSW()==ErrorId.NO_ERROR){
					int certSz=UtilCM.byteToShort(respApdu.getData(), 0, 0x01);
					if(certSz!=certBlob.length){
						res=copyCertToContainer(certBlob);
						if(res.getRetCode()!=ErrorId.NO_ERROR)
							return res;
						else
							continue;
		                                }
				
					apdu=new byte [9];
					apdu[0]=CLA;
					apdu[1]=OBJECT_OPERATION;
					apdu[2]=P1_RETURN_CERT;
					apdu[3]=0x00;
					apdu[4]=(byte)4;//lenght data
					apdu[5]=(byte)0x00;//part length
					apdu[6]=(byte)32;//part length
					apdu[7]=(byte)0x00;//offset
					apdu[8]=(byte)0x00;//offset
					capdu= new CommandAPDU(apdu);
					respApdu=ch.transmit(capdu);
					if(respApdu.getSW()==ErrorId.NO_ERROR){
						byte [] dt=respApdu.getData();
						for(int j=0;j<dt.length;j++){
							// The comparison runs over the response length, so certBlob must be at
							// least that long.
							if(dt[j]!=certBlob[j]){
								res=copyCertToContainer(certBlob);
								if(res.getRetCode()!=ErrorId.NO_ERROR)
									return res;
							}
						}
					}
				}
                                // Reached after a matching size with its sample check, or when the
                                // size query itself does not return NO_ERROR. Either way the loop
                                // ends and the bind below runs.
                                crt=true;
                                break;
			}
		}
		// Binds the uploaded certificate to the named container. If all five passes found a size
		// mismatch, this step is skipped and 0x6581 (memory failure) is returned.
		if(crt){
			byte[] apdu=new byte[name.length()+7];
			apdu[0]=CLA;
			apdu[1]=OBJECT_OPERATION;
			apdu[2]=P1_COPY_CERT_TO_CONT;
			apdu[3]=0x00;
			apdu[4]=(byte)(name.length()+2);
			apdu[5]=(byte)(name.length()>>8);
			apdu[6]=(byte)(name.length()&0xff);
			// Copies name.length() bytes, so, as in the other name commands, the name must encode
			// one byte per character.
			System.arraycopy(name.getBytes(), 0, apdu, 7, name.length());	
			capdu= new CommandAPDU(apdu);
			respApdu=ch.transmit(capdu);
		}
		else
			return new ResponceCard(0x6581);
		return new ResponceCard(respApdu.getSW());
	}

	/**
	 * Sends the container name with P1_COPY_CERT_FROM_CONT. getCertificate calls this before its
	 * size query and again before each retry of an all-zero chunk.
	 */
	private ResponceCard copyCertFromContainer(String name) throws CardException{
		byte[] apdu=new byte[name.length()+7];
		apdu[0]=CLA;
		apdu[1]=OBJECT_OPERATION;
		apdu[2]=P1_COPY_CERT_FROM_CONT;
		apdu[3]=0x00;
		apdu[4]=(byte)(name.length()+2);
		apdu[5]=(byte)(name.length()>>8);
		apdu[6]=(byte)(name.length()&0xFF);
		System.arraycopy(name.getBytes(), 0, apdu, 7, name.getBytes().length);
		capdu= new CommandAPDU(apdu);
		respApdu=ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW());

	}

	public ResponceCard getCertificate(String name) throws CardException {

		// One budget of five retries covers the whole read and is never reset after a good chunk.
		int  retryCount = 5;
		ResponceCard res;
		byte [] cert=null;
		byte [] apdu=null;
		res=copyCertFromContainer(name);
		if(res.getRetCode()==ErrorId.NO_ERROR){
			apdu=new byte[7];
			apdu[0]=CLA;
			apdu[1]=OBJECT_OPERATION;
			apdu[2]=P1_RETURN_CERT;
			apdu[3]=0x00;
			apdu[4]=(byte)2;//lenght data
			apdu[5]=(byte)0x00;//type cert 
			apdu[6]=(byte)0x00;///type cert
			capdu= new CommandAPDU(apdu);
			respApdu=ch.transmit(capdu);
			if(respApdu.getSW()==ErrorId.NO_ERROR){
				// The size from this query sets the length of cert. Each chunk request carries the
				// part length and the offset as two big-endian bytes each; for example, 70 bytes
				// are read as 32 at 0, 32 at 32 and 6 at 64.
				int certSz=UtilCM.byteToShort(respApdu.getData(), 0, 0x01);
				int curr=0,part=32;
				cert=new byte[certSz];
				apdu=new byte[9];
				apdu[0]=CLA;
				apdu[1]=OBJECT_OPERATION;
				apdu[2]=P1_RETURN_CERT;
				apdu[3]=0x00;
				apdu[4]=(byte)4;//lenght data
				while(curr<certSz){
					if((curr+part)>certSz)
						part=certSz-curr;
					apdu[5]=(byte)(part>>8);//part length
					apdu[6]=(byte)(part&0xff);//part length
					apdu[7]=(byte)(curr>>8);//offset
					apdu[8]=(byte)(curr&0xff);//offset
					capdu= new CommandAPDU(apdu);
					respApdu=ch.transmit(capdu);
					if(respApdu.getSW()==ErrorId.NO_ERROR){

						   // A chunk of all zeros triggers re-staging and a resend from the same
						   // offset, since curr is left unchanged. This includes an empty
						   // response, which equals the zero-length array. A failed re-stage
						   // throws at once, and an all-zero chunk after the budget is spent also
						   // throws. Real certificate data that is all zero in one chunk consumes
						   // retries the same way.
						   byte[] nullArray = new byte[respApdu.getData().length];
						   if((Arrays.equals(respApdu.getData(), nullArray)) && retryCount!=0)//Если пришел массив нулей
						   {
						     res=copyCertFromContainer(name);
						     if(res.getRetCode()==ErrorId.NO_ERROR)
						     {
						       retryCount--;//попробовать снова еще 5 раз
						       continue;
						     }
						     else
						       throw new RuntimeException("Cannot copy certificate from container");
						   }
						   else
						     if((Arrays.equals(respApdu.getData(), nullArray)) && retryCount==0)//Если пришел массив нулей
						       throw new RuntimeException("Cannot get certificate");                                                            
					  
						// Copies exactly part bytes, so a response shorter than requested makes
						// arraycopy throw.
						System.arraycopy(respApdu.getData(), 0, cert, curr, part);
						curr=curr+part;

					}
					else
						break;
				}
			}
		}
			
		// If a chunk read fails, the partly filled cert is returned with that status. If staging
		// or the size query fails, cert stays null and the last response's data is returned
		// instead.
		return new ResponceCard(respApdu.getSW(),cert==null ? respApdu.getData() : cert);
	}

	//Verification of the electronic digital signature
	/*
	 * key - PKK
	 * 
	 * */

	public ResponceCard verifySign(byte [] key,byte[] hash,byte[] sign,byte type) throws CardException{
		// Loads five 32-byte parameters under P1_VERIFY_PARAM, with P2 numbering them 1 to 5:
		// hash, the two halves of sign, then the two halves of key. The 37-byte buffer is reused
		// with only P2 and the data overwritten. hash needs at least 32 bytes and sign and key at
		// least 64, or arraycopy throws.
		byte[] apdu = new byte[37];
		apdu[0] = CLA;
		apdu[1] = CRYPTO_OPERATION;
		apdu[2] = P1_VERIFY_PARAM;
		apdu[3] = 0x01;
		apdu[4] = (byte)32;
		System.arraycopy(hash, 0, apdu, 5, 32);
		capdu = new CommandAPDU(apdu);
		respApdu = ch.transmit(capdu);
		// Each load returns at its first non-NO_ERROR status, so the verify command goes out only
		// after all five loads were accepted.
		if (respApdu.getSW() != ErrorId.NO_ERROR) {return new ResponceCard(respApdu.getSW());}
		apdu[3] = 0x02;
		System.arraycopy(sign, 0, apdu, 5, 32);
		capdu = new CommandAPDU(apdu);
        respApdu = ch.transmit(capdu);
        if (respApdu.getSW() != ErrorId.NO_ERROR){
        	return new ResponceCard(respApdu.getSW());}
        apdu[3] = 0x03;
        System.arraycopy(sign, 32, apdu, 5, 32);
        capdu = new CommandAPDU(apdu);
        respApdu = ch.transmit(capdu);
        if (respApdu.getSW() != ErrorId.NO_ERROR){
        	return new ResponceCard(respApdu.getSW());}
        	apdu[3] = 0x04;
        System.arraycopy(key, 0, apdu, 5, 32);
        capdu = new CommandAPDU(apdu);
        respApdu = ch.transmit(capdu);
        if (respApdu.getSW() != ErrorId.NO_ERROR){
        	return new ResponceCard(respApdu.getSW());}
        	apdu[3] = 0x05;
        System.arraycopy(key, 32, apdu, 5, 32);
        capdu = new CommandAPDU(apdu);
        respApdu = ch.transmit(capdu);
        if (respApdu.getSW() != ErrorId.NO_ERROR) {return new ResponceCard(respApdu.getSW());}
        // The final command carries the type byte and a zero byte, and its status word is what the
        // caller receives as the verification result.
        apdu=new byte[7];
        apdu[0]=CLA;
        apdu[1]=CRYPTO_OPERATION;
        apdu[2]=P1_VERIFY;
        apdu[3]=0x00;
        apdu[4]=(byte) 2;
        apdu[5]=type;
        apdu[6]=(byte)0x00;
        capdu = new CommandAPDU(apdu);
        respApdu = ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW());
		
	}

	// Hash Functions

	//Create Hash function 
	public ResponceCard createHash() throws CardException {
		// Sends no data and returns only the status. updateHash sends no start command of its own,
		// so this is what precedes it.
		byte [] apdu=new byte[5];
		apdu[0]=CLA;
		apdu[1]=CRYPTO_OPERATION;
		apdu[2]=P1_CREATE_GOST_HASH;
		apdu[3]=0x0;
		apdu[4]=0x0;
		capdu=new CommandAPDU(apdu);
		respApdu = ch.transmit(capdu);
		return new ResponceCard(respApdu.getSW());
	}

	//Update Hash function 
	public ResponceCard updateHash(byte [] data) throws CardException{
		// Sends data in pieces of at most 32 bytes, each with a two-byte length prefix: 70 bytes
		// go as 32, 32, 6, and exactly 64 as 32, 32. It stops at the first rejected piece.
		int sz=0;
		for(int i=0;i<data.length;){
			if(data.length>i+32)
				sz=32;
			else
				sz=(data.length-i);
			byte[] apdu=new byte[sz+7];
			apdu[0]=CLA;
			apdu[1]=CRYPTO_OPERATION;
			apdu[2]=P1_UPDATE_GOST_HASH;
			apdu[3]=0x00;
			apdu[4]=(byte)(sz+2);
			apdu[5]=(byte)(sz>>8);
			apdu[6]=(byte)(sz&0xff);
			System.arraycopy(data, i, apdu, 7, sz);
			capdu=new CommandAPDU(apdu);
			respApdu = ch.transmit(capdu);
			if(respApdu.getSW()!=ErrorId.NO_ERROR)
				break;
			else i=i+sz;
		}
		// With empty data no command is sent. The status then comes from whatever exchange this
		// object made last, and respApdu is still null if there was none.
		return new ResponceCard(respApdu.getSW());
	}

	//Get  Hash 	
	public ResponceCard finalHash() throws CardException{
		byte [] apdu=new byte[5];
		apdu[0]=CLA;
		apdu[1]=CRYPTO_OPERATION;
		apdu[2]=P1_FINAL_GOST_HASH;
		apdu[3]=0x00;
		apdu[4]=0x00;
		capdu=new CommandAPDU(apdu);
		respApdu=ch.transmit(capdu);
		// Returns the response data unparsed, requesting up to 256 bytes through Le 0.
		return new ResponceCard(respApdu.getSW(),respApdu.getData());
	}


}
