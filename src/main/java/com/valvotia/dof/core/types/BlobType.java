/*
 * Describes a byte-string type limited by a minimum and maximum length, and maps it to and from
 * the type-definition table. The constructors enforce the bounds, and create rebuilds an instance
 * from a table entry. getValue reads the bytes through BlobValue, and isValid checks a decoded
 * value against the bounds.
 */
package com.valvotia.dof.core.types;

import com.valvotia.dof.core.Type;
import com.valvotia.dof.core.Value;
import com.valvotia.dof.core.values.BlobValue;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.type.CompressedUnsigned24BitPDU;
import com.valvotia.dof.protocol.type.TypeDefinitionPDU;
import com.valvotia.dof.protocol.value.TypeDefinitions;

import java.util.List;

public class BlobType extends Type {

    //***
    //*** Private vars
    //***
    private final int MAXSIZE = 4194303;    //2^22-1
    private final int minLength;
    private final int maxLength;



    //***
    //*** Constructor
    //***
    public BlobType(int maxLength) {
        // Uses a zero minimum, e.g. new BlobType(16) accepts 0 to 16 bytes.
        this(0, maxLength);
    }

    public BlobType(int minLength, int maxLength) {
        if (minLength < 0 || maxLength < 0 || minLength > maxLength) { throw new IllegalArgumentException("minLength < 0 || maxLength < 0 || minLength > maxLength"); }
        // Runs after the ordering test, so a maxLength above the ceiling fails here even when the
        // bounds are otherwise consistent.
        if (maxLength > MAXSIZE) { throw new IllegalArgumentException("maxLength cannot exceed 4194303"); }

        this.minLength = minLength;
        this.maxLength = maxLength;
    }



    //***
    //*** Getters
    //***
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
        // Here the minimum comes before the maximum, unlike ArrayType. There is no subtype, so
        // this entry refers to nothing else in the list.
        TypeDefinitionPDU pdu = new TypeDefinitions.BlobTypePDU(new CompressedUnsigned24BitPDU(minLength), new CompressedUnsigned24BitPDU(maxLength));

        // An equal blob definition already in the list is reused instead of being added twice.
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
        // BlobValue.create receives no bounds, so lengths are checked only by isValid.
        return BlobValue.create(reader);
    }



    //***
    //*** Validators
    //***
    @Override
    public boolean isValid(Value value) {
        if (value instanceof BlobValue) {
            BlobValue blobValue = (BlobValue) value;

            // Both ends are inclusive: with bounds 2..4, lengths 2, 3 and 4 pass, while 1 and 5
            // fail.
            if (blobValue.get().length >= minLength && blobValue.get().length <= maxLength) {
                return true;                                                                            // All requirements met: valid blob value.
            }
        }
        return false;                                                                                   // Fall-through: invalid blob value.
    }



    //***
    //*** Factory
    //***
    public static Type create(TypeDefinitionPDU pdu) {
        TypeDefinitions.BlobTypePDU blobTypePDU = TypeDefinitions.BlobTypePDU.fromBytes(pdu.toBytes());

        // The decoded bounds pass through the constructor checks, so out-of-range values in a
        // received definition throw IllegalArgumentException.
        return new BlobType(blobTypePDU.getMinBlobLength().getValue(), blobTypePDU.getMaxBlobLength().getValue());
    }



    //***
    //*** Equals & Hashcode & Tostring
    //***
    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        BlobType blobType = (BlobType) o;

        // Equality and hashCode use only the two bounds.
        if (minLength != blobType.minLength) { return false; }
        return maxLength == blobType.maxLength;
    }

    @Override
    public int hashCode() {
        int result = minLength;
        result = 31 * result + maxLength;
        return result;
    }

    @Override
    public String toString() {
        return "BlobType{" +
                "minLength=" + minLength +
                ", maxLength=" + maxLength +
                '}';
    }
}
