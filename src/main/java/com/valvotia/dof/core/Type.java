package com.valvotia.dof.core;

import com.valvotia.dof.core.types.ArrayType;
import com.valvotia.dof.core.types.BlobType;
import com.valvotia.dof.core.types.BooleanType;
import com.valvotia.dof.core.types.DateTimeType;
import com.valvotia.dof.core.types.Float32Type;
import com.valvotia.dof.core.types.Float64Type;
import com.valvotia.dof.core.types.GuidType;
import com.valvotia.dof.core.types.Int16Type;
import com.valvotia.dof.core.types.Int32Type;
import com.valvotia.dof.core.types.Int64Type;
import com.valvotia.dof.core.types.Int8Type;
import com.valvotia.dof.core.types.NullableType;
import com.valvotia.dof.core.types.StringType;
import com.valvotia.dof.core.types.StructureType;
import com.valvotia.dof.core.types.UInt16Type;
import com.valvotia.dof.core.types.UInt32Type;
import com.valvotia.dof.core.types.UInt64Type;
import com.valvotia.dof.core.types.UInt8Type;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.type.TypeDefinitionPDU;
import com.valvotia.dof.protocol.value.TypeDefinitions;

import java.util.List;

/**
 * Base of all value types. create maps a type definition PDU to a Type: fixed-size primitives and
 * GUID reuse a shared INSTANCE, while string, blob, structure, array and nullable types are built
 * from the PDU's own fields.
 */
public abstract class Type {

	/**
	 * Returns true if the provided {@link Value} is valid for this {@link Type},
	 * false otherwise.
	 * 
	 * @param value
	 */
	public abstract boolean isValid(Value value);

	/**
	 * Returns the {@link TypeDefinitionPDU} representation of this {@link Type};
	 * if this {@link Type} is already represented by the provided
	 * {@link TypeDefinitionPDU}, then the index for that {@link TypeDefinitionPDU}
	 * is returned, else a new {@link TypeDefinitionPDU} representation of this
	 * {@link Type} is added to the list and the appended position index is
	 * returned.
	 * 
	 * @param typeList
	 */
	public abstract short addTypeDefinition(List<TypeDefinitionPDU> typeList);

	/**
	 * Returns a new Value which is of this Type, and whose data is composed of the
	 * bytes read.
	 * 
	 * @param reader
	 */
	public abstract Value getValue(PacketReader reader);

	/**
	 * Returns a new Type from the provided TypeDefinition PDU.
	 * 
	 * @param pdu
	 * @param typeList
	 */
	public static Type create(TypeDefinitionPDU pdu, List<TypeDefinitionPDU> typeList) {
		Type t;

		// An identifier with no case here ends in IllegalArgumentException, so a new identifier in
		// TypeDefinitions also needs a case.
		switch (pdu.getTypeIdentifier().getValue()) {
			case TypeDefinitions.UINT8_TYPE_IDENTIFIER:
				t = UInt8Type.INSTANCE;
				break;

			case TypeDefinitions.UINT16_TYPE_IDENTIFIER:
				t = UInt16Type.INSTANCE;
				break;

			case TypeDefinitions.UINT32_TYPE_IDENTIFIER:
				t = UInt32Type.INSTANCE;
				break;

			case TypeDefinitions.UINT64_TYPE_IDENTIFIER:
				t = UInt64Type.INSTANCE;
				break;

			case TypeDefinitions.INT8_TYPE_IDENTIFIER:
				t = Int8Type.INSTANCE;
				break;

			case TypeDefinitions.INT16_TYPE_IDENTIFIER:
				t = Int16Type.INSTANCE;
				break;

			case TypeDefinitions.INT32_TYPE_IDENTIFIER:
				t = Int32Type.INSTANCE;
				break;

			case TypeDefinitions.INT64_TYPE_IDENTIFIER:
				t = Int64Type.INSTANCE;
				break;

			case TypeDefinitions.DATETIME_TYPE_IDENTIFIER:
				t = DateTimeType.INSTANCE;
				break;

			case TypeDefinitions.FLOAT32_TYPE_IDENTIFIER:
				t = Float32Type.INSTANCE;
				break;

			case TypeDefinitions.FLOAT64_TYPE_IDENTIFIER:
				t = Float64Type.INSTANCE;
				break;

			case TypeDefinitions.BOOLEAN_TYPE_IDENTIFIER:
				t = BooleanType.INSTANCE;
				break;

			case TypeDefinitions.STRING_TYPE_IDENTIFIER:
				t = StringType.create(pdu);
				break;

			case TypeDefinitions.UUID_TYPE_IDENTIFIER:
				t = GuidType.INSTANCE;
				break;

			case TypeDefinitions.STRUCTURE_TYPE_IDENTIFIER:
				t = StructureType.create(pdu, typeList);
				break;

			case TypeDefinitions.ARRAY_TYPE_IDENTIFIER:
				t = ArrayType.create(pdu, typeList);
				break;

			case TypeDefinitions.NULLABLE_TYPE_IDENTIFIER:
				t = NullableType.create(pdu, typeList);
				break;

			case TypeDefinitions.BLOB_TYPE_IDENTIFIER:
				t = BlobType.create(pdu);
				break;

			case TypeDefinitions.REFERENCE_TYPE_IDENTIFIER:
				// Reference type: resolve the referenced definition from the type list
				t = create(resolveReference(pdu, typeList), typeList);
				break;

			// Reference definitions are resolved before this point, so reaching here means the
			// identifier is unknown and nothing is returned.
			default:
				throw new IllegalArgumentException("Unknown Type Identifier.");
		}

		return t;
	}

	/**
	 * Follows a chain of reference definitions until it reaches one that is not a reference, and
	 * returns that definition. hops caps the chain so that a cycle throws instead of looping
	 * forever. With 3 list entries, the fifth dereference throws. A reference with a null list
	 * cannot be resolved, so it also throws.
	 */
	private static TypeDefinitionPDU resolveReference(TypeDefinitionPDU pdu, List<TypeDefinitionPDU> typeList) {
		TypeDefinitionPDU target = pdu;
		int hops = 0;
		while (target.getTypeIdentifier().getValue() == TypeDefinitions.REFERENCE_TYPE_IDENTIFIER) {
			if (typeList == null || hops++ > typeList.size())
				throw new IllegalArgumentException("Circular Type Reference.");
			// The reference index is read by re-parsing this definition's bytes as a
			// ReferenceTypePDU.
			TypeDefinitions.ReferenceTypePDU refTypePDU = TypeDefinitions.ReferenceTypePDU.fromBytes(target.toBytes());
			int index = refTypePDU.getTypeReference().getValue();
			// The index must fall inside typeList. A negative or past-end index throws before get
			// is called.
			if (index < 0 || index >= typeList.size())
				throw new IllegalArgumentException("Type Reference out of range.");
			target = typeList.get(index);
		}
		return target;
	}

}
