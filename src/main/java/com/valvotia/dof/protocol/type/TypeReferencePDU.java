/*
 * Wraps a compressed unsigned 16-bit value as a type reference, with a wire form identical to a
 * plain CompressedUnsigned16BitPDU.
 */
package com.valvotia.dof.protocol.type;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

/**
 * TypeReference
 */
public class TypeReferencePDU extends CompressedUnsigned16BitPDU {
	/**
	 * Constructor
	 * 
	 * @param reference reference
	 */
	public TypeReferencePDU(short reference) {
		super(reference);
	}
	
	/**
	 * Constructor (bytes)
	 * 
	 * @param bytes bytes
	 * @return obj
	 * @throws BinaryFormatException any
	 */
	public static TypeReferencePDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(TypeReferencePDU.class);
	}
	
	/**
	 * Adapter
	 */
	public static class Adapter implements PDUAdapter<TypeReferencePDU> {
		/**
		 * Constructor
		 */
		public Adapter() {
			// nop
		}
		
		@Override
		public TypeReferencePDU read(
			PacketReader reader,
			PDUContext context
		) throws DOFIOException {
			// The value is decoded by the reader's compressed 16-bit routine and rewrapped, so no
			// range check beyond that decoding applies.
			CompressedUnsigned16BitPDU v = reader.nextCompressedUnsigned16Bit();
			return new TypeReferencePDU(v.getValue());
		}

		@Override
		public void write(
			PacketWriter writer,
			TypeReferencePDU pdu
		) {
			// Writes through a new plain CompressedUnsigned16BitPDU so the encoding matches what
			// read decodes.
			writer.putPDU(new CompressedUnsigned16BitPDU(pdu.getValue()));
		}
	}
}
