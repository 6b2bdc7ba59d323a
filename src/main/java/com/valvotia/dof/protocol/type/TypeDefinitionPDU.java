/*
 * Describes one type by a compressed 16-bit type identifier plus an optional byte block. On read,
 * the adapter peeks at the identifier without consuming it and chooses how to decode. The listed
 * simple kinds consist of the identifier alone. String, blob, array, reference, nullable and
 * structure kinds are handed to their own adapters in TypeDefinitions, which read from the same
 * position. Any other identifier is rejected. On write, the identifier is emitted, and only an odd
 * identifier is followed by a length-prefixed data block.
 */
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
	/**
	 * Never null, because the constructor rejects a null identifier.
	 */
	private final CompressedUnsigned16BitPDU typeIdentifier;
	/**
	 * Never null: a null argument becomes an empty array, and the constructor stores its own copy
	 * of the input.
	 */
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
		// Returns the stored array itself, so changes a caller makes to it alter this definition
		// and its encoded bytes.
		return this.data;
	}
	
	@Override
	public int hashCode() {
		// Hash and equality both use the bytes from toBytes, so two definitions match exactly when
		// they encode the same way.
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
			// Peeking leaves the identifier unread, so the composite adapters below can consume it
			// themselves as part of their own format.
			CompressedUnsigned16BitPDU typeIdentifier = reader.peekCompressedUnsigned16Bit();
			TypeDefinitionPDU pdu;
			switch (typeIdentifier.getValue()) {
			case TypeDefinitions.UINT8_TYPE_IDENTIFIER:	// simple
			case TypeDefinitions.UINT16_TYPE_IDENTIFIER:	// simple
			case TypeDefinitions.UINT32_TYPE_IDENTIFIER:	// simple
			case TypeDefinitions.UINT64_TYPE_IDENTIFIER:	// simple
			case TypeDefinitions.INT8_TYPE_IDENTIFIER:	// simple
			case TypeDefinitions.INT16_TYPE_IDENTIFIER:	// simple
			case TypeDefinitions.INT32_TYPE_IDENTIFIER:	// simple
			case TypeDefinitions.INT64_TYPE_IDENTIFIER:	// simple
			case TypeDefinitions.FLOAT32_TYPE_IDENTIFIER:	// simple
			case TypeDefinitions.FLOAT64_TYPE_IDENTIFIER:	// simple
			case TypeDefinitions.DATETIME_TYPE_IDENTIFIER:	// simple
			case TypeDefinitions.BOOLEAN_TYPE_IDENTIFIER:	// simple
			case TypeDefinitions.IID_TYPE_IDENTIFIER:	// simple
			case TypeDefinitions.OID_TYPE_IDENTIFIER:	// simple
			case TypeDefinitions.UUID_TYPE_IDENTIFIER:	// simple
				// Simple kinds carry nothing after the identifier, so the identifier is consumed
				// here and the definition is built with empty data.
				reader.nextCompressedUnsigned16Bit();

				pdu = new TypeDefinitionPDU(typeIdentifier);
				break;
			case TypeDefinitions.STRING_TYPE_IDENTIFIER:	// generalEncodedString
				pdu = reader.nextPDU(TypeDefinitions.GeneralEncodedStringTypePDU.class);
				break;
			case TypeDefinitions.BLOB_TYPE_IDENTIFIER:	// blob
				pdu = reader.nextPDU(TypeDefinitions.BlobTypePDU.class);
				break;
			case TypeDefinitions.ARRAY_TYPE_IDENTIFIER:	// array
				pdu = reader.nextPDU(TypeDefinitions.ArrayTypePDU.class);
				break;
			case TypeDefinitions.REFERENCE_TYPE_IDENTIFIER:	// reference
				pdu = reader.nextPDU(TypeDefinitions.ReferenceTypePDU.class);
				break;
			case TypeDefinitions.NULLABLE_TYPE_IDENTIFIER:	// Nullable
				pdu = reader.nextPDU(TypeDefinitions.NullableTypePDU.class);
				break;
			case TypeDefinitions.STRUCTURE_TYPE_IDENTIFIER: // Structure
				pdu = reader.nextPDU(TypeDefinitions.StructureTypePDU.class);
				break;
			default:
				// An identifier outside the listed cases makes the whole enclosing read fail, for
				// example the read of a TypeContextPDU that contains it.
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
			
			// For an odd identifier with 3 data bytes, the identifier is followed by the
			// compressed length 3 and then those 3 bytes. An even identifier is written alone and
			// its data is not written.
			if (pdu.typeIdentifier.getValue() % 2 == 1) {
				writer.putPDU(new CompressedUnsigned16BitPDU(pdu.data.length));
				writer.putBytes(pdu.data);
			}
		}
	}
}
