/*
 * Represents a fixed attribute-value pair with attribute code 1, application id 1 and no value
 * bytes. The Adapter writes those constants as one code byte, a two-byte id and a zero length
 * byte. read accepts only that exact form, so every instance encodes identically.
 */
package com.valvotia.dof.protocol.oap;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.dsp.AttributeValuePairPDU;

/**
 * A predefined attribute-value pair to allow the identification of a client application.
 */
public class DSPApplicationAttributePDU extends AttributeValuePairPDU {

	public static final int APPID = 1;
	public static final short ATTRIBUTE_CODE = 1;
	
	public DSPApplicationAttributePDU() {
		super(ATTRIBUTE_CODE, APPID, new byte[0]);
	}
	
	public static DSPApplicationAttributePDU fromBytes(final byte[] bytes) throws BinaryFormatException {
		PacketReader r = new PacketReader(bytes);
		return r.nextPDU(DSPApplicationAttributePDU.class);
	}
	
	public static class Adapter implements PDUAdapter<DSPApplicationAttributePDU> {

		@Override
		public DSPApplicationAttributePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			// Each field is checked against its constant before the next is read, so the first
			// mismatch raises MalformedBinaryException and the remaining bytes stay unread.
			short attributeCode = reader.nextUnsignedByte();
			if (attributeCode != ATTRIBUTE_CODE) {
				throw new MalformedBinaryException("attributeCode != 1");
			}
			
			int appid = reader.nextUnsignedShort();
			if (appid != APPID) {
				throw new MalformedBinaryException("appid != 1");
			}
			
			byte length = reader.nextByte();
			if (length != 0) {
				throw new MalformedBinaryException("length != 0");
			}
			
			// No state was decoded, so a fresh instance built from the constants is returned.
			return new DSPApplicationAttributePDU();
		}

		@Override
		public void write(PacketWriter writer, DSPApplicationAttributePDU pdu) {
			writer.putByte(ATTRIBUTE_CODE);
			writer.putShort((short)APPID);
			// The zero length byte matches the empty value array passed to the superclass.
			writer.putByte(0);
		}
	}
}
