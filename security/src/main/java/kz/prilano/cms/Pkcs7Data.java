/*
 * Parses a CMS/PKCS#7 signed message and checks its signatures against the signed content. Each
 * constructor gathers the encoded message and, where given, the content (bytes, a string, a file
 * read up front, or a file streamed later), then calls init, which parses the message and keeps
 * the first signer. verify recomputes the content digest, checks each signer's signature with the
 * provider's Signature, and compares the digest with the signed message-digest attribute through
 * verifyHashes, which also tries reversed and re-encoded forms. retrieveData and the extraction
 * constructor take the content out of the message itself.
 */
package kz.prilano.cms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import kz.prilano.asn1.ASN1InputStream;
import kz.prilano.asn1.ASN1OctetString;
import kz.prilano.asn1.BERConstructedOctetString;
import kz.prilano.asn1.BERSequence;
import kz.prilano.asn1.BERTaggedObject;
import kz.prilano.asn1.DERBitString;
import kz.prilano.asn1.DEREncodable;
import kz.prilano.asn1.DEREnumerated;
import kz.prilano.asn1.DERGeneralizedTime;
import kz.prilano.asn1.DERInteger;
import kz.prilano.asn1.DERObject;
import kz.prilano.asn1.DERObjectIdentifier;
import kz.prilano.asn1.DEROctetString;
import kz.prilano.asn1.DERPrintableString;
import kz.prilano.asn1.DERSequence;
import kz.prilano.asn1.DERSet;
import kz.prilano.asn1.DERTaggedObject;
import kz.prilano.asn1.DERTags;
import kz.prilano.asn1.cms.Attribute;
import kz.prilano.asn1.cms.AttributeTable;
import kz.prilano.asn1.cryptopro.CryptoProObjectIdentifiers;
import kz.prilano.asn1.nist.NISTObjectIdentifiers;
import kz.prilano.asn1.pkcs.PKCSObjectIdentifiers;
import kz.prilano.core.UtilCM;
import kz.prilano.core.utils.EndiannessUtils;
import kz.prilano.crypto.RuntimeCryptoException;
import kz.prilano.crypto.digests.GammaGost3411Digest;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.util.Arrays;

/** Данные полученного PKCS7 и проверка PKCS7 */
public class Pkcs7Data {

    /** Массив байтов подписанных данных */
    private byte[] pkcs7 = null;

    /** Массив байтов данных, полученных от пользователя, или данных, извлеченных
     само из подписи */
    private byte[] text = null;

    /** Файл с подписанными данными */
    private File file = null;

    /**
     * Chunk size for streaming a content file into the digest: a 100000-byte file is read as
     * 32768, 32768, 32768 and 1696 bytes.
     */
    private final int DEFAULT_BUF_SIZE = 32768;

    /**
     * First signer found by init; every single-signer getter below reads from it.
     */
    private SignerInformation info = null;
    /**
     * Parsed message, set once in init and shared by init, the getters, retrieveData and verify.
     */
    private CMSSignedData signedData = null;

    /**
     * Set only by the constructor without content, so that init takes the content out of the
     * message.
     */
    private boolean isExtractContent = false;

    /**
     * Used only by verifyHashes to detect and swap UTF-16 byte order.
     */
    private EndiannessUtils endiannessUtils = new EndiannessUtils(); 
    
    /**
     * Content given as raw bytes; parsing happens at once, so a malformed message throws
     * RuntimeException here.
     */
    public Pkcs7Data(byte[] pkcs7, byte[] text) {
        this.pkcs7 = pkcs7;
        this.text = text;

        init();
    }
    
    /**
     * The string is turned into bytes with the platform default charset, so the digest depends on
     * that charset.
     */
    public Pkcs7Data(byte[] pkcs7, String textString) {
        this.pkcs7 = pkcs7;
        this.text = textString.getBytes();
        
        init();
    }
    
    /**
     * Detached content is not supplied; init copies the content embedded in the message into text
     * when there is any.
     */
    public Pkcs7Data(byte[] pkcs7) {
        this.pkcs7 = pkcs7;
        this.isExtractContent = true;
        
        init();
    }
    
    /**
     * Reads the whole message file with a single read sized by available(); open or read errors
     * are rethrown as RuntimeException.
     */
    public Pkcs7Data(String fileName, byte[] text) {        
        this.text = text;
        
        FileInputStream inputStream = null;
        
        try {
            inputStream = new FileInputStream(fileName);            
            int size = inputStream.available();
            pkcs7 = new byte[size];
            inputStream.read(pkcs7, 0, size);    
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }  
        
        init();
    }
    
    /**
     * Same as the byte-array variant except the content string is encoded with the platform
     * default charset.
     */
    public Pkcs7Data(String fileName, String textString) {
        this.text = textString.getBytes();
        
        FileInputStream inputStream = null;
        
        try {
            inputStream = new FileInputStream(fileName);            
            int size = inputStream.available();
            pkcs7 = new byte[size];
            inputStream.read(pkcs7, 0, size);    
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }  
        
        init();
    }
    
    /**
     * Loads both the content file and the message file; errors reading the content file are only
     * printed, while errors on the message file are rethrown.
     */
    public Pkcs7Data(String fileName, File textFileName) {
        
        FileInputStream textStream = null;
        
        try {
            textStream = new FileInputStream(textFileName);            
            int size = textStream.available();
            text = new byte[size];            
            textStream.read(text, 0, size);   
            
            // отбрасываем UTF-16LE BOM
            if (size >= 2 && text[0] == (byte)0xff && text[1] == (byte)0xfe) {
                // Drops the two-byte UTF-16LE byte-order mark, so a 10-byte file starting FF FE
                // leaves 8 bytes to hash.
                text = UtilCM.copyByte(text, 2, size - 2);
            } 
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (textStream != null) {
                try {
                    textStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }  
        
        FileInputStream inputStream = null;
        
        try {
            inputStream = new FileInputStream(fileName);            
            int size = inputStream.available();
            pkcs7 = new byte[size];
            inputStream.read(pkcs7, 0, size);    
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }  
        
        init();
    }
    
    /**
     * Keeps the content as a file that verify streams through the digest instead of loading it;
     * the file takes precedence over text there.
     */
    public Pkcs7Data(byte[] pkcs7, File file) {
        this.pkcs7 = pkcs7;
        this.file = file;
        
        init();      
    }
    
    /**
     * Must run after pkcs7 (and text or file) are set, since it parses the message and, in
     * extraction mode, overwrites text.
     */
    @SuppressWarnings("unchecked")
    private void init() {
        try {
            // A parse failure surfaces as CMSException and is rethrown below as RuntimeException.
            signedData = new CMSSignedData(pkcs7);                       
            SignerInformationStore signers = signedData.getSignerInfos();
            Collection sinfo = signers.getSigners();
            Iterator signerIterator = sinfo.iterator();

            // Only the first signer is kept; with no signers info stays null and the getters that
            // use it fail.
            if (signerIterator.hasNext()) {
                info = (SignerInformation) signerIterator.next();                
            }

            // The content object is cast to byte[], so extraction relies on the parsed content
            // being held as a byte array.
            if (isExtractContent) {
                if (signedData.getSignedContent() != null) {
                    text = (byte[])signedData.getSignedContent().getContent();
                }
            }            
        } catch (CMSException e) {
            throw new RuntimeException(e);
        }        
    }

    /**
     * This and the next three getters describe the first signer only.
     */
    public byte[] getSignedAttributesInBytes() throws IOException {
        return info.getEncodedSignedAttributes();
    }
    
    public AttributeTable getSignedAttributes() {
        return info.getSignedAttributes();
    }
    
    public byte[] getSignature() {
        return info.getSignature();
    }
    
    public String getEncryptionAlgOID() {
        return info.getEncryptionAlgOID();
    }
    
    /**
     * Returns null, after printing the stack trace, if the store cannot be built.
     */
    public CertStore getCertStore() {
        CertStore crt = null;
        
        try {
            crt = signedData.getCertificatesAndCRLs("Collection", GammaTechProvider.PROVIDER_NAME);
        } catch (Exception e) {
            e.printStackTrace();  
        } 

        return crt;
    }    
    
    /**
     * Returns the DER encoding of the first value of the signed attribute with the given OID.
     */
    @SuppressWarnings("unchecked")
    public byte[] getAttributeByOid(String oid) throws IOException {
        AttributeTable attributes = getSignedAttributes();                
        Attribute at = attributes.get(new DERObjectIdentifier(oid));                
        DEREncodable obj = at.getAttrValues().getObjectAt(0);
        return obj.getDERObject().getEncoded();            
    }    
    
    /**
     * Looks only at the first signer and returns the first certificate in the message matching its
     * signer identifier.
     */
    @SuppressWarnings("unchecked")
    public X509Certificate getCertificateOfSigner() 
        throws CMSException, NoSuchProviderException, NoSuchAlgorithmException, CertStoreException {
        CertStore store = signedData.getCertificatesAndCRLs("Collection", GammaTechProvider.PROVIDER_NAME);
        SignerInformationStore  sis = signedData.getSignerInfos();
        Collection<SignerInformation> signers = sis.getSigners();
        Iterator<SignerInformation> signerIterator = signers.iterator();
        if (signerIterator.hasNext()) {
            SignerInformation    signer = signerIterator.next();
            Collection<X509Certificate> certificates = (Collection<X509Certificate>) store.getCertificates(signer.getSID());
            
            Iterator<X509Certificate> certIterator = certificates.iterator();
            if (certIterator.hasNext()) {
                return certIterator.next();
            }             
        }
        // Reached both when the message has no signers and when no certificate matches the first
        // one.
        throw new CertStoreException("PKCS#7 not have certificate of signer");
    }
    
    @Deprecated
    public boolean verifyOther() {
        throw new RuntimeException("Not implemented");
    }
    
    //для capicom - выборку сертификата из Pkcs
    @Deprecated
    public boolean verifyCapicom() {
        // Equivalent to verify(): each signer's certificate is taken from the message.
        return verify(null);
    }
    
    /**
     * Maps the ASN.1 class of obj to a small code used by retrieveData: 1 DER sequence, 3 DER
     * octet string, 11 BER sequence; other classes get other codes, and 0 means unrecognised.
     */
    private int getType(Object obj) {     
        int type = 0;
        
        try {
            if (obj instanceof DERSequence) {
                type = 1;                    
            } else if (obj instanceof DERObjectIdentifier) {
                type = 2;
            } else if (obj instanceof DEROctetString) {
                type = 3;
            } else if (obj instanceof DERGeneralizedTime) {
                type = 4;
            } else if (obj instanceof DERPrintableString) {
                type = 5;
            } else if (obj instanceof DEREnumerated) {
                type = 6;
            } else if (obj instanceof DERBitString) {
                type = 7;
            } else if (obj instanceof DERTaggedObject) {
                type = 8;
            } else if (obj instanceof DERInteger) {
                type = 9;
            } else if (obj instanceof DERSet) {
                type = 10;
            } else if (obj instanceof BERSequence) {
                type = 11;
            }                
        } catch (Exception e) {
            e.printStackTrace();
        }         
        
        return type;
    }
    
    /**
     * Rebuilds text from the raw content of the ContentInfo, replacing any text given to a
     * constructor; unsupported shapes throw.
     */
    public void retrieveData() throws Exception {        
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                
        // Accesses contentInfo directly rather than through getSignedContent, so definite (DER)
        // and indefinite (BER) encodings can be walked by hand.
        Object obj = signedData.contentInfo.getContent();             
        int type = getType(obj);
        if (type == 1) {                                           
            DERSequence signedDataSequence = (DERSequence) obj;            
            // Position 2 of the SignedData sequence is the encapsulated content info, whose
            // position 1 is the explicitly tagged content.
            DERSequence contentInfoSequence = (DERSequence) signedDataSequence.getObjectAt(2);          
            DERTaggedObject taggedContent = (DERTaggedObject) contentInfoSequence.getObjectAt(1);                   
            DEROctetString octetString = (DEROctetString) taggedContent.getObjectParser(DERTags.OCTET_STRING, false);                   
                        
            byteArrayOutputStream.write(octetString.getOctets());
        } else if (type == 3) {
            byteArrayOutputStream.write(((DEROctetString) obj).getOctets());
        } else if (type == 11) {                                     
            BERSequence signedDataSequence = (BERSequence) obj;            
            BERSequence contentInfoSequence = (BERSequence) signedDataSequence.getObjectAt(2);          
            BERTaggedObject taggedContent = (BERTaggedObject) contentInfoSequence.getObjectAt(1);                 
            // A BER content is a constructed octet string made of chunks, which the loop below
            // concatenates in order.
            BERConstructedOctetString constructedOctetString = (BERConstructedOctetString) taggedContent.getObjectParser(DERTags.OCTET_STRING, false);                 
            
            @SuppressWarnings("unchecked")
            Enumeration<Object> objects = constructedOctetString.getObjects();
            
            // Only DER octet string chunks are appended; any other element is skipped.
            while (objects.hasMoreElements()) {
                Object element = objects.nextElement();
                
                if (element instanceof DEROctetString) {
                    DEROctetString octetString = (DEROctetString) element;
                    byteArrayOutputStream.write(octetString.getOctets());
                }
            }                     
        } else {
            throw new Exception("Not supported format for the signed message");
        }
        
        // An empty content gives a zero-length array, not null.
        text = byteArrayOutputStream.toByteArray();
    }
    
    /**
     * Returns the content held by this object: given by a constructor, extracted by init, or
     * rebuilt by retrieveData; null if none was available.
     */
    public byte[] getData() throws Exception {                 
        return text;
    } 
    
    public boolean verify() {
        return verify(null);
    }
    
    /**
     * Verifies every signer; with a non-null certificate that same key is used for all signers,
     * otherwise each signer's certificate is looked up in the message. Returns false on the first
     * failed signer, true only if all pass and at least one exists; any exception, including a
     * missing certificate, is wrapped in RuntimeException.
     */
    @SuppressWarnings("unchecked")
    public boolean verify(X509Certificate x509Certificate) {
        try {                      
            CertStore store = signedData.getCertificatesAndCRLs("Collection", GammaTechProvider.PROVIDER_NAME);
            SignerInformationStore  sis = signedData.getSignerInfos();
            Collection<SignerInformation> signers = sis.getSigners();          
                        
            X509Certificate certificate = null;
            Iterator<SignerInformation> signerIterator = signers.iterator();
            while (signerIterator.hasNext()) {
                SignerInformation    signer = signerIterator.next();
                
                // Takes the first certificate whose issuer and serial or key identifier match the
                // signer.
                if (x509Certificate == null) {
                    Collection certificates = store.getCertificates(signer.getSID());                
                
                    Iterator itr = certificates.iterator();
                    if (itr.hasNext()) {                    
                        certificate = (X509Certificate)itr.next();                                                
                    } 
                } else {
                    certificate = x509Certificate;
                }
                                    
                // certificate keeps its value from the previous signer, so this only fires when no
                // certificate was found for the first signer.
                if (certificate == null) {
                    throw new RuntimeCryptoException("Cannot verify signature without certificate");
                } 
                
                AttributeTable attributeTable = signer.getSignedAttributes();

                byte[] hashFromPkcs = null;

                // Reads the PKCS#9 message-digest attribute; if it has several values, the last
                // one wins.
                if (attributeTable != null) {
                    Attribute attribute = attributeTable.get(new DERObjectIdentifier("1.2.840.113549.1.9.4"));
                    if (attribute != null) {
                        Enumeration e = attribute.getAttrValues().getObjects();

                        while (e.hasMoreElements()) {
                            DERObject o = (DERObject) e.nextElement();
                            ASN1InputStream aIn = new ASN1InputStream(o.getEncoded());
                            ASN1OctetString digestOctets = (ASN1OctetString)aIn.readObject();
                            hashFromPkcs = digestOctets.getOctets();
                        }
                    }
                }
                
                String signatureAlg = null;
                GammaGost3411Digest messageDigest = null;
                int hashAlgId;
                byte[] hashToData = null;

                // Picks the signature algorithm from the signer's encryption OID: RSA uses SHA-256
                // only when the digest OID says so and SHA-1 otherwise; GOST R 34.10-2001 has its
                // own name; any other OID falls back to ECGOST34310. The output buffer is 20 bytes
                // for SHA-1 and 32 for the rest.
                if (signer.getEncryptionAlgOID().equals(PKCSObjectIdentifiers.rsaEncryption.getId())) {
                    if (signer.getDigestAlgOID().equals(NISTObjectIdentifiers.id_sha256.getId())) {
                        signatureAlg = "SHA256withRSA";
                        hashAlgId = 0x800C;
                        hashToData = new byte[32];
                    } else {     
                        signatureAlg = "SHA1withRSA";
                        hashAlgId = 0x8004;
                        hashToData = new byte[20];
                    }
                } else if (signer.getEncryptionAlgOID().equals(CryptoProObjectIdentifiers.gostR3410_2001.getId())) {
                    signatureAlg = "GOST3411WITHGOST3410-2001";
                    hashAlgId = 0x8015;
                    hashToData = new byte[32];
                } else {
                    signatureAlg = "ECGOST34310";
                    hashAlgId = 0x801D;
                    hashToData = new byte[32];
                }
                // One digest class serves every case, selected by the numeric algorithm id chosen
                // above.
                messageDigest = new GammaGost3411Digest(hashAlgId);
                messageDigest.reset();

                if (file != null) {
                    FileInputStream fileInputStream = null;
                    try {                    
                        byte[] buf = new byte[DEFAULT_BUF_SIZE];                    
                        fileInputStream = new FileInputStream(file);
                        int len = 0;     
                        // The loop stops on a read of zero or end of stream (-1).
                        while((len = fileInputStream.read(buf, 0, buf.length)) > 0) {
                            messageDigest.update(buf, 0, len);
                        }                                       
                    } finally {
                        if (fileInputStream != null) {
                            try {
                                fileInputStream.close();
                            } catch (IOException e) {                    
                                e.printStackTrace();
                            }
                        }
                    }
                } else if (text != null) {
                    // Used when no content file was given; either source must exist or
                    // verification stops with an exception.
                    messageDigest.update(text, 0, text.length); 
                } else {
                    throw new RuntimeCryptoException("Cannot find file or text");
                }

                // hashToData now holds the digest of the content, compared later with the signed
                // attribute.
                messageDigest.doFinal(hashToData, 0); 

                Signature signature = Signature.getInstance(signatureAlg, GammaTechProvider.PROVIDER_NAME);
                signature.initVerify(certificate.getPublicKey());
                
                // With signed attributes the signature covers their encoding, and the content is
                // tied in only through the message-digest check below.
                byte[] sigAttr = signer.getEncodedSignedAttributes();
                    if (sigAttr != null) {
                        signature.update(sigAttr);
                    } else {
                        // Without signed attributes the signature covers the content itself, so
                        // the whole file is read into memory here.
                        signature.update(file != null ? Files.readAllBytes(file.toPath()) : text);
                    }

                // A signature failure decides the result before any digest comparison.
                if (!signature.verify(signer.getSignature())) {
                    return false;
                }
                
                // Signed attributes without a message-digest value make the signer fail, while a
                // message without signed attributes relies on the signature alone.
                if (hashFromPkcs != null) {
                    if (!verifyHashes(hashAlgId, hashToData, hashFromPkcs)) {
                        return false;
                    }
                } else if (sigAttr != null) {
                    return false;
                }
            }
            
            // An empty signer list gives false, because the loop body never ran.
            return !signers.isEmpty();            
        } catch (Exception e) {
            // Checked exceptions and the RuntimeCryptoException cases above all leave as
            // RuntimeException.
            throw new RuntimeException(e);
        } 
    }

    /**
     * Accepts the digest if it matches the signed value directly, byte-reversed, or, when text is
     * set, after re-encoding text as described below.
     */
    private boolean verifyHashes(int hashAlgId, byte[] hash, byte[] hashFromPkcs)
        throws UnsupportedEncodingException, NoSuchAlgorithmException {
        boolean result = Arrays.areEqual(hash, hashFromPkcs);

        if (!result) {
            // Second attempt with the computed digest in reverse byte order.
            hash = UtilCM.inverseCopyByte(hash, 0, hash.length);

            result = Arrays.areEqual(hash, hashFromPkcs);

            // Last attempt, only possible with in-memory text: hashes the text re-encoded as
            // UTF-16 with its byte order swapped, using the same algorithm id.
            if (!result && text != null) {
                // Treats the content as Cp1251 and re-encodes it with Java's "Unicode" charset,
                // which writes a byte-order mark first: "AB" becomes FE FF 00 41 00 42.
                String stringCp1251 = new String(text, "Cp1251");
                byte[] unicode = stringCp1251.getBytes("Unicode");

                byte[] unicodeWithoutBOM = null;
                try {
                    // When the mark is recognised as big- or little-endian it is dropped, so the 6
                    // bytes above become 00 41 00 42.
                    ByteOrder byteOrder = endiannessUtils.getEndianness(unicode);

                    if (byteOrder.equals(ByteOrder.BIG_ENDIAN) || byteOrder.equals(ByteOrder.LITTLE_ENDIAN)) {
                        unicodeWithoutBOM = new byte[unicode.length - 2];
                        System.arraycopy(unicode, 2, unicodeWithoutBOM, 0, unicodeWithoutBOM.length);
                    }
                } catch (RuntimeException re) {
                    // If detection throws, the encoded bytes are used with the mark still in
                    // place.
                    unicodeWithoutBOM = unicode;
                }

                // The byte order of the mark-free text is then passed through changeEndianness
                // before hashing.
                byte[] resultBytes = endiannessUtils.changeEndianness(unicodeWithoutBOM);

                GammaGost3411Digest digest = new GammaGost3411Digest(hashAlgId);

                // Sized from the signed digest so the comparison is length for length.
                byte[] hashToData = new byte[hashFromPkcs.length];

                digest.reset();
                digest.update(resultBytes, 0, resultBytes.length); 

                digest.doFinal(hashToData, 0);

                // Only this comparison decides the result of the re-encoding attempt.
                result = Arrays.areEqual(hashToData, hashFromPkcs);
            }

        }

        return result;
    }

    /**
     * The first signer as kept by init, or null if the message had none.
     */
    public SignerInformation getSignerInformation() {
        return info;
    }
}
