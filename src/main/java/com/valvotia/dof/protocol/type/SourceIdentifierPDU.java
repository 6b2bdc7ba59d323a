/*
 * Models an object identifier whose data part is 1 to 20 bytes long and which has no attribute,
 * while any id class is accepted. The adapter reads a general ObjectIdentifierPDU from the packet,
 * checks those limits, and rebuilds it as this type. Writing goes the other way, so on the wire it
 * has the same form as a plain object identifier.
 */
package com.valvotia.dof.protocol.type;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

/**
 * SourceIdentifier
 */
public class SourceIdentifierPDU extends ObjectIdentifierPDU {
	/**
	 * Minimum length of Base
	 */
	public static final int MIN_BASE_LENGTH = 1;
	
	/**
	 * Maximum length of Base
	 */
	public static final int MAX_BASE_LENGTH = 20;
	
	/**
	 * 
	 * @param idClass   id class
	 * @param data      data
	 */
	public SourceIdentifierPDU(
		CompressedUnsigned32BitPDU idClass,
		byte[] data
	) {
		// The attribute is always passed as null, which matches the read-side rule that a source
		// identifier has no attribute.
		super(idClass, data, null);
		
		if (data == null) {
			throw new IllegalArgumentException("data == null");
		}
		// Both limits are inclusive: a data array of 1 or 20 bytes passes, while one of 0 or 21
		// bytes throws.
		if (data.length < MIN_BASE_LENGTH) {
			throw new IllegalArgumentException("data.length < MIN_BASE_LENGTH");
		}
		if (data.length > MAX_BASE_LENGTH) {
			throw new IllegalArgumentException("data.length > MAX_BASE_LENGTH");
		}
	}
	
	/**
	 * Constructor (bytes)
	 * 
	 * @param bytes bytes
	 * @return obj
	 * @throws BinaryFormatException any
	 */
	public static SourceIdentifierPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(SourceIdentifierPDU.class);
	}
	
	/**
	 * Adapter
	 */
	public static class Adapter implements PDUAdapter<SourceIdentifierPDU> {
		/**
		 * Constructor
		 */
		public Adapter() {
			// nop
		}
		
		@Override
		public SourceIdentifierPDU read(
			PacketReader reader,
			PDUContext context
		) throws DOFIOException {
			// The generic identifier is parsed first, so its own adapter decodes class, data and
			// attribute. The checks below only narrow what that adapter accepted.
			ObjectIdentifierPDU oid = reader.nextPDU(ObjectIdentifierPDU.class);
			
			// checks
			if (oid.getData().length < MIN_BASE_LENGTH) {
				throw new MalformedBinaryException("length < MIN_BASE_LENGTH");
			}
			if (oid.getData().length > MAX_BASE_LENGTH) {
				throw new MalformedBinaryException("length > MAX_BASE_LENGTH");
			}
			if (oid.getAttribute() != null) {
				throw new MalformedBinaryException("SourceIdentifier must not contains attributes");
			}
			
			return new SourceIdentifierPDU(oid.getIdClass(), oid.getData());
		}

		@Override
		public void write(
			PacketWriter writer,
			SourceIdentifierPDU pdu
		) {
			// The value is wrapped back into a plain ObjectIdentifierPDU so the generic adapter
			// does the encoding, producing the same form that read accepts.
			writer.putPDU(new ObjectIdentifierPDU(pdu.getIdClass(), pdu.getData(), pdu.getAttribute()));
		}
	}
}
