package kz.prilano.dvcs;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kz.prilano.asn1.ASN1EncodableVector;
import kz.prilano.asn1.DEREnumerated;
import kz.prilano.asn1.DERGeneralizedTime;
import kz.prilano.asn1.DERInteger;
import kz.prilano.asn1.DERObjectIdentifier;
import kz.prilano.asn1.DEROctetString;
import kz.prilano.asn1.DERPrintableString;
import kz.prilano.asn1.DERSequence;
import kz.prilano.asn1.DERSet;
import kz.prilano.asn1.DERTaggedObject;
import kz.prilano.asn1.cms.Attribute;
import kz.prilano.asn1.cms.AttributeTable;
import kz.prilano.asn1.cryptopro.GammaObjectIndentifiers;
import kz.prilano.asn1.x509.AlgorithmIdentifier;
import kz.prilano.asn1.x509.DigestInfo;
import kz.prilano.asn1.x509.X509Name;
import kz.prilano.cms.CMSProcessableByteArray;
import kz.prilano.cms.CMSSignedData;
import kz.prilano.cms.CMSSignedDataGenerator;
import kz.prilano.crypto.RuntimeCryptoException;
import kz.prilano.jce.provider.GammaTechProvider;

/**
 * Самостоятельный класс для DVCS протокола
 * 
 */
public class DvcsHelper {
	
	private static DvcsHelper instance;
	
	public static final int DATA_STRUCTURE_MESSAGE_INFO = 0;
	public static final int DATA_STUCTURE_OCTET_STRING = 1;
	
	
	private DvcsHelper() {
	}
	
	/**
	 * Returns one shared instance; the class holds no other state.
	 */
	public static DvcsHelper getInstance() {
		if (instance == null) {
			instance = new DvcsHelper();
		}
		return instance;
	}
	
	/**
	 * Формирует тело DVCS запроса с данными MessageImprint.
	 * 
	 * @param registeredID
	 * @param requestPolicy
	 * @param cms
	 * @param hashAlgId
	 * @param hash
	 * @param transactionId не более 4 байт
	 * @return DER-кодированное тело запроса
	 */
	public byte[] createDvcsRequestBody(String registeredID, String requestPolicy, byte[] cms, AlgorithmIdentifier hashAlgId, byte[] hash, byte[] transactionId) {
		// A null transactionId fails here with NullPointerException. Up to 4 bytes become the
		// INTEGER in the Tid extension.
		if (transactionId.length > 4) {
			throw new IllegalArgumentException("Max size of transactionId is 4");
		}
	
		//root dvcsRequest:
		//DVCSRequest ::= SEQUENCE {
		//  requester DVCSRequestInformation,
		//  data      Data, -from <MessageImprint>, <OCTET STRING>, <ESSCertIDv2> (Каждый для своего типа запроса)
		//  dvReq     [0] EXPLICIT OBJECT IDENTIFIER OPTIONAL } -- Not used for CPD
		//}
		ASN1EncodableVector rootVector = new ASN1EncodableVector();
	
		//DVCSRequestInformation ::= SEQUENCE {
		//  version                INTEGER DEFAULT 1,                -- from <Version>, <INTEGER>
		//  service                ServiceType,                      -- from <ServiceType>, <ENUMARATED>
		//  nonce                  INTEGER ( 1..MAX ) OPTIONAL,      -- from <Nonce>, <INTEGER>
		//  requestTime  [0]       GeneralizedTime OPTIONAL,         -- from <RequestTime>, <GeneralizedTime>
		//  requester    [1]       GeneralName OPTIONAL,             -- from <Requester>, <GeneralName>, content: DN(<OU>, <O>, <L>, <CN>, <Email>, <C> etc)
		//  requestPolicy[2]       OBJECT IDENTIFIER OPTIONAL,       -- from <RequestPolicy>, <OID>
		//  dvcs         [3]       GeneralNames OPTIONAL,
		//  dataLocations[4]       GeneralNames OPTIONAL,
		//  extensions             Extensions OPTIONAL }
		ASN1EncodableVector secondVector = new ASN1EncodableVector();
		
		//<ServiceType> - хардкод.
		// TODO Можно параметризовать
		secondVector.add(new DEREnumerated(SrvType.VSD.getNumber()));
		
		//<Nonce> - из текущего времени в миллисекундах
		BigInteger nonce = BigInteger.valueOf(System.currentTimeMillis());
		secondVector.add(new DERInteger(nonce));
		
		//<RequestTime> - текущее время
		secondVector.add(new DERGeneralizedTime(new Date()));
		
		//<Requester> - registeredID
		if (registeredID != null && registeredID.trim().length() > 0){
			// The OID is wrapped as implicit [8], then explicit [0]. A blank or null registeredID
			// leaves the requester out entirely.
			DERObjectIdentifier objectIdentifier = new DERObjectIdentifier(registeredID);
			DERTaggedObject taggedObjectDn = new DERTaggedObject(false, 8, objectIdentifier.getDERObject());
			secondVector.add(new DERTaggedObject(true, 0, taggedObjectDn));
		}
		
		//<RequestPolicy>	
		if (requestPolicy != null && requestPolicy.trim().length() > 0){
			// A blank or null requestPolicy omits this field.
			secondVector.add(new DERTaggedObject(true, 1, new DERObjectIdentifier(requestPolicy)));
		}
	
		rootVector.add(new DERSequence(secondVector));

		//<Data> - cms & hash
		//Data ::= CHOICE {
		//  messageImprint    MessageImprint,
		//  dataLocation      GeneralName,
		//  message           OCTET STRING   -- for CPD
		//  certID            ESSCertIDv2,
		//  rquestedCerts     SEQUENCE OF Certificate OPTIONAL -- for VCR, VCS, CC
		//}
		ASN1EncodableVector thirdVector = new ASN1EncodableVector();
		
		//<MessageImprint> - <cms> & <hash> & <hashAlgId>
		thirdVector.add(new DEROctetString(cms));
		// The DigestInfo goes into a SET next to the raw cms bytes, and the pair is tagged
		// implicit [1].
		DigestInfo digestInfo = new DigestInfo(hashAlgId, hash);
		thirdVector.add(new DERSet(digestInfo));
		DERTaggedObject taggedObject = new DERTaggedObject(false, 1, new DERSequence(thirdVector));
		rootVector.add(taggedObject);
		
		//<Tid> - Using to correspond request & response
		ASN1EncodableVector fourthVector = new ASN1EncodableVector();
		// The transaction id is an explicit [0] INTEGER placed after a fixed OID, and the whole
		// pair is tagged implicit [0].
		DERTaggedObject taggedObjectTid = new DERTaggedObject(true, 0, new DERInteger(transactionId));
		fourthVector.add(new DERObjectIdentifier("1.2.643.2.21.1.1.2.1.3.2"));
		fourthVector.add(taggedObjectTid);
		DERTaggedObject taggedObjectTidOid = new DERTaggedObject(false, 0, new DERSequence(fourthVector));
		rootVector.add(taggedObjectTidOid);
	
		return new DERSequence(rootVector).getDEREncoded();
	}
	
	
	/**
	 * Формирует тело DVCS запроса с данными указанного типа.
	 * 
	 * @param registeredID
	 * @param requestPolicy
	 * @param cms
	 * @param hashAlgId
	 * @param hash
	 * @param transactionId не более 4 байт
	 * @param requestDataType DATA_STRUCTURE_MESSAGE_INFO или DATA_STUCTURE_OCTET_STRING
	 * @return DER-кодированное тело запроса
	 */
	public byte[] createDvcsRequestBody(String registeredID, String requestPolicy, byte[] cms, AlgorithmIdentifier hashAlgId, byte[] hash, byte[] transactionId, int requestDataType) {
		// This is the same check and the same requester info as the overload above; only the Data
		// element depends on requestDataType.
		if (transactionId.length > 4) {
			throw new IllegalArgumentException("Max size of transactionId is 4");
		}
	
		//root dvcsRequest:
		//DVCSRequest ::= SEQUENCE {
		//  requester DVCSRequestInformation,
		//  data      Data, -from <MessageImprint>, <OCTET STRING>, <ESSCertIDv2> (Каждый для своего типа запроса)
		//  dvReq     [0] EXPLICIT OBJECT IDENTIFIER OPTIONAL } -- Not used for CPD
		//}
		ASN1EncodableVector rootVector = new ASN1EncodableVector();
	
		//DVCSRequestInformation ::= SEQUENCE {
		//  version                INTEGER DEFAULT 1,                -- from <Version>, <INTEGER>
		//  service                ServiceType,                      -- from <ServiceType>, <ENUMARATED>
		//  nonce                  INTEGER ( 1..MAX ) OPTIONAL,      -- from <Nonce>, <INTEGER>
		//  requestTime  [0]       GeneralizedTime OPTIONAL,         -- from <RequestTime>, <GeneralizedTime>
		//  requester    [1]       GeneralName OPTIONAL,             -- from <Requester>, <GeneralName>, content: DN(<OU>, <O>, <L>, <CN>, <Email>, <C> etc)
		//  requestPolicy[2]       OBJECT IDENTIFIER OPTIONAL,       -- from <RequestPolicy>, <OID>
		//  dvcs         [3]       GeneralNames OPTIONAL,
		//  dataLocations[4]       GeneralNames OPTIONAL,
		//  extensions             Extensions OPTIONAL }
		ASN1EncodableVector secondVector = new ASN1EncodableVector();
		
		//<ServiceType> - хардкод.
		// TODO Можно параметризовать
		secondVector.add(new DEREnumerated(SrvType.VSD.getNumber()));
		
		//<Nonce> - из текущего времени в миллисекундах
		BigInteger nonce = BigInteger.valueOf(System.currentTimeMillis());
		secondVector.add(new DERInteger(nonce));
		
		//<RequestTime> - текущее время
		secondVector.add(new DERGeneralizedTime(new Date()));
		
		//<Requester> - registeredID
		if (registeredID != null && registeredID.trim().length() > 0){
			DERObjectIdentifier objectIdentifier = new DERObjectIdentifier(registeredID);
			DERTaggedObject taggedObjectDn = new DERTaggedObject(false, 8, objectIdentifier.getDERObject());
			secondVector.add(new DERTaggedObject(true, 0, taggedObjectDn));
		}
		
		//<RequestPolicy>	
		if (requestPolicy != null && requestPolicy.trim().length() > 0){
			secondVector.add(new DERTaggedObject(true, 1, new DERObjectIdentifier(requestPolicy)));
		}
	
		rootVector.add(new DERSequence(secondVector));

		//<Data>
		//Data ::= CHOICE {
		//  messageImprint    MessageImprint, -- <cms> & <hash> & <hashAlgId>
		//  dataLocation      GeneralName,
		//  message           OCTET STRING,   -- <cms> -- for CPD
		//  certID            ESSCertIDv2,
		//  rquestedCerts     SEQUENCE OF Certificate OPTIONAL -- for VCR, VCS, CC
		//}
		if (requestDataType == DATA_STRUCTURE_MESSAGE_INFO) {
			ASN1EncodableVector thirdVector = new ASN1EncodableVector();
			
			thirdVector.add(new DEROctetString(cms));
			DigestInfo digestInfo = new DigestInfo(hashAlgId, hash);
			thirdVector.add(new DERSet(digestInfo));
			DERTaggedObject taggedObject = new DERTaggedObject(false, 1, new DERSequence(thirdVector));
			rootVector.add(taggedObject);
			
		} else if (requestDataType == DATA_STUCTURE_OCTET_STRING) {
			// The octet string form carries cms untagged and ignores hashAlgId and hash.
			rootVector.add(new DEROctetString(cms));
		} else {
			// Any other requestDataType throws before anything is encoded.
			throw new RuntimeException("Unsupported type of DVCSRequest::data");
		}
		
		//<Tid> - Using to correspond request & response
		ASN1EncodableVector fourthVector = new ASN1EncodableVector();
		DERTaggedObject taggedObjectTid = new DERTaggedObject(true, 0, new DERInteger(transactionId));
		fourthVector.add(new DERObjectIdentifier("1.2.643.2.21.1.1.2.1.3.2"));
		fourthVector.add(taggedObjectTid);
		DERTaggedObject taggedObjectTidOid = new DERTaggedObject(false, 0, new DERSequence(fourthVector));
		rootVector.add(taggedObjectTidOid);
	
		return new DERSequence(rootVector).getDEREncoded();
	}
	
	
	/**
	 * Подписывает тело DVCS запроса, возвращает CMS SignedData.
	 * 
	 * @param privateKey
	 * @param signerCertificate
	 * @param data
	 * @param digestName
	 * @param digestOID
	 * @return
	 */
	public byte[] signDvcsRequestBody(PrivateKey privateKey, X509Certificate signerCertificate, byte[] data, String digestName, String digestOID) {
		// The signed attributes are built by hand, including messageDigest. So digestName must
		// name the same algorithm as digestOID, or the stored digest will not match the signature.
		try {
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			ASN1EncodableVector         attr = new ASN1EncodableVector();
			MessageDigest digester = MessageDigest.getInstance(digestName);
			digester.reset();
			byte[] hash = digester.digest(data);

			//<ContentType> - 1.2.840.113549.1.9.16.1.7
			Attribute attribute = new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.3"), 
					new DERSet(new DERObjectIdentifier("1.2.840.113549.1.9.16.1.7")));
		    attr.add(attribute);
		    
			//<SigningTime> - текущее время
			DERGeneralizedTime value = new DERGeneralizedTime(new Date());
			Attribute attribute2 = new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.5"), 
					new DERSet(value));
		    attr.add(attribute2);
		    
			//<SigningDescription> - DN владельца сертификата
			X509Name x509name = new X509Name(true, signerCertificate.getSubjectDN().getName());
			String descStr = x509name.toString();
			// The buffer is one byte longer than the string, and that byte stays zero. For
			// example, "CN=A" (4 characters) is encoded as 5 bytes ending in 0.
			byte[] descr = new byte[descStr.length() + 1];
			System.arraycopy(descStr.getBytes(), 0, descr, 0, descStr.length());
			DERPrintableString desc = new DERPrintableString(descr);
			Attribute attribute3 = new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.13"), 
					new DERSet(desc));
			attr.add(attribute3);
			
			//<MessageDigest> - hash
			DEROctetString octets = new DEROctetString(hash);
			Attribute attribute4 = new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.4"), 
					new DERSet(octets));
			attr.add(attribute4);
			
			AttributeTable signedAttr = new AttributeTable(attr);
			
			gen.addSigner(privateKey, signerCertificate, GammaObjectIndentifiers.gost34310.getId(), digestOID, signedAttr, null);
			List<X509Certificate> x509CertificateList = new ArrayList<X509Certificate>();
			x509CertificateList.add(signerCertificate);
			// The store holds only the signer certificate, so no chain is added to the SignedData.
			CertStore certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(x509CertificateList), GammaTechProvider.PROVIDER_NAME);
			gen.addCertificatesAndCRLs(certStore);
			
			CMSProcessableByteArray content = new CMSProcessableByteArray(data);
			// This content type must stay equal to the value in the contentType attribute above;
			// changing one requires changing the other.
			CMSSignedData signedData = gen.generate("1.2.840.113549.1.9.16.1.7", content, true, GammaTechProvider.PROVIDER_NAME, false);
			
			return signedData.getEncoded();
			
		} catch (Exception e) {
			// Every failure, including an unknown digest name, is printed and rethrown as
			// RuntimeCryptoException without the cause attached.
			e.printStackTrace();
			throw new RuntimeCryptoException("Не удалось подписать тело DVCS запроса");
		}

	}
}
