/*
 * Holds one GOST R 34.10 public key in a blob form with a 16-byte header, and converts it to and
 * from ASN.1 structures. Each setter fills keyBlob and bitlen, and usually algID, then calls
 * updateDependencies to refresh the cached BigInteger and hex string, plus the X and Y coordinates
 * when algID is 0xaa3a. The getters return those cached values. getKey rebuilds the
 * header-prefixed blob from the fields, while getKeySubject and getKeyASN wrap the raw key or that
 * blob with an algorithm identifier chosen from algID. State is mutable and per instance, and
 * getInstance hands out one shared instance, so its setters affect every caller holding it.
 */
package kz.prilano.core;

import java.io.IOException;
import java.math.BigInteger;

import kz.prilano.asn1.ASN1Encodable;
import kz.prilano.asn1.ASN1EncodableVector;
import kz.prilano.asn1.ASN1InputStream;
import kz.prilano.asn1.ASN1Object;
import kz.prilano.asn1.ASN1OctetString;
import kz.prilano.asn1.DERBitString;
import kz.prilano.asn1.DERNull;
import kz.prilano.asn1.DERObjectIdentifier;
import kz.prilano.asn1.DEROctetString;
import kz.prilano.asn1.cryptopro.GOST3410PublicKeyAlgParameters;
import kz.prilano.asn1.cryptopro.GammaObjectIndentifiers;
import kz.prilano.asn1.x509.AlgorithmIdentifier;
import kz.prilano.asn1.x509.SubjectPublicKeyInfo;

public class GammaGOST3410PublicKey {

    /**
     * Algorithm OIDs written into outgoing ASN.1 structures: algID 0xaa3a selects the first, and
     * every other algID selects the second.
     */
    static final DERObjectIdentifier gostR3410_2001_GammaTech_A = new DERObjectIdentifier(
            GammaObjectIndentifiers.GOST_id + ".1.5.8");
    static final DERObjectIdentifier gostR3410_94   = new DERObjectIdentifier(
            GammaObjectIndentifiers.GOST_id + ".1.2.2");
    /**
     * Header fields are emitted by getKey in declaration order; these defaults apply until a
     * header blob is parsed.
     */
    private double bType		= 6;		// public key
    private double bVersion		= 2;		// public key
    private byte [] reserved  	= {0x00, 0x00};
    private int algID			= 0x8023;
    private int magic           = 0x31434500;
    private int magicDH         = 0x31484400;
    /**
     * Key length in bits. Every setter except the header parse sets it to keyBlob.length*8, for
     * example 512 for a 64-byte key. The header parse keeps the header's own value.
     */
    private int bitlen;
    private byte [] keyBlob;

    /* GostR3410 format blob*/
    private java.math.BigInteger keyX		= null;
    private java.math.BigInteger keyY		= null;
    private java.math.BigInteger keyBlobBigInt	= null;
    private String keyString				= null;
    private  static GammaGOST3410PublicKey gammaGOST3410PublicKeyinstance;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static GammaGOST3410PublicKey getInstance(){
        if(gammaGOST3410PublicKeyinstance == null){
            gammaGOST3410PublicKeyinstance = new GammaGOST3410PublicKey();
        }
        return gammaGOST3410PublicKeyinstance;
    }

    public void setKeyBlob(byte []blob) {
        bType 		= blob[0];
        bVersion 	= blob[1];
        // Only a blob starting 06 02 is parsed. Any other leading pair just writes 06 02 back into
        // bType and bVersion and leaves algID, bitlen and keyBlob as they were. The blob needs at
        // least two bytes before this test.
        if (bType != 0x06 || bVersion != 0x02){
            bType    = 0x06;
            bVersion = 0x02;
        }else {
            if (blob.length < 16)
                throw new IllegalArgumentException("error recovering public key");
            int blobBitlen = UtilCM.byteToInt(blob, 12);
            // bitlen comes from offset 12 and must fit in the bytes after the header. For example,
            // an 80-byte blob allows up to 512 bits, since 512/8 = 64 = 80 - 16.
            if (blobBitlen < 0 || blobBitlen/8 > blob.length - 16)
                throw new IllegalArgumentException("error recovering public key");
            reserved	= UtilCM.copyByte(blob, 2, 2);
            algID 		= UtilCM.byteToInt(blob, 4);
            magic 		= UtilCM.byteToInt(blob, 8);
            bitlen		= blobBitlen;
            // Copies bitlen/8 bytes starting at offset 16; any bytes past that are ignored.
            keyBlob		= UtilCM.copyByte(blob, 16, bitlen/8);
            updateDependencies();
        }
    }

    public void setKeyBlob(SubjectPublicKeyInfo pInfo) {
        DERBitString   bits = pInfo.getPublicKeyData();
        byte[] tmp 			= bits.getBytes();

        bType 		= tmp[0];
        bVersion 	= tmp[1];
        // A bit string that already holds a 06 02 header is parsed as a blob. Otherwise its
        // contents must be a DER OCTET STRING holding the raw key.
        if (bType == 0x06 && bVersion == 0x02)
            setKeyBlob(tmp);
        else{
            bType    = 0x06;
            bVersion = 0x02;
            ASN1InputStream aIn 	= new ASN1InputStream(bits.getBytes());
            ASN1OctetString key;
            try {
                // A read error becomes IllegalArgumentException, while an object of another type
                // makes the cast throw ClassCastException.
                key = (ASN1OctetString)aIn.readObject();
            } catch (IOException ex) {
                throw new IllegalArgumentException("error recovering public key");
            }
            // The algorithm is chosen only by OID: gostR3410_94 gives the DH identifier, and any
            // other OID is treated as GR3410-2001.
            if (pInfo.getAlgorithmId().getObjectId().equals(gostR3410_94))
                algID	= 0xAA33; // GR3410-2001-DH
            else
                algID	= 0xaa3a; // GR3410-2001
            byte [] keyEnc		= key.getOctets();
            bitlen		= keyEnc.length*8;
            keyBlob		= UtilCM.copyByte(keyEnc, 0, bitlen/8);
            updateDependencies();
        }
    }

    public SubjectPublicKeyInfo getKeySubject()
    {
        SubjectPublicKeyInfo keyInfo;

        // Branches only on algID. 0xaa3a gets the GammaTech_A OID; everything else, including
        // 0xaa33 and the default 0x8023, gets gostR3410_94. Both branches carry gostR3411 as a
        // parameter and put the raw keyBlob, without header, into an octet string.
        if(algID == 0xaa3a){
            ASN1Encodable params = new GOST3410PublicKeyAlgParameters(gostR3410_2001_GammaTech_A,
                    GammaObjectIndentifiers.gostR3411);
            keyInfo = new SubjectPublicKeyInfo(
                    new AlgorithmIdentifier(gostR3410_2001_GammaTech_A, params.getDERObject()),
                    new DEROctetString(keyBlob));
        }else{
            ASN1Encodable params = new GOST3410PublicKeyAlgParameters(gostR3410_94,
                    GammaObjectIndentifiers.gostR3411);
            keyInfo = new SubjectPublicKeyInfo(
                    new AlgorithmIdentifier(gostR3410_94, params.getDERObject()),
                    new DEROctetString(keyBlob));
        }
        return keyInfo;
    }


    /**
     * Unlike getKeySubject, the parameters are DERNull and the key part is the full
     * header-prefixed blob from getKey inside a bit string. The result is a bare vector that the
     * caller must wrap.
     */
    public ASN1EncodableVector getKeyASN() {
        ASN1EncodableVector s = new ASN1EncodableVector();
        AlgorithmIdentifier algOID;
        if(algID == 0xaa3a)
            algOID = new AlgorithmIdentifier(gostR3410_2001_GammaTech_A,
                    new DERNull());
        else
            algOID = new AlgorithmIdentifier(gostR3410_94,
                    new DERNull());
        DERBitString bitstr	= new DERBitString(getKey());
        s.add(algOID);
        s.add(bitstr);
        return  s;
    }

    /**
     * Takes the whole array as the key without checking its length. algID decides whether
     * updateDependencies splits the key into X and Y.
     */
    public void setKey(byte [] blob, int algID) {
        this.algID = algID;
        bitlen	= blob.length * 8;
        keyBlob	= UtilCM.copyByte(blob, 0, bitlen/8);
        updateDependencies();
    }

    /**
     * Same as setKey with algID fixed to 0xaa33, so keyX and keyY are not recomputed and keep any
     * earlier values.
     */
    public void setKeyDH(byte [] blob) {
        algID = 0xaa33;
        bitlen	= blob.length * 8;
        keyBlob	= UtilCM.copyByte(blob, 0, bitlen/8);
        updateDependencies();
    }

    public byte [] getKey()
    {
        // The 16 extra bytes hold the header that setKeyBlob(byte[]) reads back: type, version,
        // two reserved bytes, then algID at 4, magic at 8, bitlen at 12, and the key from 16. A
        // 64-byte key gives 80 bytes.
        int lenBlob = keyBlob.length + 16;
        byte [] out = new byte[lenBlob];
        int indx = 0;
        int i;

        out[indx] = (byte) bType;			indx += 1;
        out[indx] = (byte) bVersion;		indx += 1;
        for(i=0; i<reserved.length; i++)	out[i+indx] = reserved[i];
        indx += reserved.length;
        // Each int is written as UtilCM.intToByte output passed through inverseCopyByte, the
        // counterpart of the UtilCM.byteToInt reads in setKeyBlob(byte[]).
        byte [] bAlgId = UtilCM.inverseCopyByte(UtilCM.intToByte(algID),0,UtilCM.intToByte(algID).length);
        for(i=0; i<bAlgId.length; i++)	out[i+indx] = bAlgId[i];
        indx += bAlgId.length;
        byte [] bmagic = UtilCM.inverseCopyByte(UtilCM.intToByte(magic),0,UtilCM.intToByte(magic).length);
        for(i=0; i<bmagic.length; i++)	out[i+indx] = bmagic[i];
        indx += bmagic.length;
        byte [] bbitlen = UtilCM.inverseCopyByte(UtilCM.intToByte(bitlen),0,UtilCM.intToByte(bitlen).length);
        for(i=0; i<bbitlen.length; i++)	out[i+indx] = bbitlen[i];
        indx += bbitlen.length;
        for(i=0; i<keyBlob.length; i++)	out[i+indx] = keyBlob[i];
        return out;
    }

    public int getAlgID() {	return algID; }

    /**
     * These values are cached by updateDependencies and stay null until a setter has run; keyX and
     * keyY stay null unless algID was 0xaa3a at that time.
     */
    public java.math.BigInteger getKeyBlob() {
        return keyBlobBigInt;
    }

    public byte[] getKeyBlobByte() {
        return keyBlob;
    }
    public java.math.BigInteger getKeyX() {
        return keyX;
    }

    public java.math.BigInteger getKeyY() {
        return keyY;
    }

    public String keyToStr() {
        return keyString;
    }

    /**
     * Joins X then Y into keyBlob; for example, two 32-byte coordinates give 64 bytes and bitlen
     * 512. algID is left unchanged, so it has to be 0xaa3a already for keyX and keyY to be
     * refreshed.
     */
    public void setKeyBlob(byte[] X, byte[] Y) {
        int len =  X.length + Y.length;
        bitlen = len*8;
        keyBlob = new byte[len];
        for(int i = 0; i<X.length;i++){
            keyBlob[i] = X[i];
        }
        for(int i = 0; i<Y.length;i++){
            keyBlob[i+X.length] =  Y[i];
        }
        updateDependencies();
    }


    /**
     * Drops the first byte of each array and joins the rest; for example, two 33-byte arrays yield
     * 64 bytes. A combined length under 2 makes the array size negative.
     */
    public byte[] getBlobByte (byte[] first, byte[] second) {
        int indx = 0;
        byte[] out = new byte[first.length+second.length-2];
        for (int i = 1; i < first.length; i++) {
            out[indx] = first[i];
            indx++;
        }
        for (int i = 1; i < second.length;i++) {
            out[indx] = second[i];
            indx++;
        }
        return out;
    }

    /**
     * Same 06 02 header test that setKeyBlob(byte[]) uses; the blob needs at least two bytes.
     */
    public boolean checkOpenKeyBlob (byte[] blob) {
        if (blob[0] == 6 && blob[1] == 2) return true;
        return false;
    }
    /**
     * Y comes from keyBlob offsets 32 to 63 and X from 0 to 31, both through
     * UtilCM.inverseCopyByte, so these methods expect a key of at least 64 bytes.
     */
    public byte[] getKeyYAsByteArray(){
        return UtilCM.inverseCopyByte(this.keyBlob, 32, 32);
    }

    public byte[] getKeyXAsByteArray(){
        return UtilCM.inverseCopyByte(this.keyBlob, 0, 32);
    }

    private void updateDependencies()
    {
        // Only GR3410-2001 keys are split into coordinates. BigInteger(1, ...) reads the bytes as
        // an unsigned big-endian magnitude, so a leading 0x80 byte still gives a positive value.
        if (algID == 0xaa3a)	// GR3410-2001
        {
            byte [] param   = getKeyXAsByteArray();
            keyX = new java.math.BigInteger(1, param);
            param   = getKeyYAsByteArray();
            keyY = new java.math.BigInteger(1, param);
            keyBlobBigInt	= new java.math.BigInteger(1, keyBlob);
            keyString		= UtilCM.array2hex(keyBlob);
        }
        else
        {
            keyBlobBigInt	= new java.math.BigInteger(1, keyBlob);
            keyString		= UtilCM.array2hex(keyBlob);
        }
    }

    /**
     * The input must be a DER OCTET STRING; the result is the header-prefixed blob from getKey,
     * built in an instance of its own.
     */
    public static byte[] convertToGammaPublicKey(byte[] publicKey, int algID) throws Exception {
        // A parse failure surfaces through the declared Exception, and a non-DEROctetString object
        // surfaces as ClassCastException; the shared singleton keeps its state.
        ASN1Object asn1OctetString = ASN1OctetString.fromByteArray(publicKey);
        byte[] pubKey = ((DEROctetString)asn1OctetString).getOctets();
        GammaGOST3410PublicKey gammaGOST3410PublicKey = new GammaGOST3410PublicKey();
        gammaGOST3410PublicKey.setKey(pubKey,algID);
        return gammaGOST3410PublicKey.getKey();
    }
}
