package com.valvotia.dof.protocol.type;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.value.TypeDefinitions;

import java.util.Arrays;

/**
 * TypeDefinition
 */
public class TypeDefinitionPDU extends ProtocolDataUnit {
	private final CompressedUnsigned16BitPDU typeIdentifier;
	private final byte[] data;
	
	/**
	 * Constructor
	 * 
	 * @param typeIdentifier typeIdentifier
	 */
	public TypeDefinitionPDU(CompressedUnsigned16BitPDU typeIdentifier) {
		this(typeIdentifier, null);
	}
	
	/**
	 * Constructor
	 * 
	 * @param typeIdentifier typeIdentifier
	 * @param data           data
	 */
	public TypeDefinitionPDU(
		CompressedUnsigned16BitPDU typeIdentifier,
		byte[] data
	) {
		if (typeIdentifier == null) {
			throw new IllegalArgumentException("typeIdentifier == null");
		}
		
		if (data == null) {
			data = new byte[0];
		}
		
		this.typeIdentifier = typeIdentifier;
		this.data = Arrays.copyOf(data, data.length);
	}
	
	/**
	 * @return typeIdentifier
	 */
	public CompressedUnsigned16BitPDU getTypeIdentifier() {
		return this.typeIdentifier;
	}

	/**
	 * @return data
	 */
	public byte[] getData() {
		return this.data;
	}
	
	@Override
	public int hashCode() {
		return Arrays.hashCode(this.toBytes());
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		
		if (this == obj) {
			result = true;
		} else if (obj != null && obj instanceof TypeDefinitionPDU) {
			TypeDefinitionPDU other = (TypeDefinitionPDU) obj;
			result = Arrays.equals(this.toBytes(), other.toBytes());
		}
		
		return result;
	}
	
	/**
	 * Constructor (bytes)
	 * 
	 * @param bytes bytes
	 * @return obj
	 * @throws BinaryFormatException any
	 */
	public static TypeDefinitionPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(TypeDefinitionPDU.class);
	}
	
	/**
	 * Adapter
	 */
	public static class Adapter implements PDUAdapter<TypeDefinitionPDU> {
		/**
		 * Constructor
		 */
		public Adapter() {
			// nop
		}

		@Override
		public TypeDefinitionPDU read(
			PacketReader reader,
			PDUContext context
		) throws DOFIOException {
			CompressedUnsigned16BitPDU typeIdentifier = reader.peekCompressedUnsigned16Bit();
			TypeDefinitionPDU pdu;
			switch ((int)typeIdentifier.getValue()) {
			case 0x00:	// simple
			case 0x02:	// simple
			case 0x04:	// simple
			case 0x06:	// simple
			case 0x10:	// simple
			case 0x12:	// simple
			case 0x14:	// simple
			case 0x16:	// simple
			case 0x20:	// simple
			case 0x22:	// simple
			case 0x40:	// simple
			case 0x42:	// simple
			case 0x44:	// simple
			case 0x46:	// simple
			case 0x48:	// simple
				reader.nextCompressedUnsigned16Bit();

				pdu = new TypeDefinitionPDU(typeIdentifier);
				break;
			case 0x31:	// generalEncodedString
				pdu = reader.nextPDU(TypeDefinitions.GeneralEncodedStringTypePDU.class);
				break;
			case 0x49:	// blob
				pdu = reader.nextPDU(TypeDefinitions.BlobTypePDU.class);
				break;
			case 0x4D:	// array
				pdu = reader.nextPDU(TypeDefinitions.ArrayTypePDU.class);
				break;
			case 0x51:	// reference
				pdu = reader.nextPDU(TypeDefinitions.ReferenceTypePDU.class);
				break;
			case 0x53:	// Nullable
				pdu = reader.nextPDU(TypeDefinitions.NullableTypePDU.class);
				break;
			case 0x7801: // Structure
				pdu = reader.nextPDU(TypeDefinitions.StructureTypePDU.class);
				break;
			default:
				throw new MalformedBinaryException("Unknown Type Identifier.");
			}
			
			return pdu;
		}

		@Override
		public void write(
			PacketWriter writer,
			TypeDefinitionPDU pdu
		) {
			writer.putPDU(pdu.typeIdentifier);
			
			if (pdu.typeIdentifier.getValue() % 2 == 1) {
				writer.putPDU(new CompressedUnsigned16BitPDU(pdu.data.length));
				writer.putBytes(pdu.data);
			}
		}
	}
}
