/*
 * Describes a method by its item identifier and the type references of its input and output
 * parameters, and converts that description to and from bytes through the nested Adapter. The wire
 * form is the identifier, then a one-byte count followed by that many input type references, then
 * a one-byte count followed by that many output type references. Read and write walk the fields in
 * this same order. Equality and hashing compare the encoded bytes, so the order of parameters
 * within each list matters.
 */
package com.valvotia.dof.protocol.oap;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.type.TypeReferencePDU;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MethodPDU extends ProtocolDataUnit {

    private final ItemIdentifierPDU methodIdentifier;
    private final List<TypeReferencePDU> methodInputParameterTypes;
    private final List<TypeReferencePDU> methodOutputParameterTypes;

    /**
     * Only the identifier is checked. The two lists are stored as given, without copying, and
     * write calls size() on both.
     */
    public MethodPDU(ItemIdentifierPDU methodIdentifier, List<TypeReferencePDU> methodInputParameterTypes,
            List<TypeReferencePDU> methodOutputParameterTypes) {

        if (methodIdentifier == null) {
            throw new IllegalArgumentException("methodIdentifier == null");
        }

        this.methodIdentifier = methodIdentifier;
        this.methodInputParameterTypes = methodInputParameterTypes;
        this.methodOutputParameterTypes = methodOutputParameterTypes;
    }

    public ItemIdentifierPDU getMethodIdentifier() {
        return methodIdentifier;
    }

    public List<TypeReferencePDU> getMethodInputParameterTypes() {
        return methodInputParameterTypes;
    }

    public List<TypeReferencePDU> getMethodOutputParameterTypes() {
        return methodOutputParameterTypes;
    }

    @Override
    public int hashCode() {
        // Hashing the encoding keeps hashCode consistent with the byte-based equals, including
        // list order.
        return Arrays.hashCode(this.toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean same = false;
        if (this == obj) {
            same = true;
        }
        else if (obj != null && obj instanceof MethodPDU) {
            MethodPDU other = (MethodPDU) obj;
            same = Arrays.equals(this.toBytes(), other.toBytes());
        }
        return same;
    }

    public static MethodPDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(MethodPDU.class);
    }

    public static class Adapter implements PDUAdapter<MethodPDU> {

        @Override
        public MethodPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            ItemIdentifierPDU methodIdentifier = reader.nextPDU(ItemIdentifierPDU.class);

            // Example: two inputs and no outputs encode as identifier, 0x02, two type references,
            // 0x00. A count of 0 leaves the list empty rather than null.
            int methodInputParameterCount = reader.nextByte();
            List<TypeReferencePDU> methodInputParameterList = new ArrayList<>();
            for (int i = 0; i < methodInputParameterCount; i++) {
                methodInputParameterList.add(reader.nextPDU(TypeReferencePDU.class));
            }

            // The output count can only be read after every input reference, because each type
            // reference's length is known only by parsing it.
            int methodOutputParameterCount = reader.nextByte();
            List<TypeReferencePDU> methodOutputParameterList = new ArrayList<>();
            for (int i = 0; i < methodOutputParameterCount; i++) {
                methodOutputParameterList.add(reader.nextPDU(TypeReferencePDU.class));
            }

            // Lists built here are new ArrayLists, so a decoded MethodPDU shares no list with the
            // reader.
            return new MethodPDU(methodIdentifier, methodInputParameterList, methodOutputParameterList);
        }

        @Override
        public void write(PacketWriter writer, MethodPDU pdu) {
            writer.putPDU(pdu.methodIdentifier);

            // Each count takes a single byte, so this encoding only describes lists whose size
            // fits in one byte.
            writer.putByte(pdu.methodInputParameterTypes.size());
            for (TypeReferencePDU t : pdu.methodInputParameterTypes) {
                writer.putPDU(t);
            }

            writer.putByte(pdu.methodOutputParameterTypes.size());
            for (TypeReferencePDU t : pdu.methodOutputParameterTypes) {
                writer.putPDU(t);
            }
        }
    }
}
