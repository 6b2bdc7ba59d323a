/*
 * Encodes one fixed attribute-value pair: attribute code 0xFF, appid 0x6000 and an empty value.
 * The constructor passes these constants to the parent whatever arguments it receives, so every
 * instance carries the same triple. The Adapter writes a code byte, a short appid and a zero
 * length byte. Read checks each of these in that order and throws MalformedBinaryException on the
 * first mismatch.
 */
package com.valvotia.dof.protocol.transport;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.dsp.AttributeValuePairPDU;

public class TransportProvidedModeOfOperationAttributePDU extends AttributeValuePairPDU
{
	/**
	 * Held as a short, so its value is 255; read casts it to byte before comparing because
	 * nextByte returns a signed value, which for 0xFF is -1.
	 */
	public static final short ATTRIBUTE_CODE = 0xFF;
	public static final short APPID = 0x6000;
	/**
	 * Empty, matching the zero length byte that write emits and read requires.
	 */
	public static final byte[] VALUE = {};
	
	public TransportProvidedModeOfOperationAttributePDU(short attributeCode, int attributeData, byte[] valueData)
	{
		super(ATTRIBUTE_CODE, APPID, VALUE);
	}

	public static TransportProvidedModeOfOperationAttributePDU fromBytes(byte[] bytes) throws BinaryFormatException
	{
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(TransportProvidedModeOfOperationAttributePDU.class);
	}

	public static class Adapter implements PDUAdapter<TransportProvidedModeOfOperationAttributePDU>
	{
		@Override
		public TransportProvidedModeOfOperationAttributePDU read(PacketReader reader, PDUContext context) throws DOFIOException
		{
			byte attributeCode = reader.nextByte();
			if (attributeCode != (byte) ATTRIBUTE_CODE)
			{
				throw new MalformedBinaryException("Invalid attribute code.");
			}
			short appid = reader.nextShort();
			if (appid != APPID)
			{
				throw new MalformedBinaryException("Invalid appid.");
			}
			// Read as a signed byte, so only an exact zero passes and any nonzero length is
			// rejected.
			byte length = reader.nextByte();
			if (length != 0)
			{
				throw new MalformedBinaryException("Cannot have data.");
			}
			return new TransportProvidedModeOfOperationAttributePDU(ATTRIBUTE_CODE, APPID, VALUE);
		}

		@Override
		public void write(PacketWriter writer, TransportProvidedModeOfOperationAttributePDU pdu)
		{
			writer.putByte(ATTRIBUTE_CODE);
			writer.putShort(APPID);
			// A length byte of zero, because the value carries no data.
			writer.putByte(0);
		}
	}
}
