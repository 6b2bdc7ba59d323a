/*
 * Models an object identifier of id class 15 with no attribute. Its data is a 4-byte AS node
 * identifier followed by up to 16 unique bytes. The constructor builds that data for the object
 * identifier superclass and also keeps both parts separately. The adapter reads a generic object
 * identifier, validates its class, attribute and length, and then splits the data back into the
 * two parts before calling the constructor again.
 */
package com.valvotia.dof.protocol.type;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolUtil;

import java.util.Arrays;

/**
 * VariableASAssigned
 */
public class VariableASAssignedPDU extends ObjectIdentifierPDU {
	/**
	 * ObjectIdentifier IdClass
	 */
	public static final CompressedUnsigned32BitPDU ID_CLASS = new CompressedUnsigned32BitPDU(0x0000000F);
	
	/**
	 * Minimum length of Base
	 */
	public static final int MIN_BASE_LENGTH = 5;
	
	/**
	 * Maximum length of Base
	 */
	public static final int MAX_BASE_LENGTH = 20;
	
	/**
	 * Kept alongside the encoded data so the getter need not parse it. Read fills it as an
	 * unsigned value of at most 0xFFFFFFFF.
	 */
	private final long asNodeIdentifier;
	/**
	 * Copied on construction and again by getUnique, so the held array is never shared with
	 * callers.
	 */
	private final byte[] unique;
	
	/**
	 * Constructor
	 * 
	 * @param asNodeIdentifier AS Identifier
	 * @param unique unique
	 */
	public VariableASAssignedPDU(
		long asNodeIdentifier,
		byte[] unique
	) {
		super(ID_CLASS, buildData(asNodeIdentifier, unique), null);
		
		this.asNodeIdentifier = asNodeIdentifier;
		this.unique = Arrays.copyOf(unique, unique.length);
	}
	
	private static byte[] buildData(
		long asNodeIdentifier,
		byte[] unique
	) {
		// Values above 0xFFFFFFFF do not fit the 4-byte field, so they are refused before any
		// bytes are written.
		if (asNodeIdentifier > 0xFFFFFFFFL) {
			throw new IllegalArgumentException("asNodeIdentifier > 0xFFFFFFFFL");
		}
		if (unique == null || unique.length > 16) {
			throw new IllegalArgumentException("unique == null || unique.length > 16");
		}
		
		// The writer is sized at MAX_BASE_LENGTH, which is exactly the 4 identifier bytes plus the
		// 16-byte limit on the unique part.
		PacketWriter writer = new PacketWriter(MAX_BASE_LENGTH);
		writer.putInt(asNodeIdentifier);
		writer.putBytes(unique);
		
		return writer.getBytes();
	}
	
	/**
	 * @return AS Node Identifier
	 */
	public long getAsNodeIdentifier() {
		return this.asNodeIdentifier;
	}
	
	/**
	 * @return unique
	 */
	public byte[] getUnique() {
		return Arrays.copyOf(this.unique, this.unique.length);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("VariableASAssignedPDU [asNodeIdentifier=").append(this.asNodeIdentifier);

		sb.append(", unique=").append(ProtocolUtil.bytesToHexString(this.unique));
		
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * Constructor (bytes)
	 * 
	 * @param bytes bytes
	 * @return obj
	 * @throws BinaryFormatException any
	 */
	public static VariableASAssignedPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(VariableASAssignedPDU.class);
	}
	
	/**
	 * Adapter
	 */
	public static class Adapter implements PDUAdapter<VariableASAssignedPDU> {
		/**
		 * Constructor
		 */
		public Adapter() {
			// nop
		}

		@Override
		public VariableASAssignedPDU read(
			PacketReader reader,
			PDUContext context
		) throws DOFIOException {
			ObjectIdentifierPDU oid = reader.nextPDU(ObjectIdentifierPDU.class);
			
			// checks
			if (!oid.getIdClass().equals(ID_CLASS)) {
				throw new MalformedBinaryException("class != 15");
			}
			if (oid.getAttribute() != null) {
				throw new MalformedBinaryException("VariableASAssigned must not contains attributes");
			}
			byte[] data = oid.getData();
			// The 4-byte AS node identifier is part of this count, so the allowed range of 5 to 20
			// bytes leaves 1 to 16 unique bytes.
			if (data.length < MIN_BASE_LENGTH) {
				throw new MalformedBinaryException("length < MIN_BASE_LENGTH");
			}
			if (data.length > MAX_BASE_LENGTH) {
				throw new MalformedBinaryException("length > MAX_BASE_LENGTH");
			}
			
			// parse AS Node Identifier
			PacketReader dataReader = new PacketReader(data);
			long asNodeIdentifier = 0L;
			final int asNodeIdentifierLength = 4;
			// The identifier is built big-endian from the first four bytes, and each byte is
			// masked with 0xFF so that negative bytes do not sign-extend. For example, the bytes
			// 00 00 01 02 give 258.
			for (int i = 0; i < asNodeIdentifierLength; ++i) {
				asNodeIdentifier <<= 8;
				asNodeIdentifier |= dataReader.nextByte() & 0xFF;
			}
			
			// parse unique
			byte[] unique = dataReader.nextBytes(data.length - asNodeIdentifierLength);
			
			return new VariableASAssignedPDU(
					asNodeIdentifier,
					unique);
		}

		@Override
		public void write(
			PacketWriter writer,
			VariableASAssignedPDU pdu
		) {
			writer.putPDU(new ObjectIdentifierPDU(pdu.getIdClass(), pdu.getData(), pdu.getAttribute()));
		}
	}
}
