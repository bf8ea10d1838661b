/*
 * Decodes DER-encoded CMS ContentInfo structures that carry DVCS request or response data, and
 * copies selected fields into a map with fixed string keys. Both methods take the same path: they
 * read the outer sequence, take its [0]-tagged content, use element 2 as the encapsulated content,
 * and check the content-type OID. They then decode the octet-string payload with a second
 * ASN1InputStream. IOExceptions, and date ParseExceptions in responses, are rethrown as
 * RuntimeCryptoException, while unexpected element types surface as unchecked cast exceptions.
 * When there is no [0] element or no matching OID, the map comes back empty rather than null.
 */
package kz.prilano.dvcs;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import kz.prilano.asn1.ASN1InputStream;
import kz.prilano.asn1.DERBitString;
import kz.prilano.asn1.DEREncodable;
import kz.prilano.asn1.DEREnumerated;
import kz.prilano.asn1.DERGeneralizedTime;
import kz.prilano.asn1.DERInteger;
import kz.prilano.asn1.DERObjectIdentifier;
import kz.prilano.asn1.DEROctetString;
import kz.prilano.asn1.DERSequence;
import kz.prilano.asn1.DERTaggedObject;
import kz.prilano.asn1.DERUTF8String;
import kz.prilano.asn1.cmp.PKIFailureInfo;
import kz.prilano.asn1.dvcs.DVCSRequestInformation;
import kz.prilano.asn1.x509.GeneralName;
import kz.prilano.crypto.RuntimeCryptoException;

public class DvcsParser {
	
	/**
	 * Fills "service", and optionally "nonce" and "transactionIdentifier"; every value is a
	 * String.
	 */
	public Map parseRequest(byte[] request) {
		ASN1InputStream in = null;
		ASN1InputStream dVCSRequestDataStream = null;
		Map<Object, Object> resultMap = null;
		try {			
			in = new ASN1InputStream(request);
			resultMap = new HashMap<Object, Object>();
			
			DERSequence asnBody = (DERSequence)in.readObject();
			
			Enumeration objects = asnBody.getObjects();
			
			while(objects.hasMoreElements()) {
				Object element = objects.nextElement();				
				if(element instanceof DERTaggedObject) {
					DERTaggedObject outerTagged = (DERTaggedObject)element;
					
					// Only the [0] element carries the ContentInfo content; any other element of
					// the outer sequence is skipped.
					if(outerTagged.getTagNo() == 0) {
						// Element 2 of SignedData is the encapsulated content info, which holds the
						// content type OID and a [0] octet string.
						DERSequence contentInfo = (DERSequence)((DERSequence)outerTagged.getObjectParser(2, true)).getObjectAt(2);
						
						DERObjectIdentifier contentType = (DERObjectIdentifier)contentInfo.getObjectAt(0);
						// id-ct-DVCSRequestData
						if(contentType.getId().equals("1.2.840.113549.1.9.16.1.7")) {							
							DERTaggedObject contentTagged = (DERTaggedObject)contentInfo.getObjectAt(1);
							
							byte[] dVCSRequestData = ((DEROctetString)contentTagged.getObject()).getOctets();
							
							// The payload is a separate DER encoding, so it needs its own stream;
							// it is declared outside the try so the finally block can close it.
							dVCSRequestDataStream = new ASN1InputStream(dVCSRequestData);							
							DERSequence dVCSRequestDataSequence = (DERSequence)dVCSRequestDataStream.readObject();		
              // Element 0 of the request data is the request information, from which
              // DVCSRequestInformation supplies the service and the nonce.
              DERSequence dvcsReqInfo = (DERSequence)dVCSRequestDataSequence.getObjectAt(0);
              DVCSRequestInformation dvcsRequestInformation = 
                DVCSRequestInformation.getInstance(dvcsReqInfo);
                            
              resultMap.put("service", dvcsRequestInformation.getService().getValue().toString());
              if(dvcsRequestInformation.getNonce() != null) {
                // The nonce is written in base 10, so a nonce of 0x1F is stored as "31".
                resultMap.put("nonce", dvcsRequestInformation.getNonce().toString(10));
              }
              
              // Index 2 is read only when it is present, and it must be a tagged GeneralName.
              if(dVCSRequestDataSequence.size() > 2) {                
                DERTaggedObject taggedObject = 
                  (DERTaggedObject)dVCSRequestDataSequence.getObjectAt(2);
                GeneralName transactionIdentifier = GeneralName.getInstance(taggedObject);
 
                // Tag 0 is the otherName choice; any other choice raises a plain RuntimeException,
                // which the IOException handler does not catch.
                if(transactionIdentifier.getTagNo() != 0) {
                  throw new RuntimeException("Illegal transaction identifier");
                }
                
                // An otherName is a sequence of a type OID followed by an [0]-tagged value, and
                // that value must be an INTEGER here.
                DERSequence seq = (DERSequence)transactionIdentifier.getName();
                DERTaggedObject valueTagged = (DERTaggedObject)seq.getObjectAt(1);
                DERInteger integer = (DERInteger)valueTagged.getObject();
                              
                // getPositiveValue reads the bytes as unsigned, so a single byte 0xFF yields "255"
                // and not "-1".
                resultMap.put("transactionIdentifier", integer.getPositiveValue().toString());                
              }	
						}											
					}
				}
			}			
		} 
		catch (IOException e) {
      e.printStackTrace();
			throw new RuntimeCryptoException("Не удалось произвести парсинг DVCS-запроса ("+e.getMessage()+")");
		}
		finally {
			// Each stream is closed in its own try, so a failure while closing one does not skip
			// the other; close errors are only printed.
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			// This stream is set only when the content type matched and decoding got as far as the
			// payload.
			if(dVCSRequestDataStream != null) {
				try {
					dVCSRequestDataStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}		
		
		return resultMap;
	}
		
	/**
	 * Sets "dVCSResponseData" to "dvCertInfo" or "dvErrorNote", plus status fields and, depending
	 * on the branch, "service", "serialNumber", "responseTime" or "transactionIdentifier".
	 * "failInfo" is stored as an Integer; every other value is a String.
	 */
	public Map parseResponse(byte[] response) {
		ASN1InputStream in = null;
		Map<Object, Object> resultMap = null;
		try {			
			resultMap = new HashMap<Object, Object>();
			
			in = new ASN1InputStream(response);
			
			DERSequence asnBody = (DERSequence)in.readObject();
			
			Enumeration data = asnBody.getObjects();
			
			while(data.hasMoreElements()) {
				Object element = data.nextElement();
				
				if(element instanceof DERTaggedObject) {
					DERTaggedObject outerTagged = (DERTaggedObject)element;
					
					if(outerTagged.getTagNo() == 0) {
						DERSequence contentInfo = (DERSequence)((DERSequence)outerTagged.getObjectParser(2, true)).getObjectAt(2);
						DERObjectIdentifier objectIdentifier = (DERObjectIdentifier)contentInfo.getObjectAt(0);
						// id-ct-DVCSResponseData
						if(objectIdentifier.getId().equals("1.2.840.113549.1.9.16.1.8")) {
							DERTaggedObject contentTagged = (DERTaggedObject)contentInfo.getObjectAt(1);
							byte[] dvcsRespInfoBytes = ((DEROctetString)contentTagged.getObject()).getOctets();
							ASN1InputStream dvcsRespInfoStream = new ASN1InputStream(dvcsRespInfoBytes);
							
							// The payload is a choice: an untagged sequence is a certificate-info
							// response, and a tagged object is an error notice.
							Object infoElement = dvcsRespInfoStream.readObject();
							if(infoElement instanceof DERSequence) {
								DERSequence dvcsRespInfo = (DERSequence)infoElement;
								
								// Element 0 is a sequence whose first member is the enumerated
								// service code, which DvcsInfo maps to the stored name.
								DERSequence statusSequence = (DERSequence)dvcsRespInfo.getObjectAt(0);		
					
					      DEREnumerated enumerated = (DEREnumerated)statusSequence.getObjectAt(0);
								int serviceInt = enumerated.getValue().intValue();
								String service = DvcsInfo.serviceCodeToName(serviceInt);
								
								resultMap.put("dVCSResponseData", "dvCertInfo");
								resultMap.put("service", service);
								
								DERInteger serialInteger = (DERInteger)dvcsRespInfo.getObjectAt(2);				
								String serialNumber = String.valueOf(serialInteger.getValue().longValue());
								resultMap.put("serialNumber", serialNumber);
								
                DEREncodable encodable = dvcsRespInfo.getObjectAt(3);
                // Element 3 is optional; if some other type sits there, the time is recorded as
                // "unknown" instead of failing.
                if(encodable instanceof DERGeneralizedTime) {
                  DERGeneralizedTime generalizedTime = (DERGeneralizedTime)dvcsRespInfo.getObjectAt(3);
                  // The pattern gives day/month/year, 24-hour time and a zone name, using the
                  // JVM's default zone and locale; a ParseException from getDate is wrapped below.
                  DateFormat sdfFull = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
                  String responseTime = sdfFull.format(generalizedTime.getDate());
                  resultMap.put("responseTime", responseTime);
                }
                else {
                  resultMap.put("responseTime", "unknown");
                }
								
								// Element 4 is the status info under an implicit tag, so
								// getInstance with false reads the tagged content as the sequence
								// itself.
								DERTaggedObject statusTagged = (DERTaggedObject)dvcsRespInfo.getObjectAt(4);
								DERSequence statusSequences = (DERSequence)DERSequence.getInstance(statusTagged, false);								
								Enumeration objects = statusSequences.getObjects();	
								
								// Members are matched by ASN.1 type, not by position; if a type
								// repeats, the later value overwrites the earlier one.
								while(objects.hasMoreElements()) {
									Object object = objects.nextElement();
									if(object instanceof DERInteger) {
										DERInteger integer = (DERInteger)object;
										String status = DvcsInfo.codeToStatus(integer.getValue().intValue());
										resultMap.put("status", status);
									}
									else if(object instanceof DERSequence) {
										DERSequence sequence = (DERSequence)object;
										// Only the first UTF8String of the free-text sequence is
										// kept.
										DERUTF8String utf8string = (DERUTF8String)sequence.getObjectAt(0);
										String statusString = utf8string.getString();
										resultMap.put("statusString", statusString);
									}
									else if(object instanceof DERBitString) {
										DERBitString bitString = (DERBitString)object;
										// PKIFailureInfo reads the bit string, so intValue returns
										// all the failure flags as one int.
										PKIFailureInfo failInfo = new PKIFailureInfo(bitString);
										resultMap.put("failInfo", failInfo.intValue());								
									}									
								}
							}
							else if(infoElement instanceof DERTaggedObject) {
								DERTaggedObject errorTagged = (DERTaggedObject)infoElement;
								DERSequence errorSequence = (DERSequence)(errorTagged.getObject());
								
								// Under an implicit tag the content is the error sequence: element
								// 0 is the status info and element 1, when present, is a tagged
								// transaction identifier. Under an explicit tag the content is the
								// status info itself.
								if(!errorTagged.isExplicit()) {								
									if(errorSequence.size() == 2) {
										// The identifier is unwrapped from a tagged otherName
										// sequence down to its [0] value, which must be an INTEGER
										// and is read as unsigned.
										DERTaggedObject identifierTagged = 
												(DERTaggedObject)errorSequence.getObjectAt(1);
										DERSequence identifierSequence = 
												(DERSequence)identifierTagged.getObject();
										DERTaggedObject identifierValueTagged = 
												(DERTaggedObject)identifierSequence.getObjectAt(1);
										
										DERInteger identifierInteger = 
												(DERInteger)identifierValueTagged.getObject();
										
										String transactionIdentifier = 
												identifierInteger.getPositiveValue().toString();										
										resultMap.put("transactionIdentifier", transactionIdentifier);
									}
									else {
										// An empty string marks a missing identifier, so this
										// branch always sets the key.
										resultMap.put("transactionIdentifier", "");
									}
									
									// Stepping down to the status info gives the loop below the
									// same shape under both tag modes.
									errorSequence = (DERSequence)(errorSequence.getObjectAt(0));
								}
								else {
									resultMap.put("transactionIdentifier", "");
								}																
								
								Enumeration objects = errorSequence.getObjects();
								while(objects.hasMoreElements()) {
									Object object = objects.nextElement();
									if(object instanceof DERInteger) {
										DERInteger integer = (DERInteger)object;
										String status = DvcsInfo.codeToStatus(integer.getValue().intValue());
										// The response kind is recorded only once an integer
										// status has been seen.
										resultMap.put("dVCSResponseData", "dvErrorNote");
										resultMap.put("status", status);
									}
									else if(object instanceof DERSequence) {
										DERSequence sequence = (DERSequence)object;
										DERUTF8String utf8string = (DERUTF8String)sequence.getObjectAt(0);
										String statusString = utf8string.getString();
										resultMap.put("statusString", statusString);
									}
									else if(object instanceof DERBitString) {
										DERBitString bitString = (DERBitString)object;
										PKIFailureInfo failInfo = new PKIFailureInfo(bitString);
										resultMap.put("failInfo", failInfo.intValue());								
									}									
								}
							}
						}						
					}
				}
			}			
		} 
		catch (IOException e) {
      e.printStackTrace();
			throw new RuntimeCryptoException("Не удалось произвести парсинг DVCS-квитанции ("+e.getMessage()+")");
		}
    catch (ParseException e) {
      e.printStackTrace();
      throw new RuntimeCryptoException("Не удалось произвести парсинг DVCS-квитанции ("+e.getMessage()+")");
    }
		finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}						
		}		
		
		// The map is empty when the outer structure has no [0] element or the OID is not the
		// response type.
		return resultMap;
	}	

}
