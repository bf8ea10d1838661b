/*
 * Extracts the certificates from a DER-encoded PKCS#7 SignedData ContentInfo and returns each one
 * as DER bytes. It reads the outer sequence's [0] content and, when element 3 of that SignedData
 * sequence is tagged, treats it as the certificates field and copies its contents into a list. The
 * result is null when no such field exists, and an empty list when the field is present but has no
 * members.
 */
package kz.prilano.dvcs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import kz.prilano.asn1.ASN1InputStream;
import kz.prilano.asn1.DEREncodable;
import kz.prilano.asn1.DERSequence;
import kz.prilano.asn1.DERTaggedObject;
import kz.prilano.crypto.RuntimeCryptoException;

public class PkcsParser {
  
  public List<byte[]> getCertificates(byte[] pkcs7) {
    ASN1InputStream in = null;
    List<byte[]> list = null;
    try {
      in = new ASN1InputStream(pkcs7);

      DERSequence asnBody = (DERSequence)in.readObject();
        
      Enumeration data = asnBody.getObjects();
      
      while(data.hasMoreElements()) {
        Object element = data.nextElement();
        
        if(element instanceof DERTaggedObject) {
          DERTaggedObject outerTagged = (DERTaggedObject)element;
          
          if(outerTagged.getTagNo() == 0) {
            // SignedData must have more than three elements before index 3 can hold the
            // certificates field.
            if(((DERSequence)outerTagged.getObject()).size()>3){
              DEREncodable derEncodableCerts = ((DERSequence)outerTagged.getObject()).getObjectAt(3);

              if(derEncodableCerts instanceof DERTaggedObject) {
                DERTaggedObject derTaggedObjectCerts = (DERTaggedObject)derEncodableCerts;
                DERSequence certs = (DERSequence)derTaggedObjectCerts.getObject();
                list = new ArrayList<byte[]>();
                if(certs.size() > 0){
                  // Under an implicit tag each sequence member is added as a separately encoded
                  // entry; under an explicit tag the whole inner sequence is added as one entry.
                  if(!derTaggedObjectCerts.isExplicit()){
                    for(int i = 0; i < certs.size(); i++){
                      list.add(certs.getObjectAt(i).getDERObject().getDEREncoded());
                    }
                  }
                  else {
                    list.add(certs.getDEREncoded());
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
      throw new RuntimeCryptoException("Не удалось извлечь сертификаты из PKCS#7 ("+e.getMessage()+")");
    }
    finally {
      if(in != null) {
        try {
          in.close();
        } catch(IOException ex) {
          ex.printStackTrace();
        }
      }
    }
    return list;
  } 

}
