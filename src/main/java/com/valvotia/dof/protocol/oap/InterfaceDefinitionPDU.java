/*
 * Holds an interface definition and converts it to and from bytes through the nested Adapter. The
 * encoding is the type context followed by four sections: properties, events, methods and
 * exceptions. Each section is a compressed 16-bit count followed by that many elements. Read and
 * write walk the sections in the same fixed order, so adding or reordering a section must change
 * both. Equality and hashing compare the serialized bytes.
 */
package com.valvotia.dof.protocol.oap;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;
import com.valvotia.dof.protocol.type.TypeContextPDU;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The definition of an interface: its type context, then the counted lists of its properties, events, methods and
 * exceptions.
 */
public class InterfaceDefinitionPDU extends ProtocolDataUnit {

    private final TypeContextPDU typeContext;
    private final List<PropertyPDU> propertyList;
    private final List<EventPDU> eventList;
    private final List<MethodPDU> methodList;
    private final List<ExceptionPDU> exceptionList;

    /**
     * Keeps the given lists by reference, without copying or checking them, so later changes the
     * caller makes are seen by this object.
     */
    public InterfaceDefinitionPDU(TypeContextPDU typeContext, List<PropertyPDU> propertyList, List<EventPDU> eventList,
            List<MethodPDU> methodList, List<ExceptionPDU> exceptionList) {
        this.typeContext = typeContext;
        this.propertyList = propertyList;
        this.eventList = eventList;
        this.methodList = methodList;
        this.exceptionList = exceptionList;
    }

    public TypeContextPDU getTypeContext() {
        return typeContext;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this definition.
     */
    public List<PropertyPDU> getPropertyList() {
        return propertyList;
    }

    public List<EventPDU> getEventList() {
        return eventList;
    }

    public List<MethodPDU> getMethodList() {
        return methodList;
    }

    public List<ExceptionPDU> getExceptionList() {
        return exceptionList;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean same = false;
        if (this == obj) {
            same = true;
        }
        else if (obj != null && obj instanceof InterfaceDefinitionPDU) {
            InterfaceDefinitionPDU other = (InterfaceDefinitionPDU) obj;
            // Two definitions are equal when their encodings match, which also depends on the
            // order of elements in each list.
            same = Arrays.equals(this.toBytes(), other.toBytes());
        }
        return same;
    }

    public static InterfaceDefinitionPDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(InterfaceDefinitionPDU.class);
    }

    public static class Adapter implements PDUAdapter<InterfaceDefinitionPDU> {

        @Override
        public InterfaceDefinitionPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // The type context comes first; it and every element are read without passing the
            // PDUContext on.
            TypeContextPDU typeContext = reader.nextPDU(TypeContextPDU.class);

            // Each count bounds its loop: a count of zero yields an empty list, and elements are
            // read back to back with no separators. Example: counts 2, 0, 1, 0 read two
            // properties, no events, one method and no exceptions.
            int propertyCount = reader.nextCompressedUnsigned16Bit().getValue();
            List<PropertyPDU> propertyList = new ArrayList<>();
            for (int i = 0; i < propertyCount; i++) {
                propertyList.add(reader.nextPDU(PropertyPDU.class));
            }

            int eventCount = reader.nextCompressedUnsigned16Bit().getValue();
            List<EventPDU> eventList = new ArrayList<>();
            for (int i = 0; i < eventCount; i++) {
                eventList.add(reader.nextPDU(EventPDU.class));
            }

            int methodCount = reader.nextCompressedUnsigned16Bit().getValue();
            List<MethodPDU> methodList = new ArrayList<>();
            for (int i = 0; i < methodCount; i++) {
                methodList.add(reader.nextPDU(MethodPDU.class));
            }

            int exceptionCount = reader.nextCompressedUnsigned16Bit().getValue();
            List<ExceptionPDU> exceptionList = new ArrayList<>();
            for (int i = 0; i < exceptionCount; i++) {
                exceptionList.add(reader.nextPDU(ExceptionPDU.class));
            }

            return new InterfaceDefinitionPDU(typeContext, propertyList, eventList, methodList, exceptionList);
        }

        @Override
        public void write(PacketWriter writer, InterfaceDefinitionPDU pdu) {
            writer.putPDU(pdu.typeContext);

            // Each count is taken from its list's size just before that list's elements, so the
            // reader's loops consume exactly the elements written.
            writer.putPDU(new CompressedUnsigned16BitPDU(pdu.propertyList.size()));
            for (PropertyPDU p : pdu.propertyList) {
                writer.putPDU(p);
            }

            writer.putPDU(new CompressedUnsigned16BitPDU(pdu.eventList.size()));
            for (EventPDU e : pdu.eventList) {
                writer.putPDU(e);
            }

            writer.putPDU(new CompressedUnsigned16BitPDU(pdu.methodList.size()));
            for (MethodPDU m : pdu.methodList) {
                writer.putPDU(m);
            }

            // Exceptions are the last section, matching the last loop in read.
            writer.putPDU(new CompressedUnsigned16BitPDU(pdu.exceptionList.size()));
            for (ExceptionPDU e : pdu.exceptionList) {
                writer.putPDU(e);
            }
        }
    }
}
