/*
 * Describes a bounded list type whose elements all share one element type, and links it to the
 * type-definition table used on the wire. addTypeDefinition registers the element type first. It
 * then adds this array's entry, which refers to the element type by its index in the list. create
 * works the other way: it resolves that index against the same list and rebuilds the element type
 * recursively. getValue leaves element decoding to ArrayValue, and isValid checks a decoded value
 * against the count bounds and the element type.
 */
package com.valvotia.dof.core.types;

import com.valvotia.dof.core.Type;
import com.valvotia.dof.core.Value;
import com.valvotia.dof.core.values.ArrayValue;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;
import com.valvotia.dof.protocol.type.TypeDefinitionPDU;
import com.valvotia.dof.protocol.type.TypeReferencePDU;
import com.valvotia.dof.protocol.value.TypeDefinitions;

import java.util.List;

public class ArrayType extends Type {

    //***
    //*** Private vars
    //***
    private final Type subType;
    /**
     * Inclusive bounds on the element count. The constructor guarantees 0 <= minLength <=
     * maxLength.
     */
    private final int minLength;
    private final int maxLength;



    //***
    //*** Constructor
    //***
    public ArrayType(Type subType, int maxLength) {
        // Passing only a maximum allows zero up to that many elements, e.g. new ArrayType(t, 5)
        // accepts 0 to 5 elements.
        this(subType, 0, maxLength);
    }

    public ArrayType(Type subType, int minLength, int maxLength) {
        if (subType == null) { throw new IllegalArgumentException("subtype == null"); }
        // Equal bounds are allowed and fix the length exactly, e.g. (t, 3, 3); (t, 4, 2) is
        // rejected.
        if (minLength < 0 || maxLength < 0 || minLength > maxLength) { throw new IllegalArgumentException("minLength < 0 || maxLength < 0 || minLength > maxLength"); }

        this.subType = subType;
        this.minLength = minLength;
        this.maxLength = maxLength;
    }



    //***
    //*** Getters
    //***
    public Type getSubType() {
        return subType;
    }

    public int getMinLength() {
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }



    //***
    //*** Core
    //***
    @Override
    public short addTypeDefinition(List<TypeDefinitionPDU> typeDefList) {
        // The element type must be in the list before this entry so its index can be embedded as
        // the reference; nested arrays recurse the same way.
        short referenceIndex = subType.addTypeDefinition(typeDefList);
        // The PDU takes the maximum count before the minimum; keep this argument order when
        // editing.
        TypeDefinitionPDU pdu = new TypeDefinitions.ArrayTypePDU(new TypeReferencePDU(referenceIndex), new CompressedUnsigned16BitPDU(maxLength), new CompressedUnsigned16BitPDU(minLength));

        // Reuse depends on the PDU's equals: an identical array definition already in the list is
        // returned instead of being added again. List indexes are narrowed to short.
        if (typeDefList.contains(pdu)) {
            return (short) typeDefList.indexOf(pdu);
        }
        else {
            typeDefList.add(pdu);
            return (short) (typeDefList.size() - 1);
        }
    }

    @Override
    public Value getValue(PacketReader reader) {
        // ArrayValue decodes the elements with the element type; the count bounds are applied only
        // by isValid.
        return ArrayValue.create(reader, subType);
    }



    //***
    //*** Validators
    //***
    @Override
    public boolean isValid(Value value) {
        if (value instanceof ArrayValue) {
            ArrayValue arrayValue = (ArrayValue) value;

            // With bounds 1..3, an empty array fails here and a two-element array goes on to the
            // element checks.
            if (arrayValue.get().size() >= minLength && arrayValue.get().size() <= maxLength) {                     // The array length must be within the tolerances defined.
                for (Value element : arrayValue.get()) {                                                            // Each of the toplevel array values must be valid according to the subtype.
                    // The first element the subtype rejects ends the scan with false.
                    if (!subType.isValid(element)) {
                        return false;
                    }
                }
                return true;                                                                                        // All requirements met: valid array value.
            }
        }
        return false;                                                                                               // Fall-through: invalid array value.
    }



    //***
    //*** Factory
    //***
    public static Type create(TypeDefinitionPDU pdu, List<TypeDefinitionPDU> contextList) {
        // The generic PDU is re-parsed from its bytes as an array PDU to reach its fields.
        TypeDefinitions.ArrayTypePDU arrayTypePDU = TypeDefinitions.ArrayTypePDU.fromBytes(pdu.toBytes());
        // The subtype reference is an index into contextList, the same kind of table that
        // addTypeDefinition fills; the element type is built recursively from that entry.
        Type subType = Type.create(contextList.get(arrayTypePDU.getSubtypeReference().getValue()), contextList);

        // The decoded bounds pass through the constructor checks, so a definition with minimum
        // above maximum throws IllegalArgumentException.
        return new ArrayType(subType, arrayTypePDU.getMinimumElementCount().getValue(), arrayTypePDU.getMaximumElementCount().getValue());
    }



    //***
    //*** Equals & Hashcode & Tostring
    //***
    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        ArrayType arrayType = (ArrayType) o;

        // Equal only when both bounds and the element types match; hashCode combines the same
        // three fields.
        return minLength == arrayType.minLength && maxLength == arrayType.maxLength && subType.equals(arrayType.subType);
    }

    @Override
    public int hashCode() {
        int result = subType.hashCode();
        result = 31 * result + minLength;
        result = 31 * result + maxLength;
        return result;
    }

    @Override
    public String toString() {
        return "ArrayType{" +
                "subType=" + subType +
                ", minLength=" + minLength +
                ", maxLength=" + maxLength +
                '}';
    }
}
