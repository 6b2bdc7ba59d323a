/*
 * Encodes a fixed attribute-value pair with attribute code 0x03, appid 0x81 and no value data.
 * Every instance is built from these constants. The Adapter writes them as a code byte, a short
 * appid and a zero length byte. On reading it checks each field in the same order and throws
 * MalformedBinaryException at the first mismatch.
 */
package com.valvotia.dof.protocol.trp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.dsp.AttributeValuePairPDU;

public class DSPAuthenticationAttributePDU extends AttributeValuePairPDU
{
	private static final byte[] VALUE_DATA = {};
	private static final byte ATTRIBUTE_CODE = 0x03;
	private static final short APPID = 0x81;
	
	public DSPAuthenticationAttributePDU()
	{
		super(ATTRIBUTE_CODE, APPID, VALUE_DATA);
	}
	
	public static DSPAuthenticationAttributePDU fromBytes(byte[] bytes) throws BinaryFormatException
	{
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(DSPAuthenticationAttributePDU.class);
	}
	
	public static class Adapter implements PDUAdapter<DSPAuthenticationAttributePDU>
	{
		@Override
		public DSPAuthenticationAttributePDU read(PacketReader reader, PDUContext context) throws DOFIOException
		{
			// Read unsigned so it compares directly against the positive constant; the appid below
			// is read unsigned for the same reason.
			int attributeCode = reader.nextUnsignedByte();
			if (attributeCode != ATTRIBUTE_CODE)
			{
				throw new MalformedBinaryException("attributeCode != " + ATTRIBUTE_CODE);
			}
			int appid = reader.nextUnsignedShort();
			if (appid != APPID)
			{
				throw new MalformedBinaryException("Invalid appid");
			}
			// Must be zero because the pair holds no value data.
			byte length = reader.nextByte();
			if (length != 0)
			{
				throw new MalformedBinaryException("length != 0");
			}
			return new DSPAuthenticationAttributePDU();
		}
		
		@Override
		public void write(PacketWriter writer, DSPAuthenticationAttributePDU pdu)
		{
			writer.putByte(ATTRIBUTE_CODE);
			writer.putShort(APPID);
			// A zero length byte ends the pair, matching the check in read.
			writer.putByte(0);
		}
	}
}
