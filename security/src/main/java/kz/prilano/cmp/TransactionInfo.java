/*
 * Decodes a DER SEQUENCE of transaction records into a List holding one HashMap per record. Each
 * inner SEQUENCE is scanned element by element. An OCTET STRING fills transactionId, and context
 * tags 0 to 4 fill type (converted by CmpInfo.transactionTypeToString), state, userName, notBefore
 * and notAfter. Other elements and tags are skipped, and a key with no matching element is simply
 * absent from that record's map.
 */
package kz.prilano.cmp;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.prilano.asn1.ASN1InputStream;
import kz.prilano.asn1.DERGeneralizedTime;
import kz.prilano.asn1.DERInteger;
import kz.prilano.asn1.DEROctetString;
import kz.prilano.asn1.DERSequence;
import kz.prilano.asn1.DERTaggedObject;

public class TransactionInfo{

	@SuppressWarnings("unchecked")
	public List parseBody(byte[] body) throws IOException{
		ASN1InputStream in = null;
		try{
			in = new ASN1InputStream(body);
			DERSequence asnBody = (DERSequence) in.readObject();
			
			Enumeration objects = asnBody.getObjects();
			List transactionList = new ArrayList();
			while(objects.hasMoreElements()){
				DERSequence transaction = (DERSequence) objects.nextElement();
				Enumeration info = transaction.getObjects();

				Map transInfoMap = new HashMap();
				while(info.hasMoreElements()){
					Object transInfoAsn = info.nextElement();
					if(transInfoAsn instanceof DEROctetString){
						DEROctetString transactionID = (DEROctetString) transInfoAsn;
						// transactionId is decoded with the platform default charset, unlike
						// userName; if an element repeats, the later value overwrites the earlier
						// one.
						transInfoMap.put("transactionId", new String(transactionID.getOctets()));
					}else if(transInfoAsn instanceof DERTaggedObject){
						DERTaggedObject data = (DERTaggedObject) transInfoAsn;
						if(data.getTagNo() == 0){
							DERInteger type = DERInteger.getInstance(data);
							transInfoMap.put("type", CmpInfo.transactionTypeToString(type.getValue().intValue()));
						}else if(data.getTagNo() == 1){
							DERInteger state = DERInteger.getInstance(data);
							transInfoMap.put("state", state.getValue().intValue());							
						}else if(data.getTagNo() == 2){
							DEROctetString dn = (DEROctetString) DEROctetString.getInstance(data);
							// userName bytes are decoded as cp1251.
							transInfoMap.put("userName", new String(dn.getOctets(), "cp1251"));
						}else if(data.getTagNo() == 3){
							DERGeneralizedTime notBefore = DERGeneralizedTime.getInstance(data.getObject());
							try{
								// A date that fails to parse is printed and its key left out, so
								// the record is still added to the list.
								transInfoMap.put("notBefore", notBefore.getDate());
							}catch(ParseException e){
								e.printStackTrace();
							}							
						}else if(data.getTagNo() == 4){
							DERGeneralizedTime notAfter = DERGeneralizedTime.getInstance(data.getObject());
							try{
								transInfoMap.put("notAfter", notAfter.getDate());
							}catch(ParseException e){
								e.printStackTrace();
							}							
						}
					}
				}				
				transactionList.add(transInfoMap);
			}
			return transactionList;
		}finally{
			// in stays null if the constructor throws, hence the check; a failure on close is only
			// printed.
			if(in != null)
				try{in.close(); } catch(IOException e) { e.printStackTrace(); }
		}
	}
}
