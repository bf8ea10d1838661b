/*
 * Drives a smart-card token over PC/SC through javax.smartcardio. The constructor connects to a
 * terminal and opens the basic channel. Every other method builds one raw command APDU by hand,
 * transmits it, and wraps the status word (and sometimes the reply data) in a ResponceCard. Apart
 * from the ISO SELECT in selectAplet, each command uses CLA 0x80, puts an *_OPERATION constant in
 * the INS byte and a sub-operation in P1, and writes multi-byte lengths, ids and sizes big-endian.
 * Certificate upload and reading pick their framing by whether the link is T=1, and RSA key
 * generation by whether it is T=0; signRSA and updateHash switch to extended length by payload
 * size.
 */
package kz.prilano.crypto.pcsc.safenet;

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

public class TokenSafeNet
{
    // CLA
    public static final byte CLA = (byte)0x80;
    // PIN
    public static final byte PIN_OPERATION = (byte)0x10;
    public static final byte P1_PIN_ChangePIN = (byte)0x20;
    public static final byte P1_PIN_VerifyPIN = (byte)0x21;
    // KEY
    public static final byte KEY_OPERATION = (byte)0x11;
    public static final byte P1_CreateKey = (byte)0x20;
    /**
     * Aliases like this one only share the byte value 0x21 with P1_PIN_VerifyPIN; the card tells
     * them apart by the INS byte, here KEY_OPERATION.
     */
    public static final byte P1_ExportPubKey = P1_PIN_VerifyPIN;// (byte)0x21
    public static final byte P1_ExportKeyAlgID = (byte)0x22;
    public static final byte P1_CreateRSAKey = (byte)0x23;
    // KEY OBJECT
    public static final byte OBJECT_OPERATION = (byte)0x12;
    public static final byte P1_CreateObject = P1_CreateKey;
    public static final byte P1_ObjectNameById = P1_PIN_VerifyPIN;
    public static final byte P1_ObjectCount = (byte)0x22;
    public static final byte P1_DeleteObject = (byte)0x23;
    public static final byte P1_IsElementExists = (byte)0x24;
    public static final byte P1_ExportRSAPubKey = (byte)0x25;
    public static final byte P1_FormatToken = (byte)0x26;
    public static final byte P1_InstallCertNew = (byte)0x27;
    public static final byte P1_ReturnCertNew = (byte)0x28;
    // CRYPTO
    public static final byte CRYPTO_OPERATION = (byte)0x14;
    public static final byte P1_Sign = P1_CreateKey;
    public static final byte P1_Verify = P1_PIN_VerifyPIN;
    public static final byte P1_MakeDH = P1_ExportKeyAlgID;
    public static final byte P1_cryptRSA = P1_CreateRSAKey;
    /**
     * The P2_* values go into P2 rather than P1; signRSA sends P1_cryptRSA together with
     * P2_encryptRSA.
     */
    public static final byte P2_encryptRSA = (byte)0x24;
    public static final byte P2_decryptRSA = (byte)0x25;
    public static final byte P2_encryptRSASSL = (byte)0x26;
    public static final byte P2_decryptRSASSL = (byte)0x27;
    public static final byte P1_createGostHash = (byte)0x28;
    public static final byte P1_updateGostHash = (byte)0x29;
    public static final byte P1_finalGostHash = (byte)0x30;
    public static final byte P1_GenRandom = (byte)0x31;
    // STATUS APPLET OPERATION
    public static final byte STATUS_OPERATION = (byte)0x15;
    public static final byte P1_ResetStatus = P1_CreateKey;
    public static final byte P1_GetStatus = P1_PIN_VerifyPIN;
    public static final byte P1_GetError = P1_ExportKeyAlgID;
    
    /**
     * Hold the most recent command and response; every method overwrites both, so after a call
     * they describe that call's last exchange, for chunked transfers the final chunk.
     */
    private ResponseAPDU respApdu = null;
    private CommandAPDU capdu = null;
    /**
     * Connection and basic channel opened once in the constructor and shared by all commands;
     * getCertificate, setCertificate and generateRSAKey also read the negotiated protocol from sc.
     */
    private Card sc = null;
    private CardChannel ch = null;
    private TerminalFactory factory = null;
    private CardTerminal terminal = null;
    /**
     * Hex form of the card's answer-to-reset, built with UtilCM.array2hex at connect time.
     */
    private String atr;
    
    /**
     * Takes the first terminal PCSCHelper.listTerminals returns for the reader name, so an empty
     * list makes get(0) throw IndexOutOfBoundsException; connect("*") accepts whichever protocol
     * card and reader negotiate.
     */
    public TokenSafeNet(String reader) throws CardException
    {
        factory = TerminalFactory.getDefault();
        List terminals = PCSCHelper.listTerminals(factory, reader);
        terminal = (CardTerminal) terminals.get(0);
        sc = terminal.connect("*");
        atr = UtilCM.array2hex(sc.getATR().getBytes());
        ch = sc.getBasicChannel();
    }
    public ResponceCard selectAplet() throws CardException
    {
        // ISO 7816 SELECT by name: CLA 00, INS A4, P1 04, P2 00, Lc 0x0C for the twelve identifier
        // bytes, then Le 00. The card routes the proprietary CLA 0x80 commands to the currently
        // selected application, so this normally precedes them; only the status word is returned.
        byte[] selectApplet=new byte[]{0x00, (byte)0xA4, 0x04, 0x00, 0x0c, (byte)0xa0, 0x00, 0x67, 0x61, 0x6d, 0x6d, 0x61, 0x74, 0x65, 0x63, 0x68, 0x67, (byte)0x00};
        capdu=new CommandAPDU(selectApplet);
        respApdu=ch.transmit(capdu);
        return new ResponceCard(respApdu.getSW());
    }
    public ResponceCard verifyPin(String pin) throws CardException
    {
        // Short command with no Le: header, Lc equal to the PIN length, then the PIN bytes; "1234"
        // gives 80 10 21 00 04 31 32 33 34. The array is sized by character count, so each PIN
        // character must encode to one byte in the platform charset.
        byte[] apdu = new byte[pin.length()+5];
        apdu[0] = CLA;
        apdu[1] = PIN_OPERATION;
        apdu[2] = P1_PIN_VerifyPIN;
        apdu[3] = 0x00;
        apdu[4] = (byte)pin.length();
        System.arraycopy(pin.getBytes(), 0, apdu, 5, pin.getBytes().length);
        capdu=new CommandAPDU(apdu);
        respApdu=ch.transmit(capdu);
        return new ResponceCard(respApdu.getSW());
    }
    public ResponceCard changePin(String pinOld, String pinNew) throws CardException
    {
        // Data is old length, new length, old PIN, new PIN, so Lc is both lengths plus 2; old
        // "1234" and new "567890" give Lc 12 in a 17-byte APDU, the new PIN starting at offset 7
        // plus the old length.
        byte[] apdu = new byte[pinOld.length()+pinNew.length()+7];
        apdu[0] = CLA;
        apdu[1] = PIN_OPERATION;
        apdu[2] = P1_PIN_ChangePIN;
        apdu[3] = 0x00;
        apdu[4] = (byte)(pinOld.length()+pinNew.length()+2);
        apdu[5] = (byte)pinOld.length();
        apdu[6] = (byte)pinNew.length();
        System.arraycopy(pinOld.getBytes(), 0, apdu, 7, pinOld.getBytes().length);
        System.arraycopy(pinNew.getBytes(), 0, apdu, pinOld.length()+7, pinNew.getBytes().length);
        capdu=new CommandAPDU(apdu);
        respApdu=ch.transmit(capdu);
        return new ResponceCard(respApdu.getSW());
    }
    public ResponceCard createKey(String name, byte type) throws CardException
    {
        // Data is the type byte, a two-byte name length and the name, so Lc is name length plus 3;
        // the last array byte stays 0 and CommandAPDU reads it as Le 00, allowing up to 256 reply
        // bytes. Name "K1" gives 80 11 20 00 05 type 00 02 'K' '1' 00.
        byte[] apdu = new byte[9 + name.length()];
        apdu[0] = CLA;
        apdu[1] = KEY_OPERATION;
        apdu[2] = P1_CreateKey;
        apdu[3] = 0x00;
        apdu[4] = (byte)(name.length()+3);
        apdu[5] = type;
        apdu[6] = (byte)(name.length()>>8);
        apdu[7] = (byte)(name.length()&0x00ff);
        System.arraycopy(name.getBytes(), 0, apdu, 8, name.getBytes().length);
        capdu=new CommandAPDU(apdu);
        respApdu=ch.transmit(capdu);
        return new ResponceCard(respApdu.getSW(), respApdu.getData());
    }
    public ResponceCard deleteObject(String name) throws CardException
    {
        // Name-only payload: two-byte length then the name, Lc equal to length plus 2, and no Le,
        // so only the status word is used.
        byte[] apdu = new byte[7 + name.length()];
        apdu[0] = CLA;
        apdu[1] = OBJECT_OPERATION;
        apdu[2] = P1_DeleteObject;
        apdu[3] = 0x00;
        apdu[4] = (byte)(name.length()+2);
        apdu[5] = (byte)(name.length()>>8);
        apdu[6] = (byte)(name.length()&0x00ff);
        System.arraycopy(name.getBytes(), 0, apdu, 7, name.getBytes().length);
        capdu=new CommandAPDU(apdu);
        respApdu=ch.transmit(capdu);
        return new ResponceCard(respApdu.getSW());
    }
    public ResponceCard getObjectCount() throws CardException
    {
        // CommandAPDU parses a five-byte array as header plus Le, so P3 00 here asks for up to 256
        // bytes of reply, the count reported by the card.
        byte[] apdu = new byte[5];
        apdu[0] = CLA;
        apdu[1] = OBJECT_OPERATION;
        apdu[2] = P1_ObjectCount;
        apdu[3] = 0x00;
        apdu[4] = 0x00;
        capdu=new CommandAPDU(apdu);
        respApdu=ch.transmit(capdu);
        return new ResponceCard(respApdu.getSW(), respApdu.getData());
    }
    public ResponceCard getObjectName(short id) throws CardException
    {
        // Lc 2 carries the id big-endian (0x0103 becomes 01 03), and the eighth byte, left 0, is
        // Le 00.
        byte[] apdu = new byte[8];
        apdu[0] = CLA;
        apdu[1] = OBJECT_OPERATION;
        apdu[2] = P1_ObjectNameById;
        apdu[3] = 0x00;
        apdu[4] = 0x02;
        apdu[5] = (byte)(id>>8);
        apdu[6] = (byte)(id&0x00ff);
        capdu=new CommandAPDU(apdu);
        respApdu=ch.transmit(capdu);
        return new ResponceCard(respApdu.getSW(), respApdu.getData());
    }
    public ResponceCard getStatus() throws CardException
    {
        // Same header-plus-Le shape as getObjectCount, returning the card's status data.
        byte[] apdu = new byte[5];
        apdu[0] = CLA;
        apdu[1] = STATUS_OPERATION;
        apdu[2] = P1_GetStatus;
        apdu[3] = 0x00;
        apdu[4] = 0x00;
        capdu=new CommandAPDU(apdu);
        respApdu=ch.transmit(capdu);
        return new ResponceCard(respApdu.getSW(), respApdu.getData());
    }
    public ResponceCard resetCard() throws CardException
    {
        // Built like getStatus, but any reply data is dropped and only the status word returned.
        byte[] apdu = new byte[5];
        apdu[0] = CLA;
        apdu[1] = STATUS_OPERATION;
        apdu[2] = P1_ResetStatus;
        apdu[3] = 0x00;
        apdu[4] = 0x00;
        capdu=new CommandAPDU(apdu);
        respApdu=ch.transmit(capdu);
        return new ResponceCard(respApdu.getSW());
    }
    public ResponceCard signature(String name, byte[] data) throws CardException
    {
        // Payload is a two-byte name length, the name, then the data with no length of its own,
        // then Le 00. Lc is one byte, so name plus data plus 2 must stay at most 255; a 2-byte
        // name with 32 data bytes gives Lc 36 in a 42-byte APDU.
        byte[] apdu = new byte[8 + name.length() + data.length];
        apdu[0] = CLA;
        apdu[1] = CRYPTO_OPERATION;
        apdu[2] = P1_Sign;
        apdu[3] = 0x00;
        apdu[4] = (byte)(name.length()+data.length+2);
        apdu[5] = (byte)(name.length()>>8);
        apdu[6] = (byte)(name.length()&0x00ff);
        System.arraycopy(name.getBytes(), 0, apdu, 7, name.getBytes().length);
        System.arraycopy(data, 0, apdu, 7+name.length(), data.length);
        capdu=new CommandAPDU(apdu);
        respApdu=ch.transmit(capdu);
        return new ResponceCard(respApdu.getSW(), respApdu.getData());
    }
    public ResponceCard logData() throws CardException
    {
        // Header-plus-Le request under STATUS_OPERATION with P1_GetError; the reply data is
        // returned unchanged.
        byte[] apdu = new byte[5];
        apdu[0] = CLA;
        apdu[1] = STATUS_OPERATION;
        apdu[2] = P1_GetError;
        apdu[3] = 0x00;
        apdu[4] = 0x00;
        capdu=new CommandAPDU(apdu);
        respApdu=ch.transmit(capdu);
        return new ResponceCard(respApdu.getSW(), respApdu.getData());
    }
    public ResponceCard getPublicKey(String name) throws CardException
    {
        // Same framing as deleteObject plus a trailing Le 00, so the key comes back as reply data;
        // getKeyAlgID below differs only in P1.
        byte[] apdu = new byte[8 + name.length()];
        apdu[0] = CLA;
        apdu[1] = KEY_OPERATION;
        apdu[2] = P1_ExportPubKey;
        apdu[3] = 0x00;
        apdu[4] = (byte)(name.length()+2);
        apdu[5] = (byte)(name.length()>>8);
        apdu[6] = (byte)(name.length()&0x00ff);
        System.arraycopy(name.getBytes(), 0, apdu, 7, name.getBytes().length);
        capdu=new CommandAPDU(apdu);
        respApdu=ch.transmit(capdu);
        return new ResponceCard(respApdu.getSW(), respApdu.getData());
    }
    public ResponceCard getKeyAlgID(String name) throws CardException
    {
        byte[] apdu = new byte[8 + name.length()];
        apdu[0] = CLA;
        apdu[1] = KEY_OPERATION;
        apdu[2] = P1_ExportKeyAlgID;
        apdu[3] = 0x00;
        apdu[4] = (byte)(name.length()+2);
        apdu[5] = (byte)(name.length()>>8);
        apdu[6] = (byte)(name.length()&0x00ff);
        System.arraycopy(name.getBytes(), 0, apdu, 7, name.getBytes().length);
        capdu=new CommandAPDU(apdu);
        respApdu=ch.transmit(capdu);
        return new ResponceCard(respApdu.getSW(), respApdu.getData());
    }
    public boolean isObjectExists(String name, short type) throws CardException
    {
        boolean ret = false;
        // Payload is name length, name, then the two-byte type, so Lc is name length plus 4, with
        // no Le.
        byte[] apdu = new byte[9 + name.length()];
        apdu[0] = CLA;
        apdu[1] = OBJECT_OPERATION;
        apdu[2] = P1_IsElementExists;
        apdu[3] = 0x00;
        apdu[4] = (byte)(name.length()+4);
        apdu[5] = (byte)(name.length()>>8);
        apdu[6] = (byte)(name.length()&0x00ff);
        System.arraycopy(name.getBytes(), 0, apdu, 7, name.getBytes().length);
        apdu[name.length()+7] = (byte)(type>>8);
        apdu[name.length()+8] = (byte)(type&0x00FF);
        capdu=new CommandAPDU(apdu);
        respApdu=ch.transmit(capdu);
        // Only an exact NO_ERROR status yields true; every other status word reads as absent,
        // while transport failures still surface as CardException.
        if(respApdu.getSW() == ErrorId.NO_ERROR) ret = true;
        return ret;
    }
    public ResponceCard setCertificate(String name, byte[] certBlob) throws CardException
    {
        // Initial array uses the T=1 layout: 9 header and length bytes, or 11 when the payload
        // (certificate, name and four length bytes) exceeds 256 and needs a three-byte extended
        // Lc.
        byte[] apdu = new byte[((certBlob.length+name.length()+4) > 0x100 ? 11 : 9) + certBlob.length + name.length()];
        apdu[0] = CLA;
        apdu[1] = OBJECT_OPERATION;
        apdu[2] = P1_InstallCertNew;
        apdu[3] = 0x00;
        // On links other than T=1 the certificate goes in pieces of at most 0xE0 (224) bytes, each
        // a short command with P2 0x05 and no Le; 500 bytes go as 224, 224 and 52 from offsets 0,
        // 224 and 448.
        if(!sc.getProtocol().equalsIgnoreCase("T=1"))
        {
            System.arraycopy(name.getBytes(), 0, apdu, 9, name.getBytes().length);
            int pos = 0;
            int sz = 0xE0;
            while(pos < certBlob.length)
            {
                if(pos+sz>certBlob.length) sz = certBlob.length -pos;
                // Chunk layout: total certificate length (2 bytes), name length (2 bytes), name,
                // offset byte, chunk size byte, chunk data; Lc is chunk plus name plus 6, so full
                // 224-byte chunks fit one Lc byte only for names up to 25 bytes (224 + 25 + 6 =
                // 255).
                apdu = new byte[11 + sz + name.length()];
                apdu[0] = CLA;
                apdu[1] = OBJECT_OPERATION;
                apdu[2] = P1_InstallCertNew;
                apdu[3] = 0x05;
                apdu[4] = (byte)(sz + name.length()+6);
                apdu[5] = (byte)(certBlob.length>>8);
                apdu[6] = (byte)(certBlob.length&0x00ff);
                apdu[7] = (byte)(name.length()>>8);
                apdu[8] = (byte)(name.length()&0x00ff);
                System.arraycopy(name.getBytes(), 0, apdu, 9, name.getBytes().length);
                // Only the low 8 bits of the running offset go into this byte.
                apdu[9+name.length()]  =(byte)pos;
                apdu[10+name.length()]=(byte)sz;
                System.arraycopy(certBlob, pos, apdu, 11+name.length(), sz);
                capdu=new CommandAPDU(apdu);
                respApdu=ch.transmit(capdu);
                // The first failing chunk ends the upload, and its status word becomes the result.
                if(respApdu.getSW() != ErrorId.NO_ERROR) break;
                pos = pos + sz;
            }
        }
        else
        {
            // On T=1 the whole certificate goes in one command; above 256 payload bytes it uses a
            // 0 byte then a two-byte Lc, so a 1000-byte certificate with a 4-byte name gives Lc
            // 0x03F0 in a 1015-byte APDU.
            if((certBlob.length+name.length()+4) > 0x100)
            {
                apdu[4] = (byte)0;
                // Additive operators bind tighter than >> and &, so these lines split the whole
                // sum of certificate, 4 and name into high and low bytes.
                apdu[5] = (byte)(certBlob.length+4+name.length()>>8);
                apdu[6] = (byte)(certBlob.length+4+name.length()&0x00ff);
                apdu[7] = (byte)(certBlob.length>>8);
                apdu[8] = (byte)(certBlob.length&0x00ff);
                apdu[9] = (byte)(name.length()>>8);
                apdu[10] = (byte)(name.length()&0x00ff);
                System.arraycopy(name.getBytes(), 0, apdu, 11, name.getBytes().length);
                System.arraycopy(certBlob, 0, apdu, 11+name.length(), certBlob.length);
            }
            else
            {
                // Short form: a one-byte Lc over the same layout of certificate length, name
                // length, name and certificate, with no Le.
                apdu[4] = (byte)(certBlob.length+name.length()+4);
                apdu[5] = (byte)(certBlob.length>>8);
                apdu[6] = (byte)(certBlob.length&0x00ff);
                apdu[7] = (byte)(name.length()>>8);
                apdu[8] = (byte)(name.length()&0x00ff);
                System.arraycopy(name.getBytes(), 0, apdu, 9, name.getBytes().length);
                System.arraycopy(certBlob, 0, apdu, 9+name.length(), certBlob.length);
            }
            capdu = new CommandAPDU(apdu);
            respApdu=ch.transmit(capdu);
        }
        return new ResponceCard(respApdu.getSW());
    }
    public ResponceCard getCertificate(String name) throws CardException
    {
        // On T=1 a single extended command fetches everything: 00, then a two-byte Lc whose high
        // byte is fixed at 0, limiting the name to 253 bytes, and two final zero bytes as extended
        // Le for up to 65536 bytes.
        if(sc.getProtocol().equalsIgnoreCase("T=1"))
        {
            byte[] apdu = new byte[11 + name.length()];
            apdu[0] = CLA;
            apdu[1] = OBJECT_OPERATION;
            apdu[2] = P1_ReturnCertNew;
            apdu[3] = 0x00;
            apdu[4] = 0x00;
            apdu[5] = 0x00;
            apdu[6] = (byte)(name.length()+2);
            apdu[7] = (byte)(name.length()>>8);
            apdu[8] = (byte)(name.length()&0x00ff);
            System.arraycopy(name.getBytes(), 0, apdu, 9, name.getBytes().length);
            capdu=new CommandAPDU(apdu);
            respApdu=ch.transmit(capdu);
            return new ResponceCard(respApdu.getSW(), respApdu.getData());
        }
        else
        {
            byte[] cert = null;
            // Otherwise a first command with P2 0x05 sends name length, name and a zero offset,
            // plus Le 00; its reply begins with the certificate size, read by
            // UtilCM.byteToShortInt.
            byte[] apdu = new byte[10 + name.length()];
            apdu[0] = CLA;
            apdu[1] = OBJECT_OPERATION;
            apdu[2] = P1_ReturnCertNew;
            apdu[3] = 0x05;
            apdu[4] = (byte)(name.length()+4);
            apdu[5] = (byte)(name.length()>>8);
            apdu[6] = (byte)(name.length()&0x00ff);
            System.arraycopy(name.getBytes(), 0, apdu, 7, name.getBytes().length);
            apdu[7+name.length()]  =(byte)0x00;
            apdu[8+name.length()]=(byte)0x00;
            capdu=new CommandAPDU(apdu);
            respApdu=ch.transmit(capdu);
            // A failed size query leaves cert null and returns that status word.
            if(respApdu.getSW() == ErrorId.NO_ERROR)
            {
                int certSize = UtilCM.byteToShortInt(respApdu.getData(), 0, 1);
                cert = new byte[certSize];
                int pos = 0;
                // Pieces of at most 0xF0 (240) bytes follow; a 600-byte certificate takes requests
                // for 240, 240 and 120 bytes at offsets 0, 240 and 480.
                int sz = 0xF0;
                while(pos < certSize)
                {
                    if(pos+sz>certSize) sz = certSize -pos;
                    // The same array is reused with Lc raised to name length plus 5, so its last
                    // byte now carries the requested size instead of acting as Le, and the offset
                    // becomes two big-endian bytes.
                    apdu[4] = (byte)(name.length()+5);
                    apdu[7+name.length()]  =(byte)(pos>>8);
                    apdu[8+name.length()]=(byte)(pos&0x00ff);
                    apdu[9+name.length()]=(byte)sz;
                    capdu=new CommandAPDU(apdu);
                    respApdu=ch.transmit(capdu);
                    // A failing piece ends the loop, returning the partly filled array with that
                    // status word.
                    if(respApdu.getSW() != ErrorId.NO_ERROR)
                    {
                        break;
                    }
                    System.arraycopy(respApdu.getData(), 0, cert, pos, respApdu.getData().length);
                    // The offset grows by the bytes the card actually returned, not by sz, so the
                    // next request starts where the last reply stopped.
                    pos = pos + respApdu.getData().length;
                }
            }
            return new ResponceCard(respApdu.getSW(), cert);
        }
    }
    public ResponceCard verifySign(byte[] key, byte[] hash, byte[] sign, byte type) throws CardException
    {
        
        // Data is the type byte then key, hash and signature back to back with no lengths between
        // them; Lc is their sum plus 1, which must fit one byte, and there is no Le.
        byte[] apdu = new byte[6 + key.length + hash.length + sign.length];
        apdu[0] = CLA;
        apdu[1] = CRYPTO_OPERATION;
        apdu[2] = P1_Verify;
        apdu[3] = 0x00;
        apdu[4] = (byte)(key.length+hash.length+sign.length+1);
        apdu[5] = type;
        System.arraycopy(key, 0, apdu, 6, key.length);
        System.arraycopy(hash, 0, apdu, 6+key.length, hash.length);
        System.arraycopy(sign, 0, apdu, 6+key.length+hash.length, sign.length);
        capdu=new CommandAPDU(apdu);
        respApdu=ch.transmit(capdu);
        return new ResponceCard(respApdu.getSW());
    }
    public ResponceCard createHash(byte type) throws CardException
    {
        // The hash type travels in P2, and only the status word is returned. This class keeps no
        // hash state between createHash, updateHash and finalHash; any sequencing lives on the
        // card.
        byte[] apdu = new byte[5];
        apdu[0] = CLA;
        apdu[1] = CRYPTO_OPERATION;
        apdu[2] = P1_createGostHash;
        apdu[3] = type;
        apdu[4] = 0x00;
        capdu=new CommandAPDU(apdu);
        respApdu=ch.transmit(capdu);
        return new ResponceCard(respApdu.getSW());
    }
    public ResponceCard updateHash(byte[] data) throws CardException
    {
        byte[] apdu;
        // Inputs longer than 0xFA (250) bytes use the extended form, a 0 byte then a two-byte Lc:
        // 300 bytes give 00 01 2C in a 307-byte APDU, while 250 bytes stay short with Lc FA in 255
        // bytes.
        if(data.length>0xfa)
        {
            apdu = new byte[7 + data.length];
        }
        else
        {
            apdu = new byte[5 + data.length];
        }
        apdu[0] = CLA;
        apdu[1] = CRYPTO_OPERATION;
        apdu[2] = P1_updateGostHash;
        apdu[3] = 0x00;
        if(data.length>0xfa)
        {
            apdu[4] = 0;
            apdu[5] = (byte)(data.length>>8);
            apdu[6] = (byte)(data.length&0x00ff);
            System.arraycopy(data, 0, apdu, 7, data.length);
        }
        else
        {
            apdu[4] = (byte)data.length;
            System.arraycopy(data, 0, apdu, 5, data.length);
        }
        capdu=new CommandAPDU(apdu);
        respApdu=ch.transmit(capdu);
        return new ResponceCard(respApdu.getSW());
    }
    public ResponceCard finalHash() throws CardException
    {
        // Header-plus-Le request; the digest comes back as reply data.
        byte[] apdu = new byte[5];
        apdu[0] = CLA;
        apdu[1] = CRYPTO_OPERATION;
        apdu[2] = P1_finalGostHash;
        apdu[3] = 0x00;
        apdu[4] = 0x00;
        capdu=new CommandAPDU(apdu);
        respApdu=ch.transmit(capdu);
        return new ResponceCard(respApdu.getSW(), respApdu.getData());
    }
    public ResponceCard makeDH(String name, byte[] key, byte[] ukm) throws CardException
    {
        // Payload is name length, name, then the UKM and then the key, in that order despite the
        // parameter order; Lc is their total plus 2, and the final byte is Le 00.
        byte[] apdu = new byte[8 + name.length() + key.length + ukm.length];
        apdu[0] = CLA;
        apdu[1] = CRYPTO_OPERATION;
        apdu[2] = P1_MakeDH;
        apdu[3] = 0x00;
        apdu[4] = (byte)(name.length()+key.length+ukm.length+2);
        apdu[5] = (byte)(name.length()>>8);
        apdu[6] = (byte)(name.length()&0x00ff);
        System.arraycopy(name.getBytes(), 0, apdu, 7, name.getBytes().length);
        System.arraycopy(ukm, 0, apdu, 7+name.length(), ukm.length);
        System.arraycopy(key, 0, apdu,7 + name.length()+ukm.length, key.length);
        capdu=new CommandAPDU(apdu);
        respApdu=ch.transmit(capdu);
        // The reply passes through UtilCM.copyByte from offset 0 for key.length bytes, so the
        // result length follows the supplied key's length.
        return new ResponceCard(respApdu.getSW(), UtilCM.copyByte(respApdu.getData(), 0, key.length));
    }
    public ResponceCard generateRSAKey(String name, short size, byte algID) throws CardException
    {
        // Both branches send modulus size big-endian (2048 becomes 08 00), algorithm id, name
        // length and name, with Lc equal to name length plus 5. On T=0 P2 is 0x05 and there is no
        // Le; otherwise P2 is 0 and one extra zero byte acts as Le 00.
        if(sc.getProtocol().equalsIgnoreCase("T=0"))
        {
            byte[] apdu = new byte[10 + name.length()];
            apdu[0] = CLA;
            apdu[1] = KEY_OPERATION;
            apdu[2] = P1_CreateRSAKey;
            apdu[3] = 0x05;
            apdu[4] = (byte)(name.length()+5);
            apdu[5] = (byte)(size>>8);
            apdu[6] = (byte)(size&0x00ff);
            apdu[7] = algID;
            apdu[8] = (byte)(name.length()>>8);
            apdu[9] = (byte)(name.length()&0x00ff);
            System.arraycopy(name.getBytes(), 0, apdu, 10, name.getBytes().length);
            capdu=new CommandAPDU(apdu);
            respApdu=ch.transmit(capdu);
            return new ResponceCard(respApdu.getSW(), respApdu.getData());
        }
        else
        {
            byte[] apdu = new byte[11 + name.length()];
            apdu[0] = CLA;
            apdu[1] = KEY_OPERATION;
            apdu[2] = P1_CreateRSAKey;
            apdu[3] = 0x00;
            apdu[4] = (byte)(name.length()+5);
            apdu[5] = (byte)(size>>8);
            apdu[6] = (byte)(size&0x00ff);
            apdu[7] = algID;
            apdu[8] = (byte)(name.length()>>8);
            apdu[9] = (byte)(name.length()&0x00ff);
            System.arraycopy(name.getBytes(), 0, apdu, 10, name.getBytes().length);
            capdu=new CommandAPDU(apdu);
            respApdu=ch.transmit(capdu);
            return new ResponceCard(respApdu.getSW(), respApdu.getData());
        }
    }
    public ResponceCard exportRSAKey(String name) throws CardException
    {
        // Name-only payload with Le 00 under OBJECT_OPERATION; the reply data holds the exported
        // public key.
        byte[] apdu = new byte[8 + name.length()];
        apdu[0] = CLA;
        apdu[1] = OBJECT_OPERATION;
        apdu[2] = P1_ExportRSAPubKey;
        apdu[3] = 0x00;
        apdu[4] = (byte)(name.length()+2);
        apdu[5] = (byte)(name.length()>>8);
        apdu[6] = (byte)(name.length()&0x00ff);
        System.arraycopy(name.getBytes(), 0, apdu, 7, name.getBytes().length);
        capdu=new CommandAPDU(apdu);
        respApdu=ch.transmit(capdu);
        return new ResponceCard(respApdu.getSW(), respApdu.getData());
    }
    public ResponceCard signRSA(String name, byte[] data) throws CardException
    {
        byte[] apdu = null;
        int indx=0;
        // The threshold is on the short-form APDU size: 9 plus name plus data at 256 or more
        // switches to extended length. A 2-byte name with 256 data bytes gives 267, so Lc 262 is
        // written as 00 01 06 in a 269-byte array.
        if((9 + name.length() + data.length) >= 256)
        {
            apdu = new byte[11 + name.length() + data.length];
        }
        else
        {
            apdu = new byte[9 + name.length() + data.length];
        }
        // indx walks from the header through the length fields, name and data, ending equal to the
        // array length because neither form carries Le.
        apdu[indx] = CLA;
        indx++;
        apdu[indx] = CRYPTO_OPERATION;
        indx++;
        apdu[indx] = P1_cryptRSA;
        indx++;
        apdu[indx] = P2_encryptRSA;
        indx++;
        if((9 + name.length() + data.length) < 256)
        {
            // Short Lc counts name length (2), name, data length (2) and data.
            apdu[indx] = (byte)(name.length()+data.length+4);
            indx++;
        }
        else
        {
            apdu[indx] = 0;
            indx++;
            apdu[indx] = (byte)((name.length()+data.length+4)>>8);
            indx++;
            apdu[indx] = (byte)((name.length()+data.length+4)&0x00ff);
            indx++;
        }
        apdu[indx] = (byte)(name.length()>>8);
        indx++;
        apdu[indx] = (byte)(name.length()&0x00ff);
        indx++;
        System.arraycopy(name.getBytes(), 0, apdu, indx, name.getBytes().length);
        indx = indx + name.length();
        apdu[indx] = (byte)(data.length>>8);
        indx++;
        apdu[indx] = (byte)(data.length&0x00ff);
        indx++;
        System.arraycopy(data, 0, apdu, indx, data.length);
        indx = indx + data.length;
        capdu=new CommandAPDU(apdu);
        respApdu=ch.transmit(capdu);
        return new ResponceCard(respApdu.getSW(), respApdu.getData());
    }
    public ResponceCard genRandom(int size) throws CardException
    {
        // Extended command: 00 00 02 is a two-byte Lc of 2, followed by the requested size
        // big-endian and a two-byte Le 00 00 for up to 65536 bytes; only the low 16 bits of size
        // are sent.
        byte[] apdu = new byte[11];
        apdu[0] = CLA;
        apdu[1] = CRYPTO_OPERATION;
        apdu[2] = P1_GenRandom;
        apdu[3] = (byte)0x00;
        apdu[4] = (byte)0x00;
        apdu[5] = (byte)0x00;
        apdu[6] = (byte)0x02;
        apdu[7] = (byte)(size>>8);
        apdu[8] = (byte)(size&0x00ff);
        capdu=new CommandAPDU(apdu);
        respApdu=ch.transmit(capdu);
        // The reply is cut to size bytes through UtilCM.copyByte.
        return new ResponceCard(respApdu.getSW(), UtilCM.copyByte(respApdu.getData(), 0, size));
    }
    public ResponceCard formatToken() throws CardException
    {
        // Header-plus-Le command with no data; only the status word is returned.
        byte[] apdu = new byte[5];
        apdu[0] = CLA;
        apdu[1] = OBJECT_OPERATION;
        apdu[2] = P1_FormatToken;
        apdu[3] = 0x00;
        apdu[4] = 0x00;
        capdu=new CommandAPDU(apdu);
        respApdu=ch.transmit(capdu);
        return new ResponceCard(respApdu.getSW());
    }
}
