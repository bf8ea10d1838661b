package kz.prilano.asn1.cms;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import kz.prilano.asn1.ASN1EncodableVector;
import kz.prilano.asn1.ASN1InputStream;
import kz.prilano.asn1.ASN1Sequence;
import kz.prilano.asn1.BERConstructedOctetString;
import kz.prilano.asn1.DEREnumerated;
import kz.prilano.asn1.DERGeneralizedTime;
import kz.prilano.asn1.DERInteger;
import kz.prilano.asn1.DERObjectIdentifier;
import kz.prilano.asn1.DEROctetString;
import kz.prilano.asn1.DERSequence;
import kz.prilano.asn1.DERSet;
import kz.prilano.asn1.DERUTF8String;
import kz.prilano.asn1.cryptopro.GammaObjectIndentifiers;
import kz.prilano.asn1.x509.X509Name;
import kz.prilano.cms.CMSException;
import kz.prilano.cms.CMSProcessableByteArray;
import kz.prilano.cms.CMSSignedData;
import kz.prilano.cms.CMSSignedDataGenerator;
import kz.prilano.cms.Pkcs7Data;
import kz.prilano.cms.SignerInformation;
import kz.prilano.cms.SignerInformationStore;
import kz.prilano.core.convertors.CharacterEncodingConvertor;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.tumarcsp.CertificateFieldsResolver;

/**
 * The following methods get the values from X.509 certificate revoke request PKI data structures and are request operations:
 *<ol>
 * <li>In the constructor of {@code RevokeRequest(byte[] requestBYTE)} or in the method {@code verifyRevSignRequest(byte[] signedRequest)} we get the request in DER.</li>
 * <li>{@code getTBSRequest()} - we form the request to revoke a certificate in the DER</li>
 * <li>{@code getSignedRequest(PrivateKey privKey, X509Certificate cert)} - we form signed revoke certificate request in DER</li>
 * <li>{@code getSignCertificate()} - gives signer's certificate</li>
 *</ol>
 */
public class RevokeRequest {

	private String dnIssuer = null;
	private byte[] snSubject = null;
	private String dnSubject = null;
	private DERGeneralizedTime time = null;
	private int revReason = 0;
	private byte[] tbsRequest = null;
	private X509Certificate sigCert = null;
	private CharacterEncodingConvertor characterEncodingConvertor = new CharacterEncodingConvertor();
	
	private static CertificateFieldsResolver certificateFieldsResolver = new CertificateFieldsResolver();

	
	/**
	 * Analyze the request to revoke a certificate in the DER format.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public RevokeRequest(byte[] revokeRequest){
		// Any parse failure is thrown as a RuntimeException. If the revoke OID does not match,
		// only sigCert and tbsRequest are set.
		try{
			/*набор вспомогательных переменных для выполнения метода*/
			CMSSignedData signedData = new CMSSignedData(revokeRequest);
			CertStore certStore = signedData.getCertificatesAndCRLs("Collection", GammaTechProvider.PROVIDER_NAME);
			SignerInformationStore sis = signedData.getSignerInfos();
			Collection signedColl = sis.getSigners();
			// With several signers, sigCert ends up holding the certificate of the last one. If no
			// certificate matches a signer ID, next() throws, and the outer catch rethrows it.
			Iterator signerIt = signedColl.iterator();
			while (signerIt.hasNext()){
				SignerInformation signerInfo = (SignerInformation)signerIt.next();
				Collection cl = certStore.getCertificates(signerInfo.getSID());
				Iterator itr = cl.iterator(); 
				sigCert = (X509Certificate)itr.next();
			}
			/*основная часть метода*/
			byte[] content = (byte[])signedData.getSignedContent().getContent();
			/*система, производящая вывод значений*/ 
			ASN1InputStream in = new ASN1InputStream(content);
			DERSequence reqTBS = (DERSequence)in.readObject();
	        //получаем полную версию запроса TBSRequest
	        tbsRequest = reqTBS.getDEREncoded();
	        // The path mirrors getTBSRequest. Element 0 of the outer sequence is the control list,
	        // and element 1 of that list is the revoke control. Element 0, the transaction id
	        // control, is skipped.
	        DERSequence reqv = (DERSequence)((DERSequence)reqTBS.getObjectAt(0)).getObjectAt(1);
	        /*определяем, что содержимое запроса - это запрос на аннулирование сертификата*/
	        if (((DERObjectIdentifier)reqv.getObjectAt(1)).getId().equals("1.3.6.1.5.5.7.7.17")){	            
	            /*из всех блоков запроса берем третий, он содержит сам запрос (0 - идентификатор блока, 1 - OID типа содержимого, 2 - сам запрос)*/
	            DERSet set = (DERSet)reqv.getObjectAt(2);
	            /*выведение имени издателя*/
	            ASN1Sequence asn1Sequence = ((ASN1Sequence)((ASN1Sequence)set.getObjectAt(0)).getObjectAt(0));
	            // Within the revoke entry, index 0 is the issuer name, 1 the serial, 2 the reason,
	            // 3 the time and 4 the octet DN. The trailing " " string at index 5 is never read.
	            X509Name x509Name = new X509Name(asn1Sequence);
	            dnIssuer = x509Name.toString();	            
	            /*выведение серийного номера сертификата*/
	            BigInteger bigInteger = ((DERInteger)((DERSequence)set.getObjectAt(0)).getObjectAt(1)).getValue();
	            snSubject = (byte[])certificateFieldsResolver.getSerialNumber(bigInteger, CertificateFieldsResolver.FORMAT_BYTES);
	            /*выведение причины аннулирования*/
	            revReason = ((DEREnumerated)((DERSequence)set.getObjectAt(0)).getObjectAt(2)).getValue().intValue();
	            /*выведение времени аннулирования*/
	            time = (DERGeneralizedTime)((DERSequence)set.getObjectAt(0)).getObjectAt(3);
	            /*выведение DN ключа подписи, по которому производится аннулирование*/
	            DEROctetString oct = (DEROctetString)((DERSequence)set.getObjectAt(0)).getObjectAt(4);
	            // This undoes the encoding and character swap of getTBSRequest. The ';'
	            // separators, the G and SN abbreviations and the trailing ';' stay as sent.
	            dnSubject = new String(oct.getOctets(),"windows-1251");	            
	            dnSubject = characterEncodingConvertor.convert(dnSubject,CharacterEncodingConvertor.rusChars,CharacterEncodingConvertor.kazChars);
	        }
		}catch (Exception e) {
			throw new RuntimeException("Request not supported. Message: " + e.getLocalizedMessage(), e);
		}
	}



	/**
	 * Constructor, which creates an object to revoke a certificate. 
	 * @param dnIssuer DN ключа подписи УЦ, выдавшего сертификат, подлежащий аннулированию
	 * @param snSubject серийный номер сертификата, подлежащего аннулированию
	 * @param dnSubject полное имя из сертификата, подлежащего аннулированию
	 * @param revReason номер (код) причины аннулирования сертификата
	 * @param time время формирования запроса в формате GeneralizedTime с указанием <em>времени местности</em>
	 */
	public RevokeRequest(String dnIssuer, byte[] snSubject, String dnSubject, int revReason, DERGeneralizedTime time){

		this.dnIssuer = dnIssuer;
		this.snSubject = snSubject;
		this.dnSubject = dnSubject;
		this.revReason = revReason;
		this.time = time;
		try {
			// If this fails, tbsRequest stays null. Each later getTBSRequest call then tries the
			// build again.
			this.tbsRequest = getTBSRequest();
		} catch (UnsupportedEncodingException e) {
			this.tbsRequest = null;
		}
	}

	/**
	 * Constructor that empowers to create an object to revoke a certificate, which creates an object to revoke a certificate.
	 * The object is formed in accordance with the data from the certificate for revocation. 
	 * @param revCert the certificate to revoke
	 * @param revReason номер (код) причины аннулирования сертификата
	 * @param time время формирования запроса в формате GeneralizedTime с указанием <em>времени местности</em>
	 * @throws UnsupportedEncodingException в случае возникновения ошибок с кодировками при работе с сертификатом
	 */
	public RevokeRequest(X509Certificate revCert, int revReason, DERGeneralizedTime time) throws UnsupportedEncodingException{

		// The issuer comes from getName() and the subject from toString().
		this(revCert.getIssuerDN().getName(),
				(byte[])certificateFieldsResolver.getSerialNumber(revCert, CertificateFieldsResolver.FORMAT_BYTES),
				revCert.getSubjectDN().toString(),revReason,time);
	}
	
	/**Constructor that creates an object to revoke a certificate. 
	 * The object is formed in accordance with the data from the certificate for revocation. 
	 * @param revCert the certificate to revoke
	 * @param revReason номер (код) причины аннулирования сертификата
	 * @param time время формирования запроса в формате Date
	 * @throws UnsupportedEncodingException в случае возникновения ошибок с кодировками при работе с сертификатом*/
	public RevokeRequest(X509Certificate revCert, int revReason, Date time) throws UnsupportedEncodingException{
		this(revCert,revReason,new DERGeneralizedTime(time));
	}
	
	/**Constructor that creates an object to revoke a certificate. 
	 * The object is formed in accordance with the data from the certificate for revocation. 
	 * In this case, the time of the request is the current time of the running machine.
	 * @param revCert the certificate to revoke
	 * @param revReason номер (код) причины аннулирования сертификата
	 * @throws UnsupportedEncodingException
	 */
	public RevokeRequest(X509Certificate revCert, int revReason) throws UnsupportedEncodingException{
		this(revCert,revReason,new Date());
	}	
	
	/**
	 * The method generates an unsigned certificate revoke request from the data with which the object was created. 
	 * @return {@code tbsRequest} - unsigned DER-encoded certificate revoke request
	 * @throws UnsupportedEncodingException in the event of a conversion failure
	 */
	public byte[] getTBSRequest() throws UnsupportedEncodingException{
		// The first build is cached by the constructors. Later calls therefore return the same
		// bytes, with the same transaction id.
		if (tbsRequest == null){

			/*формируем "основу" запроса в явной форме*/
			ASN1EncodableVector seq1 = new ASN1EncodableVector();
			ASN1EncodableVector seq2 = new ASN1EncodableVector();
			ASN1EncodableVector seq5 = new ASN1EncodableVector();
			seq5.add(new X509Name(dnIssuer));
			seq5.add(new DERInteger(snSubject));
			seq5.add(new DEREnumerated(revReason));
			seq5.add(time);
			/*приводим dnSubject к формату запроса: разделители ';', сокращения G и SN, казахские символы заменяются русскими*/
			String str = dnSubject;
			// replaceAll takes a regex, but these patterns hold no special characters. It also
			// rewrites matches inside attribute values. Example: "CN=A, SERIALNUMBER=X1" becomes
			// "CN=A; SN=X1;" with the space kept.
			str = str.replaceAll(",", ";");
			str = str.replaceAll("GIVENNAME", "G");
			str = str.replaceAll("SERIALNUMBER", "SN") + ";";
			str = characterEncodingConvertor.convert(str,CharacterEncodingConvertor.kazChars,CharacterEncodingConvertor.rusChars);
			DEROctetString oct = new BERConstructedOctetString(str.getBytes("windows-1251"));
			seq5.add(oct);
			seq5.add(new DERUTF8String(" "));

			// The transaction id control takes body part id 1 and the revoke control takes id 2.
			// Its value is the DER bytes of the current GeneralizedTime read as an integer. Those
			// bytes begin with the tag 0x18, so the integer is positive. Two requests whose
			// current times encode to the same bytes get the same id. This time is separate from
			// the revocation time in the revoke control.
			ASN1EncodableVector seq3 = new ASN1EncodableVector();
			seq3.add(new DERInteger(1));
			seq3.add(new DERObjectIdentifier("1.3.6.1.5.5.7.7.5"));
			/*идентификатор запроса строится из DER-кодировки текущего времени*/
			seq3.add(new DERSet(new DERInteger(new DERGeneralizedTime(new Date()).getDEREncoded())));

			ASN1EncodableVector seq4 = new ASN1EncodableVector();
			seq4.add(new DERInteger(2));
			seq4.add(new DERObjectIdentifier("1.3.6.1.5.5.7.7.17"));
			ASN1EncodableVector seq6 = new ASN1EncodableVector(); 
			seq6.add(new DERSequence(seq5));
			seq4.add(new DERSet(seq6));

			seq2.add(new DERSequence(seq3));
			seq2.add(new DERSequence(seq4));
			seq1.add(new DERSequence(seq2));
			// The three empty sequences fill the remaining PKIData slots, so the outer sequence
			// always has four elements.
			seq1.add(new DERSequence());
			seq1.add(new DERSequence());
			seq1.add(new DERSequence());

			return (new DERSequence(seq1)).getDEREncoded();
		}
		else{
			return tbsRequest;
		}
	}
	/**
	 * Generating a signed certificate revoke request
	 * @param key - the private key from the key pair with which the request will be signed
	 * @param cert - the signer's certificate of the request 
	 * @return the signed certificate revoke request in the DER format
	 * @throws NoSuchProviderException in case of errors in the provider
	 * @throws NoSuchAlgorithmException in case of an error during initialization
	 * @throws InvalidAlgorithmParameterException in case of an error during initialization
	 * @throws CertStoreException in case of incorrect certificate
	 * @throws CMSException in case of an error in processing of the data structure
	 * @throws IOException in case read errors
	 */
	public byte[] getSignedRequest(PrivateKey key, X509Certificate cert) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, CertStoreException, CMSException, IOException{
		CMSSignedData signedData = null;

		if (cert == null){
			throw new NullPointerException("Certificate cannot be null");
		}

		/*генератор подписи*/
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		    	
		/*основной набор действий*/
		if (cert.getSigAlgName().equals("ECGOST34310")){
			gen.addSigner(key,cert,GammaObjectIndentifiers.gost34310.getId(),GammaObjectIndentifiers.gost34311.getId());
		}
		else if (cert.getSigAlgName().equals("RSA")){
			gen.addSigner(key,cert, CMSSignedDataGenerator.DIGEST_SHA1);
		}
		else{
			throw new RuntimeException("Bad signature algorithm name: \"" + cert.getSigAlgName() + "\"");
		}

		
		/*Добавляет в поток подписи сертификат подписанта*/
		ArrayList<X509Certificate> list = new ArrayList<X509Certificate>(); 
	    list.add(cert);
	    // The store holds only the signer certificate. The parsing constructor looks it up there
	    // by signer ID.
	    CertStore store = CertStore.getInstance("Collection", new CollectionCertStoreParameters(list), GammaTechProvider.PROVIDER_NAME);
	    gen.addCertificatesAndCRLs(store);
	    
	    CMSProcessableByteArray content = new CMSProcessableByteArray(getTBSRequest());
	    signedData =
	        	gen.generate(
	                "1.3.6.1.5.5.7.12.2",
	                content, true, GammaTechProvider.PROVIDER_NAME);
	    
		return signedData.getEncoded();
	}
	
	/**
	 * Method for verification signature of the revoke request for the certificate.
	 * @param signedRequest the signed revoke request
	 * @return true - if the signature is correct, false - if the signature isn't correct
	 * @throws IOException in case read errors
	 * @throws CMSException in case of an error in processing of the data structure
	 */ 
	public boolean verifyRevSignRequest(byte[] signedRequest) throws IOException, CMSException{
		// This works only on the given bytes. It does not consult or change this object's fields,
		// and it does not compare the signer with sigCert.
		CMSSignedData signedData = new CMSSignedData(signedRequest);
		/*верификация подписи*/
		Pkcs7Data sgnData = new Pkcs7Data(signedData.getEncoded());
		return sgnData.verify();
	}

	/**
	 * Getter for the cause of the certificate revocation.
	 * @return revReason the cause of the certificate revocation
	 */
	public int getRevokeReason() {
		return revReason;
	}

	/**
	 * Getter for the certificate signer's certificate 
	 * @return sigCert the certificate signer's certificate
	 */
	public X509Certificate getSignCertificate() {
		return sigCert;
	}
	
	/**
	 * Getter for the certificate serial number
	 * @return snSubject certificate serial number
	 */
	public byte[] getCertificateSN() {
		return this.snSubject;
	}
	
	/**
	 * Getter for the subject Distinguished Name of the revocation certificate
	 * @return dnSubject Subject Distinguished Name of the revocation certificate 
	 */
	public String getCertificateDN() {
		return dnSubject;
	}
	
	/**
	 * Getter for the time of the revocation
	 * @return date of revocation in the format String
	 * @deprecated use {@code getRevokeDate()} instead
	 */
	@Deprecated
	public String getrevokeDate() {
		// This throws NullPointerException when parsing failed and time stayed null.
		return time.getTime();
	}
	
	/**
	 * Getter for the time of the revocation
	 * @return date of revocation in the format String
	 */
	public String getRevokeDate(){
		// This throws NullPointerException when parsing failed and time stayed null.
		return time.getTime();
	}

	public String getDnIssuer() {
		return dnIssuer;
	}
}
