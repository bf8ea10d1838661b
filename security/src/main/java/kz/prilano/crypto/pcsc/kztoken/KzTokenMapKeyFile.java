/*
 * Keeps an insertion-ordered map from names to one-byte ids and converts it to and from a flat
 * buffer. The buffer is a 4-byte header followed, for each entry, by the id byte, the name bytes
 * and a zero terminator. addElements parses such a buffer and replaces the current entries.
 * getElementsBuffer writes one out with the fixed header. Entry order in the buffer follows the
 * map's insertion order.
 */
package kz.prilano.crypto.pcsc.kztoken;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class KzTokenMapKeyFile {
	

	
	private byte[] header = {0x01, 0x00, 0x00, 0x10};
	private LinkedHashMap<String, byte[]> elements;

	public KzTokenMapKeyFile() {
		elements = new LinkedHashMap<String, byte[]>();
	}

	public KzTokenMapKeyFile(byte[] data) {
		elements = new LinkedHashMap<String,byte[]>();
		addElements(data);
	}

	/**
	 * Returns 0 both for an absent name and for a stored id of 0.
	 */
	public byte getIdElement(String name){
		byte ret = 0;
		if (isNameExists(name)){
			ret = elements.get(name)[0];
		}

		return ret;
	}


	public int getElemetCount(){
		return elements.size();
	}

	public boolean isNameExists(String name){
		return elements.containsKey(name);
	}

	/**
	 * Each piece is a distinct array instance, so identity keys never collide. Example: a single
	 * entry "ab" with id 5 gives 01 00 00 10 05 61 62 00, which is 8 bytes.
	 */
	public byte[] getElementsBuffer(){
		byte[] ret = null;
		LinkedHashMap<byte[],Integer> bytes = new LinkedHashMap<byte[],Integer>();
		Iterator<String> item;
		String name;
		byte[] nullTerm;
		item = elements.keySet().iterator();
		bytes.put(header, header.length);
		int size = header.length;
		while(item.hasNext()){
			nullTerm = new byte[1];
			nullTerm[0] = 0;
			name = item.next();
			bytes.put(elements.get(name), 1);
			// encoded length may exceed the character count for non-ASCII names
			byte[] nameBytes = name.getBytes();
			bytes.put(nameBytes, nameBytes.length);
			bytes.put(nullTerm, 1);
			size += 2 + nameBytes.length;
		}

		ret = new byte[size];
		int index = 0;
		for (Map.Entry<byte[],Integer> entry : bytes.entrySet())
		{
		    System.arraycopy( entry.getKey(), 0, ret, index, entry.getValue());
		    index+=entry.getValue();
		}
		
		return ret;
	}

	/**
	 * Returns the lowest id from 1 to 249 that no entry holds. If all are taken, the result is 249
	 * even though that id is in use.
	 */
	public Byte getUniqueElement(){
		Byte ret = 1;
		Object[] ids = elements.values().toArray();
		for (int i = 1; i < 250; i++){
			boolean found = false;
			ret = (byte)i;
			for (int j=0; j < ids.length; j++){
				if ( ((byte[])ids[j])[0] == ret ) {
                    found = true;
                    break;
                }
			}
			if (!found){
				break;
			}
		}
		return ret;
	}

	/**
	 * Replaces all entries and skips the 4-byte header unchecked. Parsing stops at an id of 0 or
	 * 0x80..0xFF (negative as byte), and at an entry without its zero byte. Empty names are dropped.
	 */
	public void addElements(byte[] data){
		String name;
		byte[] id = null;
		// A buffer of 4 bytes or fewer yields an empty map.
		int offset = 4;
		elements.clear();
		while(offset < data.length){
			id = new byte[1];
			id[0] = data[offset];
			name = "";
			if (id[0] < 1){
				break;
			}
			int start = offset;
			for (int i = offset+1; i < data.length; i++){
				if (data[i] == 0){
					// The name is decoded with the platform default charset.
					name = new String(data, offset+1,i-offset-1);
					offset = i+1;
					break;
				}
				
			}
			// An unchanged offset means no terminator was found. Stopping here avoids an endless
			// loop.
			if (offset == start){
				break;
			}
			// A repeated name takes the later id but keeps its first position.
			if (!name.isEmpty()){
				elements.put(name, id);
			}
		}
	}

	/**
	 * A null id throws NullPointerException on unboxing. Replacing an existing name keeps its
	 * position.
	 */
	public void addElement(String name, Byte id){
		byte[] el = new byte[1];
		el[0] = id;
		elements.put(name, el);
	}

	public void delElement(String name){
		elements.remove(name);
	}

	public Object[] getNamesElement(){
		return elements.keySet().toArray();
	}

	public void clear(){
		elements.clear();
	}
}
