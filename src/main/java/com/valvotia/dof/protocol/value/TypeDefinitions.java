/*
 * Defines the numeric type identifiers, a set of primitive type definitions that carry no data
 * bytes, and TypeDefinitionPDU subclasses for structure, nullable, reference, array, blob and
 * string types. Each subclass builds its data bytes in its constructor and passes them with its
 * identifier to the superclass, then keeps the parts it was built from for its getters. Each
 * nested Adapter writes the identifier, the data length and the data bytes. On reading it checks
 * the identifier, throws MalformedBinaryException on a mismatch, and rebuilds the object through a
 * constructor, so the data bytes are recomputed rather than taken from the input.
 */
package com.valvotia.dof.protocol.value;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned24BitPDU;
import com.valvotia.dof.protocol.type.TypeDefinitionPDU;
import com.valvotia.dof.protocol.type.TypeReferencePDU;

import java.util.ArrayList;
import java.util.List;

/**
 * A class with static type definitions.
 *
 */
public class TypeDefinitions {
	// Definition TypeIdentifier Values
	public static final short UINT8_TYPE_IDENTIFIER = 0x00,
			UINT16_TYPE_IDENTIFIER = 0x02,
			UINT32_TYPE_IDENTIFIER = 0x04,
			UINT64_TYPE_IDENTIFIER = 0x06,
			INT8_TYPE_IDENTIFIER = 0x10,
			INT16_TYPE_IDENTIFIER = 0x12,
			INT32_TYPE_IDENTIFIER = 0x14,
			INT64_TYPE_IDENTIFIER = 0x16,
			FLOAT32_TYPE_IDENTIFIER = 0x20,
			FLOAT64_TYPE_IDENTIFIER = 0x22,
			DATETIME_TYPE_IDENTIFIER = 0x40,
			BOOLEAN_TYPE_IDENTIFIER = 0x42,
			STRING_TYPE_IDENTIFIER = 0x31,
			IID_TYPE_IDENTIFIER = 0x44,
			OID_TYPE_IDENTIFIER = 0x46,
			UUID_TYPE_IDENTIFIER = 0x48,
			BLOB_TYPE_IDENTIFIER = 0x49,
			ARRAY_TYPE_IDENTIFIER = 0x4D,
			REFERENCE_TYPE_IDENTIFIER = 0x51,
			NULLABLE_TYPE_IDENTIFIER = 0x53,
			STRUCTURE_TYPE_IDENTIFIER = 0x7801;

	// Primitive type definitions
	public static final TypeDefinitionPDU
			UINT8_TYPE = new TypeDefinitionPDU(new CompressedUnsigned16BitPDU(UINT8_TYPE_IDENTIFIER), null),
			UINT16_TYPE = new TypeDefinitionPDU(new CompressedUnsigned16BitPDU(UINT16_TYPE_IDENTIFIER), null),
			UINT32_TYPE = new TypeDefinitionPDU(new CompressedUnsigned16BitPDU(UINT32_TYPE_IDENTIFIER), null),
			UINT64_TYPE = new TypeDefinitionPDU(new CompressedUnsigned16BitPDU(UINT64_TYPE_IDENTIFIER), null),
			INT8_TYPE = new TypeDefinitionPDU(new CompressedUnsigned16BitPDU(INT8_TYPE_IDENTIFIER), null),
			INT16_TYPE = new TypeDefinitionPDU(new CompressedUnsigned16BitPDU(INT16_TYPE_IDENTIFIER), null),
			INT32_TYPE = new TypeDefinitionPDU(new CompressedUnsigned16BitPDU(INT32_TYPE_IDENTIFIER), null),
			INT64_TYPE = new TypeDefinitionPDU(new CompressedUnsigned16BitPDU(INT64_TYPE_IDENTIFIER), null),
			FLOAT32_TYPE = new TypeDefinitionPDU(new CompressedUnsigned16BitPDU(FLOAT32_TYPE_IDENTIFIER), null),
			FLOAT64_TYPE = new TypeDefinitionPDU(new CompressedUnsigned16BitPDU(FLOAT64_TYPE_IDENTIFIER), null),
			DATETIME_TYPE = new TypeDefinitionPDU(new CompressedUnsigned16BitPDU(DATETIME_TYPE_IDENTIFIER), null),
			BOOLEAN_TYPE = new TypeDefinitionPDU(new CompressedUnsigned16BitPDU(BOOLEAN_TYPE_IDENTIFIER), null),
			IID_TYPE = new TypeDefinitionPDU(new CompressedUnsigned16BitPDU(IID_TYPE_IDENTIFIER), null),
			OID_TYPE = new TypeDefinitionPDU(new CompressedUnsigned16BitPDU(OID_TYPE_IDENTIFIER), null),
			UUID_TYPE = new TypeDefinitionPDU(new CompressedUnsigned16BitPDU(UUID_TYPE_IDENTIFIER), null);

	/**
	 * Structure type whose data is a compressed field count followed by one type reference per
	 * field, in field order.
	 */
	public static class StructureTypePDU extends TypeDefinitionPDU{
		/**
		 * Stored as the list passed in, not a copy, in the same order used to build the data
		 * bytes.
		 */
		private final List<TypeReferencePDU> fieldTypes;

		public StructureTypePDU(List<TypeReferencePDU> fieldTypes) {
			super(new CompressedUnsigned16BitPDU(STRUCTURE_TYPE_IDENTIFIER), buildData(fieldTypes));
			this.fieldTypes = fieldTypes;
		}

		/**
		 * For example, two field references encode as a count of 2 followed by both references; an
		 * empty list encodes only a count of 0.
		 */
		private static byte[] buildData(List<TypeReferencePDU> fieldTypes) {
			PacketWriter writer = new PacketWriter();
			writer.putPDU(new CompressedUnsigned16BitPDU(fieldTypes.size()));
			for(TypeReferencePDU typeReference : fieldTypes) {
				writer.putPDU(typeReference);
			}
			return writer.getBytes();
		}

		public List<TypeReferencePDU> getFieldTypes() {
			return fieldTypes;
		}

		public static StructureTypePDU fromBytes(byte[] bytes) throws BinaryFormatException {
			PacketReader reader = new PacketReader(bytes);
			return reader.nextPDU(StructureTypePDU.class);
		}


		/**
		 * {@link PDUAdapter} for {@link StructureTypePDU}
		 *
		 */
		public static class Adapter implements PDUAdapter<StructureTypePDU> {
			@Override
			public StructureTypePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
				// The identifier is read and compared first; on a match the data length is read
				// and discarded, because the field count that follows says how many references to
				// parse.
				if(reader.nextCompressedUnsigned16Bit().getValue() == STRUCTURE_TYPE_IDENTIFIER) {
					reader.nextCompressedUnsigned16Bit();
					CompressedUnsigned16BitPDU fieldCount = reader.nextCompressedUnsigned16Bit();
					List<TypeReferencePDU> fieldTypes = new ArrayList<>();
					// A count of zero reads nothing further and yields a structure with an empty
					// field list.
					for (int i = 0; i < fieldCount.getValue(); i++) {
						fieldTypes.add(reader.nextPDU(TypeReferencePDU.class));
					}
					return new StructureTypePDU(fieldTypes);
				} else {
					throw new MalformedBinaryException("Invalid Type Identifier");
				}
			}

			@Override
			public void write(PacketWriter writer, StructureTypePDU pdu) {
				// The layout mirrors read: identifier, then the byte size of the data, then the
				// data itself.
				writer.putPDU(new CompressedUnsigned16BitPDU(STRUCTURE_TYPE_IDENTIFIER));
				byte[] data = pdu.getData();
				writer.putPDU(new CompressedUnsigned16BitPDU(data.length));
				writer.putBytes(data);
			}
		}
	}

	/**
	 * Nullable type whose data is exactly the encoded subtype reference.
	 */
	public static class NullableTypePDU extends TypeDefinitionPDU {

		private final TypeReferencePDU subType;

		public NullableTypePDU(TypeReferencePDU subType) {
			// The subtype is encoded here, so a null subtype fails with a NullPointerException
			// before the object exists.
			super(new CompressedUnsigned16BitPDU(NULLABLE_TYPE_IDENTIFIER), subType.toBytes());
			this.subType = subType;
		}

		public TypeReferencePDU getSubType() {
			return subType;
		}

		public static NullableTypePDU fromBytes(byte[] bytes) throws BinaryFormatException {
			PacketReader reader = new PacketReader(bytes);
			return reader.nextPDU(NullableTypePDU.class);
		}


		/**
		 * {@link PDUAdapter} for {@link NullableTypePDU}
		 *
		 */
		public static class Adapter implements PDUAdapter<NullableTypePDU> {
			@Override
			public NullableTypePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
				if(reader.nextCompressedUnsigned16Bit().getValue() == NULLABLE_TYPE_IDENTIFIER) {
					// The data length is read and discarded; the subtype reference is parsed
					// directly from the bytes that follow.
					reader.nextCompressedUnsigned16Bit();
					TypeReferencePDU subType = reader.nextPDU(TypeReferencePDU.class);
					return new NullableTypePDU(subType);
				} else {
					throw new MalformedBinaryException("Invalid Type Identifier");
				}
			}

			@Override
			public void write(PacketWriter writer, NullableTypePDU pdu) {
				writer.putPDU(new CompressedUnsigned16BitPDU(NULLABLE_TYPE_IDENTIFIER));
				writer.putPDU(new CompressedUnsigned16BitPDU(pdu.getData().length));
				writer.putBytes(pdu.getData());
			}
		}
	}


	/**
	 * Reference type whose data is exactly the encoded target type reference; reading and writing
	 * mirror the nullable type and differ only in the identifier.
	 */
	public static class ReferenceTypePDU extends TypeDefinitionPDU {

		private final TypeReferencePDU typeReference;

		public ReferenceTypePDU(TypeReferencePDU typeReference) {
			super(new CompressedUnsigned16BitPDU(REFERENCE_TYPE_IDENTIFIER), typeReference.toBytes());
			this.typeReference = typeReference;
		}

		public TypeReferencePDU getTypeReference() {
			return typeReference;
		}

		public static ReferenceTypePDU fromBytes(byte[] bytes) throws BinaryFormatException {
			PacketReader reader = new PacketReader(bytes);
			return reader.nextPDU(ReferenceTypePDU.class);
		}

		public static class Adapter implements PDUAdapter<ReferenceTypePDU> {
			@Override
			public ReferenceTypePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
				if(reader.nextCompressedUnsigned16Bit().getValue() == REFERENCE_TYPE_IDENTIFIER) {
					// The data length is skipped and the reference is parsed straight from the
					// following bytes.
					reader.nextCompressedUnsigned16Bit();
					TypeReferencePDU typeReference = reader.nextPDU(TypeReferencePDU.class);
					return new ReferenceTypePDU(typeReference);
				} else {
					throw new MalformedBinaryException("Invalid Type Identifier");
				}
			}

			@Override
			public void write(PacketWriter writer, ReferenceTypePDU pdu) {
				writer.putPDU(new CompressedUnsigned16BitPDU(REFERENCE_TYPE_IDENTIFIER));
				writer.putPDU(new CompressedUnsigned16BitPDU(pdu.getData().length));
				writer.putBytes(pdu.getData());
			}
		}
	}


	/**
	 * Array type whose data is the element type reference, then the maximum element count, then a
	 * minimum element count only when that minimum is above zero.
	 */
	public static class ArrayTypePDU extends TypeDefinitionPDU {

		private TypeReferencePDU subtypeReference;
		private final CompressedUnsigned16BitPDU maximumElementCount;
		private final CompressedUnsigned16BitPDU minimumElementCount;

		/**
		 * The counts are validated inside buildData before the superclass receives any bytes, so
		 * an invalid range throws IllegalArgumentException and no object is created.
		 */
		public ArrayTypePDU(TypeReferencePDU subtypeReference, CompressedUnsigned16BitPDU maximumElementCount, CompressedUnsigned16BitPDU minimumElementCount) {
			super(new CompressedUnsigned16BitPDU(ARRAY_TYPE_IDENTIFIER), buildData(subtypeReference, maximumElementCount, minimumElementCount));
			this.subtypeReference = subtypeReference;
			this.maximumElementCount = maximumElementCount;
			this.minimumElementCount = minimumElementCount;
		}

		/**
		 * Creates an array type with a minimum element count of zero.
		 */
		public ArrayTypePDU(TypeReferencePDU elementReference, CompressedUnsigned16BitPDU max) {
			this(elementReference, max, new CompressedUnsigned16BitPDU(0));
		}

		public TypeReferencePDU getSubtypeReference() {
			return subtypeReference;
		}

		public CompressedUnsigned16BitPDU getMaximumElementCount() {
			return maximumElementCount;
		}

		public CompressedUnsigned16BitPDU getMinimumElementCount() {
			return minimumElementCount;
		}

		/**
		 * Checks run in order: null minimum, null maximum, negative values, then min above max.
		 * For example min 5 and max 3 throws "min > max"; min 0 and max 10 gives reference plus
		 * max; min 2 and max 10 gives reference, max, min.
		 */
		private static byte[] buildData(TypeReferencePDU subtypeReference, CompressedUnsigned16BitPDU max, CompressedUnsigned16BitPDU min) {
			if (min == null)
			{
				throw new IllegalArgumentException("min == null");
			}
			if (max == null)
			{
				throw new IllegalArgumentException("max == null");
			}
			if (min.getValue() < 0)
			{
				throw new IllegalArgumentException("min < 0");
			}
			if (max.getValue() < 0)
			{
				throw new IllegalArgumentException("max < 0");
			}
			if (min.getValue() > max.getValue())
			{
				throw new IllegalArgumentException("min > max");
			}
			PacketWriter pb = new PacketWriter();
			pb.putPDU(subtypeReference);
			pb.putPDU(max);
			// Leaving out a zero minimum makes the two-argument constructor and an explicit
			// minimum of zero produce identical bytes.
			if(min != null && min.getValue() > 0) {
				pb.putPDU(min);
			}
			return pb.getBytes();
		}


		public static ArrayTypePDU fromBytes(byte[] bytes) throws BinaryFormatException {
			PacketReader reader = new PacketReader(bytes);
			return reader.nextPDU(ArrayTypePDU.class);
		}


		/**
		 * {@link PDUAdapter} for {@link ArrayTypePDU}
		 *
		 */
		public static class Adapter implements PDUAdapter<ArrayTypePDU> {
			@Override
			public ArrayTypePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
				if (reader.nextCompressedUnsigned16Bit().getValue() == ARRAY_TYPE_IDENTIFIER) {
					CompressedUnsigned16BitPDU length = reader.nextCompressedUnsigned16Bit();
					TypeReferencePDU elementReference = reader.nextPDU(TypeReferencePDU.class);
					CompressedUnsigned16BitPDU maximumLength = reader.nextCompressedUnsigned16Bit();
					CompressedUnsigned16BitPDU minimumLength = null;
					// A minimum is present only when the declared length is larger than the
					// reference and maximum together. If the reference encodes to 2 bytes and the
					// maximum to 1, a length of 3 means no minimum, while 4 means a minimum
					// follows.
					if (length.getValue() > maximumLength.toBytes().length + elementReference.toBytes().length) {
						minimumLength = reader.nextCompressedUnsigned16Bit();
					}
					// Without a minimum the two-argument constructor supplies 0, so
					// getMinimumElementCount never returns null for an array built by read.
					return minimumLength != null
							? new ArrayTypePDU(elementReference, maximumLength, minimumLength)
							: new ArrayTypePDU(elementReference, maximumLength);
				} else {
					throw new MalformedBinaryException("Invalid Type Identifier");
				}
			}

			@Override
			public void write(PacketWriter writer, ArrayTypePDU pdu) {
				writer.putPDU(new CompressedUnsigned16BitPDU(ARRAY_TYPE_IDENTIFIER));
				byte[] data = pdu.getData();
				writer.putPDU(new CompressedUnsigned16BitPDU(data.length));
				writer.putBytes(data);
			}
		}
	}


	/**
	 * Blob type whose data is the maximum length followed by the minimum length, both as
	 * compressed 24-bit values.
	 */
	public static class BlobTypePDU extends TypeDefinitionPDU {

		private final CompressedUnsigned24BitPDU maxBlobLength;
		private final CompressedUnsigned24BitPDU minBlobLength;

		/**
		 * The parameters are (min, max) while the encoding puts max first; passing them swapped
		 * with the true minimum below the true maximum is rejected as "min > max".
		 */
		public BlobTypePDU(CompressedUnsigned24BitPDU min, CompressedUnsigned24BitPDU max) {
			super(new CompressedUnsigned16BitPDU(BLOB_TYPE_IDENTIFIER), buildData(min, max));
			this.maxBlobLength = max;
			this.minBlobLength = min;
		}

		/**
		 * Defaults the minimum to 0; unlike the array type, that zero minimum is still written
		 * into the data.
		 */
		public BlobTypePDU(CompressedUnsigned24BitPDU max) {
			this(new CompressedUnsigned24BitPDU(0), max);
		}

		private static byte[] buildData(CompressedUnsigned24BitPDU min, CompressedUnsigned24BitPDU max) {
			if (min == null)
			{
				throw new IllegalArgumentException("min == null");
			}
			if (max == null)
			{
				throw new IllegalArgumentException("max == null");
			}
			if (min.getValue() < 0)
			{
				throw new IllegalArgumentException("min < 0");
			}
			if (max.getValue() < 0)
			{
				throw new IllegalArgumentException("max < 0");
			}
			if (min.getValue() > max.getValue())
			{
				throw new IllegalArgumentException("min > max");
			}
			PacketWriter pb = new PacketWriter(6);
			pb.putPDU(max);
			// Past the earlier checks min is non-null, so the minimum is appended even when it is
			// zero.
			if(min != null) {
				pb.putPDU(min);
			}
			return pb.getBytes();
		}

		public CompressedUnsigned24BitPDU getMaxBlobLength() {
			return maxBlobLength;
		}

		public CompressedUnsigned24BitPDU getMinBlobLength() {
			return minBlobLength;
		}

		public static BlobTypePDU fromBytes(byte[] bytes) throws BinaryFormatException {
			PacketReader reader = new PacketReader(bytes);
			return reader.nextPDU(BlobTypePDU.class);
		}


		/**
		 * {@link PDUAdapter} for {@link BlobTypePDU}
		 *
		 */
		public static class Adapter implements PDUAdapter<BlobTypePDU> {
			@Override
			public BlobTypePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
				if(reader.nextCompressedUnsigned16Bit().getValue() == BLOB_TYPE_IDENTIFIER) {
					CompressedUnsigned16BitPDU length = reader.nextCompressedUnsigned16Bit();
					CompressedUnsigned24BitPDU maximumBlobLength = reader.nextCompressedUnsigned24Bit();
					CompressedUnsigned24BitPDU minimumBlobLength = null;
					// The minimum is read only when the length exceeds the size of the encoded
					// maximum. If the maximum takes 2 bytes, a length of 2 leaves the minimum at 0
					// through the one-argument constructor; since buildData always writes a
					// minimum, data produced by this class has a larger length and takes this
					// branch.
					if(length.getValue()> maximumBlobLength.toBytes().length) {
						minimumBlobLength = reader.nextCompressedUnsigned24Bit();
					}
					// The constructor takes the minimum first even though it was read second.
					return minimumBlobLength != null
								? new BlobTypePDU(minimumBlobLength, maximumBlobLength)
								: new BlobTypePDU(maximumBlobLength);
				} else {
					throw new MalformedBinaryException("Invalid Type Identifier");
				}
			}

			@Override
			public void write(PacketWriter writer, BlobTypePDU pdu) {
				writer.putPDU(new CompressedUnsigned16BitPDU(BLOB_TYPE_IDENTIFIER));
				writer.putPDU(new CompressedUnsigned16BitPDU(pdu.getData().length));
				writer.putBytes(pdu.getData());
			}
		}
	}


	/**
	 * String type whose data is the maximum character length as a compressed 24-bit value followed
	 * by the MIB enum value as a compressed 16-bit value.
	 */
	public static class GeneralEncodedStringTypePDU extends TypeDefinitionPDU {

		private final CompressedUnsigned24BitPDU maxCharacterLength;

		private final CompressedUnsigned16BitPDU mibEnumValue;

		public GeneralEncodedStringTypePDU(CompressedUnsigned24BitPDU maxCharacterLength, CompressedUnsigned16BitPDU mibEnumValue) {
			// The data is built inline with chained writer calls, in the same order and with the
			// same bytes as buildData.
			super(new CompressedUnsigned16BitPDU(STRING_TYPE_IDENTIFIER), new PacketWriter().putPDU(maxCharacterLength).putPDU(mibEnumValue).getBytes());
			this.maxCharacterLength = maxCharacterLength;
			this.mibEnumValue = mibEnumValue;
		}

		public CompressedUnsigned24BitPDU getMaxCharacterLength() {
			return maxCharacterLength;
		}

		public CompressedUnsigned16BitPDU getMibEnumValue() {
			return mibEnumValue;
		}

		/**
		 * Exposed so the adapter can rebuild the data from stored fields; the order must stay in
		 * step with the constructor and with read.
		 */
		public static byte[] buildData(CompressedUnsigned24BitPDU maxCharacterLength, CompressedUnsigned16BitPDU mibEnumValue) {
			PacketWriter pb = new PacketWriter();
			pb.putPDU(maxCharacterLength);
			pb.putPDU(mibEnumValue);
			return pb.getBytes();
		}

		public static GeneralEncodedStringTypePDU fromBytes(byte[] bytes) throws BinaryFormatException {
			PacketReader reader = new PacketReader(bytes);
			return reader.nextPDU(GeneralEncodedStringTypePDU.class);
		}

		/**
		 * {@link PDUAdapter} for {@link GeneralEncodedStringTypePDU}
		 *
		 */
		public static class Adapter implements PDUAdapter<GeneralEncodedStringTypePDU> {
			@Override
			public GeneralEncodedStringTypePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
				if(reader.nextCompressedUnsigned16Bit().getValue() == STRING_TYPE_IDENTIFIER) {
					// The data length is discarded; both fields follow in a fixed order with no
					// optional part.
					reader.nextCompressedUnsigned16Bit().getValue();
					CompressedUnsigned24BitPDU maxCharacterLength = reader.nextCompressedUnsigned24Bit();
					CompressedUnsigned16BitPDU mibEnumValue = reader.nextCompressedUnsigned16Bit();
					return new GeneralEncodedStringTypePDU(maxCharacterLength, mibEnumValue);
				} else {
					throw new MalformedBinaryException("Invalid Type Identifier");
				}
			}

			@Override
			public void write(PacketWriter writer, GeneralEncodedStringTypePDU pdu) {
				writer.putPDU(new CompressedUnsigned16BitPDU(STRING_TYPE_IDENTIFIER));
				// The data is rebuilt from the stored fields rather than taken from getData,
				// giving the same bytes as the constructor, so the written length matches.
				byte[] dataBytes = GeneralEncodedStringTypePDU.buildData(pdu.maxCharacterLength, pdu.mibEnumValue);
				writer.putPDU(new CompressedUnsigned16BitPDU(dataBytes.length));
				writer.putBytes(dataBytes);
			}
		}
	}
}
