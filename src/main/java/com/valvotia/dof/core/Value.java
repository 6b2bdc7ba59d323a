package com.valvotia.dof.core;

import com.valvotia.dof.protocol.value.ValuePDU;

import java.util.ArrayList;
import java.util.List;

/**
 * An abstract (unchangeable) object that represents a number of
 * bytes corresponding to a known resource.
 */
public abstract class Value {

	/**
	 * Returns the {@link ValuePDU} representation of this
	 * {@link Value}.
	 */
	public abstract ValuePDU getPDU();

	/**
	 * Returns the bytes representing the provided Value list,
	 * null if list is null.
	 * 
	 * @param valueList
	 *      the list to extract the bytes from, can be null.
	 * @return the bytes representing the list, or null if list
	 *      is null.
	 */
	public static byte[] toBytes(List<Value> valueList) {
		byte[] bytes;
		
		if (valueList == null) {
			bytes = null;
		} else {
			// Each value's bytes are gathered first so the total length is known and one array is
			// allocated. Values are joined in list order with no separator or count. An empty list
			// gives a zero-length array, not null.
			List<byte[]> byteList = new ArrayList<byte[]>();
			int length = 0;
			
			for (Value v : valueList) {
				byte[] valBytes = v.getPDU().toBytes();
				byteList.add(valBytes);
				length += valBytes.length;
			}
			
			bytes = new byte[length];
			int counter = 0;
			
			for (byte[] valueBytes : byteList) {
				System.arraycopy(valueBytes,0,bytes,counter,valueBytes.length);
				counter += valueBytes.length;
			}
		}
		
		return bytes;
	}

}
