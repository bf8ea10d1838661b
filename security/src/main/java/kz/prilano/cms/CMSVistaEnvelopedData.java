/*
 * Builds and parses a CMS EnvelopedData structure that holds a single RecipientInfo, and keeps
 * sender name, recipient names and creation time as unprotected attributes. That RecipientInfo
 * carries the sender's issuer and serial, a key-agreement algorithm identifier and one wrapped
 * session key per recipient. To send, call genSessionKey with the sender's key, then
 * addKeyRecipient for each recipient certificate, then cryptText and generateEnvelopedData. All of
 * these share the GammaGOST28147 instance in enc, so the session key must exist before recipients
 * are added. To receive, the byte-array constructor fills recipientInfos, the sender fields and
 * recipientsNames, and decryptText then finds a matching private key in a KeyStore to unwrap the
 * session key and decrypt.
 */
package kz.prilano.cms;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import kz.prilano.asn1.ASN1Encodable;
import kz.prilano.asn1.ASN1EncodableVector;
import kz.prilano.asn1.ASN1InputStream;
import kz.prilano.asn1.ASN1OctetStringParser;
import kz.prilano.asn1.ASN1Sequence;
import kz.prilano.asn1.ASN1SequenceParser;
import kz.prilano.asn1.ASN1Set;
import kz.prilano.asn1.ASN1SetParser;
import kz.prilano.asn1.ASN1StreamParser;
import kz.prilano.asn1.BERConstructedOctetString;
import kz.prilano.asn1.DEREncodable;
import kz.prilano.asn1.DEREncodableVector;
import kz.prilano.asn1.DERGeneralizedTime;
import kz.prilano.asn1.DERInteger;
import kz.prilano.asn1.DERNull;
import kz.prilano.asn1.DERObject;
import kz.prilano.asn1.DERObjectIdentifier;
import kz.prilano.asn1.DEROctetString;
import kz.prilano.asn1.DERSequence;
import kz.prilano.asn1.DERSet;
import kz.prilano.asn1.DERTaggedObject;
import kz.prilano.asn1.DERTags;
import kz.prilano.asn1.cms.Attribute;
import kz.prilano.asn1.cms.AttributeTable;
import kz.prilano.asn1.cms.ContentInfoParser;
import kz.prilano.asn1.cms.EncryptedContentInfo;
import kz.prilano.asn1.cms.EncryptedContentInfoParser;
import kz.prilano.asn1.cms.EnvelopedData;
import kz.prilano.asn1.cms.EnvelopedDataParser;
import kz.prilano.asn1.cms.OriginatorInfo;
import kz.prilano.asn1.cryptopro.GammaObjectIndentifiers;
import kz.prilano.asn1.x509.AlgorithmIdentifier;
import kz.prilano.asn1.x509.X509Name;
import kz.prilano.core.UtilCM;
import kz.prilano.crypto.chiper.GammaGOST28147;
import kz.prilano.crypto.params.KeyParameter;
import kz.prilano.jce.provider.JCEECPrivateKey;
import kz.prilano.x509.X509InstanceGetter;

public class CMSVistaEnvelopedData {

    /**
     * RecipientInfoGamma entries in insertion or parse order; generateEnvelopedData encodes them
     * in this order, and decryptText tries them in this order.
     */
    private List recipientInfos = new LinkedList();
    /**
     * The unprotected attributes in encoding order. addKeyRecipient may replace this vector with a
     * new one, so a vector obtained earlier from getUnAttr can stop reflecting later changes.
     */
    private ASN1EncodableVector unAttr = new ASN1EncodableVector();

    //  UnprotectedAttributes
    private AttributeTable unAttrTable = null;
    /**
     * Read from the parsed EnvelopedData version field; set only by the parsing constructor.
     */
    private int version;
    private X509Name dnSenderIssuer;
    /**
     * Sender serial as BigInteger.toByteArray two's-complement bytes, taken from the senderInfo of
     * the first RecipientInfo.
     */
    private byte[] exchSenderSn;
    private X509Name exchSenderName;
    /**
     * Filled from the first originator certificate when parsing; decryptText overwrites it with
     * its own argument.
     */
    X509Certificate exchSenderCert;
    PrivateKey senderKey;

    /**
     * Stays null on instances made with the no-argument constructor; filled only when parsing.
     */
    private List<X509Name> recipientsNames;


    /**
     * Filled only by the parsing constructor; on a fresh instance it stays null, so
     * generateEnvelopedData then encodes no encrypted content.
     */
    private byte[] content = null;


    private static byte[] h1 = new byte[]{0x01, 0x02, 0x00, 0x00, 0x1F, 0x68, 0x04, 0x00,
            0x1F, 0x68, 0x00, 0x00};
    /**
     * Shared session-key state: genSessionKey creates the key here, addKeyRecipient wraps it for
     * each recipient, and cryptText encrypts with it.
     */
    GammaGOST28147 enc = new GammaGOST28147();


    /**
     * RecipientInfoGamma ::= SEQUENCE {
     *     SEQUENCE {
     *         issuerDN           X509Name,
     *         serialNumber       INTEGER
     *     },
     *     encryptedKey           OCTET STRING
     * }
     */

    protected class RecipientInfoGamma extends ASN1Encodable{

        /**
         * Identifies the recipient certificate by issuer and serial number, and keeps that
         * recipient's wrapped session key.
         */
        X509Name dnIssuerRecipient = null;
        DERInteger snRecipient = null;
        byte[] keySecret = null;


        /**
         * Reads the layout in the comment above: item 0 is the issuer/serial sequence and item 1
         * the wrapped key. Any other element types fail with ClassCastException.
         */
        public RecipientInfoGamma(DERSequence der) {
           this.dnIssuerRecipient = new X509Name((ASN1Sequence) ((DERSequence) der.getObjectAt(0)).getObjectAt(0));
           this.snRecipient = ((DERInteger) ((DERSequence) der.getObjectAt(0)).getObjectAt(1));
           this.keySecret = ((DEROctetString) der.getObjectAt(1)).getOctets();
        }

        /**
         * Wraps the session key currently held by enc for the recipient's public key, so
         * genSessionKey must run first.
         */
        public RecipientInfoGamma(X509Certificate certRecipient, GammaGOST28147 enc){
            this.keySecret = enc.getSessionKey(certRecipient.getPublicKey());
            // The issuer DN is rebuilt from its string form, so its encoding follows X509Name's
            // parsing of that string.
            this.dnIssuerRecipient = new X509Name(certRecipient.getIssuerDN().getName());
            this.snRecipient = new DERInteger(certRecipient.getSerialNumber());
        }

        public DERObject toASN1Object(){
            ASN1EncodableVector recInfo = new ASN1EncodableVector();

            ASN1EncodableVector infoKeyId = new ASN1EncodableVector();
            infoKeyId.add(dnIssuerRecipient);
            infoKeyId.add(snRecipient);
            recInfo.add(new DERSequence(infoKeyId));

            // Encodes the key through a BER constructed octet string, which is still a
            // DEROctetString, as the parsing constructor expects.
            DEROctetString oct = new BERConstructedOctetString(keySecret);
            recInfo.add(oct);

            return new DERSequence(recInfo);
        }
    }


    /**
     * EnvelopedData ::= SEQUENCE {
     *     version CMSVersion,
     *     originatorInfo [0] IMPLICIT OriginatorInfo OPTIONAL,
     *     recipientInfos RecipientInfos,
     *     encryptedContentInfo EncryptedContentInfo,
     *     unprotectedAttrs [1] IMPLICIT UnprotectedAttributes OPTIONAL }
     *
     * recipientInfos ::= SET OF SEQUENCE {
     *     version                   INTEGER (3),
     *     senderInfo                [0] SEQUENCE { issuerDN, serialNumber },
     *     keyEncryptionAlgorithm    AlgorithmIdentifier,
     *     encryptedKeys             SEQUENCE OF RecipientInfoGamma
     * }
     *
     * @param cert сертификат отправителя
     * @param isInclude включать ли сертификат отправителя в originatorInfo
     * @return EnvelopedData PKCS#7
     */
    public EnvelopedData generateEnvelopedData(X509Certificate cert, boolean isInclude) throws CertificateEncodingException, IOException
    {
        // vecRecipientInfos collects the four fields of the one RecipientInfo; vecRecipientKey
        // collects the per-recipient entries.
        ASN1EncodableVector vecRecipientInfos = new ASN1EncodableVector();
        ASN1EncodableVector vecRecipientKey = new ASN1EncodableVector();
        //version
        DERInteger version = new DERInteger(3);
        vecRecipientInfos.add(version);

        //recipeintInfo
        ASN1EncodableVector vecSendInfo = new ASN1EncodableVector();
        // The sender is identified by its certificate issuer and serial, which the parsing
        // constructor later reads back as dnSenderIssuer and exchSenderSn.
        vecSendInfo.add(new X509Name(cert.getIssuerDN().toString()));
        vecSendInfo.add(new DERInteger(cert.getSerialNumber()));
        // Tag 0 matches the getObjectParser(0, true) call used when parsing senderInfo.
        vecRecipientInfos.add(new DERTaggedObject(0, new DERSequence(vecSendInfo)));

        //keyEncryptionAlgorithm
        vecRecipientInfos.add(new AlgorithmIdentifier(GammaObjectIndentifiers.tumardh.getDERObjectIdentifier(), new DERNull()));

        //encryptedKey
        Iterator it = recipientInfos.iterator();
        while (it.hasNext()){
            RecipientInfoGamma recipient = (RecipientInfoGamma)it.next();
            vecRecipientKey.add(recipient.toASN1Object());
        }
        vecRecipientInfos.add(new DERSequence(vecRecipientKey));


        OriginatorInfo originatorInfo = null;
        // The sender certificate is decoded back into an ASN.1 object and placed alone in the
        // certificate set, with no CRLs. A failure on close is only printed.
        if (isInclude){
            ASN1InputStream inStr = null;
            try {
                inStr = new ASN1InputStream(cert.getEncoded()) ;
                originatorInfo = new OriginatorInfo(new DERSet(inStr.readObject()), null);

            }finally {
                try {
                    if (inStr != null)
                        inStr.close();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        // Content type 1.2.840.113549.1.7.3 (PKCS#7 envelopedData), with the GOST 28147 algorithm
        // and empty parameters.
        EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(
                new DERObjectIdentifier("1.2.840.113549.1.7.3"),
                new AlgorithmIdentifier(GammaObjectIndentifiers.gost28147.getDERObjectIdentifier(), new DERNull()),
                content==null?null:new BERConstructedOctetString(content)
                );

                // Sender subject name and current time are appended to the shared unAttr. Each
                // call therefore adds another pair after any attributes already there, including
                // the recipient-name attribute.
                unAttr.add(new Attribute(new DERObjectIdentifier("1.3.6.1.4.1.6801.2.8"), new DERSet(new X509Name(cert.getSubjectDN().getName()))));
                unAttr.add(new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.5"), new DERSet(new DERGeneralizedTime(new Date()))));


        // The recipientInfos SET always holds exactly one SEQUENCE, which is why the parsing
        // constructor reads only item 0.
        return new EnvelopedData(originatorInfo,
                new DERSet(new DERSequence(vecRecipientInfos)),
                encryptedContentInfo,
                new DERSet(unAttr));
    }

    /**
     * Wraps the session key for one more recipient and adds that recipient's subject name to the
     * 1.3.6.1.4.1.6801.2.9 attribute. Example: unAttr = [X, names{A}] gives i = 1, and after
     * rebuilding unAttr = [X, names{A, B}]. With no such attribute yet, a new one holding only B
     * is appended.
     */
    public void addKeyRecipient(X509Certificate recipientCert){
        boolean isAdd = false;

        RecipientInfoGamma recipient = new RecipientInfoGamma(recipientCert, enc);
        recipientInfos.add(recipient);
        for (int i=0; i<unAttr.size(); i++){
            Attribute existing = (Attribute) unAttr.get(i);
            if (existing.getAttrType().toString().equals("1.3.6.1.4.1.6801.2.9")){
                //Добавление
                ASN1Set asn1Set = existing.getAttrValues();
                // The vector is refilled rather than edited: others keeps the old entries, and the
                // loop below copies them back in the same order with only index i swapped.
                ASN1EncodableVector others = unAttr;
                unAttr = new ASN1EncodableVector();

                DEREncodableVector derEncodableVector = new DEREncodableVector();
                for (int j=0; j<asn1Set.size(); j++)
                    derEncodableVector.add(asn1Set.getObjectAt(j).getDERObject());
                // The existing names are copied as DER objects and the new recipient's subject
                // name is added last before the set is rebuilt.
                derEncodableVector.add(new X509Name(recipientCert.getSubjectDN().getName()).toASN1Object());
                DERSet derSet = new DERSet(derEncodableVector);
                for (int j=0; j<others.size(); j++)
                    unAttr.add(j == i ? new Attribute(new DERObjectIdentifier("1.3.6.1.4.1.6801.2.9"), derSet) : others.get(j));
                isAdd = true;

            }
        }
        if (!isAdd) unAttr.add(new Attribute(new DERObjectIdentifier("1.3.6.1.4.1.6801.2.9"), new DERSet(new X509Name(recipientCert.getSubjectDN().getName()))));
    }
    /**
     * Appends without any check for an existing attribute of the same type.
     */
    public void addUnprotectedAttrs(Attribute attr){
        unAttr.add(attr);
    }

    public  CMSVistaEnvelopedData(){
    }

    /**
     * Разбор закодированного EnvelopedData.
     *
     * @param cmsEnvelopedBuf
     */
    public CMSVistaEnvelopedData(byte[] cmsEnvelopedBuf) throws IOException, NoSuchProviderException,
            CertificateException, CMSException, NoSuchAlgorithmException{
        
        // Expects a ContentInfo whose content is the EnvelopedData SEQUENCE.
        ASN1StreamParser asn1Parser = new ASN1StreamParser(cmsEnvelopedBuf);

        ContentInfoParser contentInfoParser = new ContentInfoParser(
                (ASN1SequenceParser) asn1Parser.readObject());
        // 16 - SEQUENCE
        EnvelopedDataParser envelopedParser
                = new EnvelopedDataParser(
                (ASN1SequenceParser) contentInfoParser.getContent(DERTags.SEQUENCE));

        version = envelopedParser.getVersion().getValue().intValue();

        ASN1SetParser certPars = envelopedParser.getCertificates();
        // Only the first entry of the originator certificate set is read.
        if (certPars != null) {
            DERTaggedObject certObject = (DERTaggedObject) certPars.readObject();
            DEREncodable certEncodable = certObject.getObjectParser(
                    0, true);
            X509InstanceGetter x509InstanceGetter = new X509InstanceGetter();
            exchSenderCert = x509InstanceGetter.getX509CertificateInstance
                    (certEncodable.getDERObject().getEncoded());
        }
        Object recipientInfosObj = envelopedParser.getRecipientInfos().getDERObject();
        // Only the first RecipientInfo is used, matching the single one that generateEnvelopedData
        // writes.
        DERSequence firstRecipientInfo = (DERSequence) ((DERSet) recipientInfosObj).getObjectAt(0);
        int versionRecipientInfos = ((DERInteger)firstRecipientInfo.getObjectAt(0)).getValue().intValue();
        // senderInfo sits at index 1 as a tagged sequence; item 0 is the issuer DN and item 1 the
        // serial.
        dnSenderIssuer = new X509Name((ASN1Sequence) ((DERSequence) ((DERTaggedObject) firstRecipientInfo.
                getObjectAt(1)).getObjectParser(0, true)).getObjectAt(0));
        exchSenderSn = ((DERInteger) ((DERSequence) ((DERTaggedObject) firstRecipientInfo.
                getObjectAt(1)).getObjectParser(0, true)).getObjectAt(1)).getValue().toByteArray();


        recipientInfos.clear();
        // Index 3 is the sequence of per-recipient entries, each parsed into a RecipientInfoGamma.
        DERSequence seq = (DERSequence) firstRecipientInfo.getObjectAt(3);
        int count = seq.size();
        for (int i = 0; i < count; ++i) {
            recipientInfos.add(new RecipientInfoGamma( (DERSequence) seq.getObjectAt(i)));
        }



        EncryptedContentInfoParser encryptedInfoParser = envelopedParser.getEncryptedContentInfo();

        // 4 - OCTET STRING
        try {
            // Any NullPointerException while reading the encrypted content leaves content null.
            content = ((DEROctetString) ((ASN1OctetStringParser) encryptedInfoParser.
                    getEncryptedContent(DERTags.OCTET_STRING)).getDERObject()).getOctets();
        } catch (NullPointerException e) {
            content = null;
        }

        ASN1SetParser unprotectedParser = envelopedParser.getUnprotectedAttrs();
        {
            // Each element of the unprotected attribute set becomes an Attribute until readObject
            // returns null.
            DEREncodable nextObject = unprotectedParser.readObject();


            while (nextObject != null) {
                {
                    Attribute attribute = new Attribute((ASN1Sequence) nextObject.getDERObject());
                    unAttr.add(attribute);
                }

                nextObject = unprotectedParser.readObject();
            }
        }
        unAttrTable = new AttributeTable(unAttr);
        // The sender name is the first value of attribute 1.3.6.1.4.1.6801.2.8; that attribute has
        // to be present for parsing to finish.
        DERObject subjectName = getAttributeByOid(unAttrTable, "1.3.6.1.4.1.6801.2.8");
        exchSenderName = new X509Name((ASN1Sequence) subjectName);




        // Every value of the recipient-names attribute becomes one X509Name, in set order.
        Attribute attr = unAttrTable.get(new DERObjectIdentifier("1.3.6.1.4.1.6801.2.9"));
        ASN1Set attrValuesSet = attr.getAttrValues();

        recipientsNames = new LinkedList<X509Name>();

        for(int i=0; i<attrValuesSet.size(); i++){
            X509Name name = new X509Name((ASN1Sequence) attrValuesSet.getObjectAt(i).getDERObject());
            recipientsNames.add(name);
        }
    }


    /**
     * Возвращает первое значение атрибута с указанным OID.
     * 1.3.6.1.4.1.6801.2.8  Имя отправителя
     * 1.3.6.1.4.1.6801.2.9  Имена получателей
     * 1.2.840.113549.1.9.5  Время формирования
     */


    public DERObject getAttributeByOid(AttributeTable attributeTable, String oid){
        // Only the first value is returned; any further values of the same attribute are ignored.
        Attribute attr = attributeTable.get(new DERObjectIdentifier(oid));
        DEREncodable obj = attr.getAttrValues().getObjectAt(0);
        return obj.getDERObject();
    }


    public byte[] cryptText(byte[] buf){
        // Encrypts with the session key already in enc and returns the ciphertext without storing
        // it in content.
        return enc.doEncrypt(buf);
    }
    public void genSessionKey(JCEECPrivateKey privKey){
        // The provider handle comes from the sender's private key and must be set before the
        // session key is generated.
        enc.setHProv(privKey.getHandleProv());
        enc.genSesKey(26655);
    }


    /**
     * Расшифрование данных закрытым ключом получателя из хранилища,
     * найденным по серийному номеру в RecipientInfo, и открытым ключом отправителя.
     */
    public byte[] decryptText(KeyStore store, String password, byte[] crpData, X509Certificate exchSenderCert){
        // The sender certificate passed here replaces any certificate taken from originatorInfo;
        // its public key is needed to unwrap the session key.
        this.exchSenderCert = exchSenderCert;
        // A null password becomes empty, and surrounding whitespace is removed before the KeyStore
        // lookup.
        password = password == null? "":password.trim();

        JCEECPrivateKey prKey = null;
        RecipientInfoGamma rInfo = null;
        Iterator itr = recipientInfos.iterator();
        while (itr.hasNext()){
            rInfo = (RecipientInfoGamma) itr.next();
            try {
                // The alias is the hex form of the serial's two's-complement bytes, so a serial
                // with its top bit set gains a leading zero byte; for example, 255 gives bytes 00
                // FF.
                prKey = (JCEECPrivateKey) store.getKey(UtilCM.array2hex(rInfo.snRecipient.getValue().toByteArray()),
                        password.toCharArray());
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            }
            // The first recipient whose alias yields a key wins. Lookup exceptions are printed and
            // the next recipient is tried.
            if (prKey != null) break;
        }

        if (prKey == null) {
            throw new IllegalArgumentException("Не найденного подходящего закрытого ключа для расшифрования");
        }
        // A fresh decryptor is used, so the shared enc state is left untouched.
        GammaGOST28147 decryptor = new GammaGOST28147();
        decryptor.setHProv(prKey.getHandleProv());
        // Unwraps the matched recipient's session key using the recipient private key handle and
        // the sender public key encoding.
        decryptor.setSessionKey(rInfo.keySecret, this.exchSenderCert.getPublicKey().getEncoded());

        return decryptor.doDecrypt(crpData);
    }

    public X509Certificate getExchSenderCert() {
        return exchSenderCert;
    }

    public ASN1EncodableVector getUnAttr(){
        return unAttr;
    }

    public void initDHParameter(PrivateKey key){
        senderKey = key;
        byte[] secKey = new byte[64];
        byte[] iv = new byte[8];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(secKey);
        secureRandom.nextBytes(iv);
        KeyParameter keyParameter = new KeyParameter(secKey);

    }

    /**
     * Returns the live internal list, so changes made by the caller affect later encoding and
     * decryption.
     */
    public List getRecipientInfos() {
        return recipientInfos;
    }

    /**
     *Из RecipientInfo - тег issuerAndSerialNum
     */
    public List getRecipientsSerialNumbers(){
        List<BigInteger> serialNumbers = new LinkedList<BigInteger>();

        Iterator recIterator= recipientInfos.iterator();
        while(recIterator.hasNext()){
            RecipientInfoGamma info = (RecipientInfoGamma) recIterator.next();
            serialNumbers.add(info.snRecipient.getValue());
        }

        return serialNumbers;

    }

    public List<X509Name> getRecipientsNames() {
        return recipientsNames;
    }


    /**
     * Set only by the parsing constructor; null otherwise.
     */
    public byte[] getExchSenderSn() {
        return exchSenderSn;
    }

    /**
     * Set only by the parsing constructor from attribute 1.3.6.1.4.1.6801.2.8; null otherwise.
     */
    public X509Name getExchSenderName(){
        return exchSenderName;
    }

}
