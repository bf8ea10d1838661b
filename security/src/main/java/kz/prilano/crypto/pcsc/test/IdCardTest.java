/*
 * Runs a manual check from the command line: it opens an IdCard, builds an IdCardInfo for each key
 * of the map that getCards returns, prints that card's info map, and disconnects once the loop
 * ends.
 */
package kz.prilano.crypto.pcsc.test;

import java.util.Iterator;
import java.util.Map;

import kz.prilano.crypto.pcsc.idcard.IdCard;
import kz.prilano.crypto.pcsc.idcard.IdCardInfo;

public class IdCardTest {
	
    public static void main(String[] args) {
    	
    	IdCard idCard = new IdCard();
    	
    	for (Iterator iterator = idCard.getCards().entrySet().iterator(); iterator.hasNext();) {
    		// The raw Iterator and Map.Entry need casts; the key must be a String, or the cast
    		// throws ClassCastException.
    		Map.Entry entry = (Map.Entry) iterator.next();
    	    String key = (String) entry.getKey();

			IdCardInfo idCardInfo = new IdCardInfo(idCard, key);
			Map info = idCardInfo.getInfo();
			
			System.out.println("info: " + info);
    	}
    	
    	idCard.disconnect();
    }
    
}
