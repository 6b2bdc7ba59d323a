/*
 * Holds the description of one interface: its ID plus lists of properties, events, methods and
 * exceptions, each item carrying an item ID and parameter types. Definitions come from a Builder,
 * which keeps item IDs unique across all four kinds, or from create, which turns a decoded
 * InterfaceDefinitionPDU back into objects by resolving its type context first. getPDU goes the
 * other way. It gathers every type the items use and registers each into one shared list of type
 * definitions. It then writes each item with references into that list. Lookups by item ID scan
 * the lists linearly.
 */
package com.valvotia.dof.core;

import com.valvotia.dof.core.interfaces.Event;
import com.valvotia.dof.core.interfaces.Exception;
import com.valvotia.dof.core.interfaces.Method;
import com.valvotia.dof.core.interfaces.Property;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.oap.EventPDU;
import com.valvotia.dof.protocol.oap.ExceptionPDU;
import com.valvotia.dof.protocol.oap.InterfaceDefinitionPDU;
import com.valvotia.dof.protocol.oap.ItemIdentifierPDU;
import com.valvotia.dof.protocol.oap.MethodPDU;
import com.valvotia.dof.protocol.oap.PropertyPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;
import com.valvotia.dof.protocol.type.TypeContextPDU;
import com.valvotia.dof.protocol.type.TypeDefinitionPDU;
import com.valvotia.dof.protocol.type.TypeReferencePDU;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InterfaceDefinition {

    /**
     * Both fields stay null until the first getPDU call. typeList records every type the items
     * use, in item order and with duplicates. contextMap maps each type to the short reference
     * returned when its definition was added.
     */
    private Map<Type, Short> contextMap;
    private List<Type> typeList;

    private final InterfaceID iid;
    private final List<Property> properties;
    private final List<Event> events;
    private final List<Method> methods;
    private final List<Exception> exceptions;

    /**
     * Private, so instances come only from create or Builder.build. The lists are stored as given,
     * and getPDU later sorts them in place.
     */
    private InterfaceDefinition(InterfaceID iid, List<Property> properties, List<Event> events, List<Method> methods, List<Exception> exceptions) {
        this.iid = iid;
        this.properties = properties;
        this.events = events;
        this.methods = methods;
        this.exceptions = exceptions;
    }

    /**
     * Runs its body only while both fields are null, so later getPDU calls reuse the cached
     * typeList. It sorts the four item lists in place, which also changes the order the getters
     * return. It then appends types in a fixed order: property types, event parameters, method
     * inputs then outputs, and exception parameters. That order is the order in which getPDU adds
     * definitions.
     */
    private void createContextList(List<Property> properties, List<Event> events, List<Method> methods, List<Exception> exceptions) {
        if (contextMap == null && typeList == null) {
            contextMap = new HashMap<Type, Short>();
            typeList = new ArrayList<Type>();
            Collections.sort(properties);
            Collections.sort(events);
            Collections.sort(methods);
            Collections.sort(exceptions);
            for (Property p : properties) {
                typeList.add(p.getType());
            }
            for (Event e : events) {
                for (Type t : e.getParameters()) {
                    typeList.add(t);
                }
            }
            for (Method m : methods) {
                for (Type t : m.getInputParameters()) {
                    typeList.add(t);
                }
                for (Type t : m.getOutputParameters()) {
                    typeList.add(t);
                }
            }
            for (Exception e : exceptions) {
                for (Type t : e.getParameters()) {
                    typeList.add(t);
                }
            }
        }
    }

    public InterfaceID getIID() {
        return iid;
    }

    public List<Property> getProperties() {
        return properties;
    }

    public List<Event> getEvents() {
        return events;
    }

    public List<Method> getMethods() {
        return methods;
    }

    public List<Exception> getExceptions() {
        return exceptions;
    }

    /**
     * Returns the first property whose item ID matches, or null when none does. The Builder keeps
     * IDs unique, but create performs no such check.
     */
    public Property getProperty(int itemID) {
        for (Property property : properties) {
            if (property.getItemID() == itemID) {
                return property;
            }
        }
        return null;
    }

    public Event getEvent(int itemID) {
        for (Event event : events) {
            if (event.getItemID() == itemID) {
                return event;
            }
        }
        return null;
    }

    public Method getMethod(int itemID) {
        for (Method method : methods) {
            if (method.getItemID() == itemID) {
                return method;
            }
        }
        return null;
    }

    public Exception getException(int itemID) {
        for (Exception exception : exceptions) {
            if (exception.getItemID() == itemID) {
                return exception;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "InterfaceDefinition{" +
                "iid=" + iid +
                ", properties=" + properties +
                ", events=" + events +
                ", methods=" + methods +
                ", exceptions=" + exceptions +
                '}';
    }

    /**
     * A fresh contextMap is built on every call. Each cached type is handed the shared typeDefList
     * through addTypeDefinition, and the returned short becomes the reference written in every
     * TypeReferencePDU for that type. A type listed more than once is added each time, and the map
     * keeps the value from the last call. Items are written in sorted order, with item IDs as
     * compressed 16-bit values, and typeDefList becomes the PDU's type context.
     */
    public InterfaceDefinitionPDU getPDU() {
        createContextList(properties, events, methods, exceptions);
        contextMap = new HashMap<Type, Short>();
        List<TypeDefinitionPDU> typeDefList = new ArrayList<TypeDefinitionPDU>();
        for (Type t : typeList) {
            contextMap.put(t, t.addTypeDefinition(typeDefList));
        }
        List<PropertyPDU> propertyPDUs = new ArrayList<PropertyPDU>();
        for (Property p : properties) {
            // Properties carry access flags and a single type reference instead of a parameter
            // list.
            propertyPDUs.add(new PropertyPDU(new ItemIdentifierPDU(new CompressedUnsigned16BitPDU(p.getItemID())), p.isWritable(), p.isReadable(), new TypeReferencePDU(contextMap.get(p.getType()))));
        }
        List<EventPDU> eventPDUs = new ArrayList<EventPDU>();
        for (Event e : events) {
            List<TypeReferencePDU> refList = new ArrayList<TypeReferencePDU>();
            for (Type t : e.getParameters()) {
                refList.add(new TypeReferencePDU(contextMap.get(t)));
            }
            eventPDUs.add(new EventPDU(new ItemIdentifierPDU(new CompressedUnsigned16BitPDU(e.getItemID())), refList));
        }
        List<MethodPDU> methodPDUs = new ArrayList<MethodPDU>();
        for (Method m : methods) {
            List<TypeReferencePDU> inputRefList = new ArrayList<TypeReferencePDU>();
            for (Type t : m.getInputParameters()) {
                inputRefList.add(new TypeReferencePDU(contextMap.get(t)));
            }
            List<TypeReferencePDU> outputRefList = new ArrayList<TypeReferencePDU>();
            for (Type t : m.getOutputParameters()) {
                outputRefList.add(new TypeReferencePDU(contextMap.get(t)));
            }
            // Inputs and outputs get separate reference lists, matching the two parameter lists
            // gathered in createContextList.
            methodPDUs.add(new MethodPDU(new ItemIdentifierPDU(new CompressedUnsigned16BitPDU(m.getItemID())), inputRefList, outputRefList));
        }
        List<ExceptionPDU> exceptionPDUs = new ArrayList<ExceptionPDU>();
        for (Exception e : exceptions) {
            List<TypeReferencePDU> refList = new ArrayList<TypeReferencePDU>();
            for (Type t : e.getParameters()) {
                refList.add(new TypeReferencePDU(contextMap.get(t)));
            }
            exceptionPDUs.add(new ExceptionPDU(new ItemIdentifierPDU(new CompressedUnsigned16BitPDU(e.getItemID())), refList));
        }
        return new InterfaceDefinitionPDU(new TypeContextPDU(typeDefList), propertyPDUs, eventPDUs, methodPDUs, exceptionPDUs);
    }

    /**
     * Decodes the first InterfaceDefinitionPDU from the bytes. The iid is not part of that
     * encoding, so the caller must supply it.
     */
    public static InterfaceDefinition create(byte[] bytes, InterfaceID iid) {
        return create(new PacketReader(bytes).nextPDU(InterfaceDefinitionPDU.class), iid);
    }

    /**
     * Rebuilds objects in dependency order. Every type definition becomes a Type first, and each
     * is given the whole raw definition list so it can refer to other entries. The resulting
     * typeContextList is then passed to every item so its type references resolve against the same
     * context.
     */
    public static InterfaceDefinition create(InterfaceDefinitionPDU pdu, InterfaceID iid) {
        final List<Type> typeContextList = new ArrayList<Type>();

        for (TypeDefinitionPDU typePDU : pdu.getTypeContext().getTypeList()) {
            typeContextList.add(Type.create(typePDU, pdu.getTypeContext().getTypeList()));
        }

        final List<Property> propertyList = new ArrayList<Property>();
        for (PropertyPDU propertyPDU : pdu.getPropertyList()) {
            propertyList.add(Property.create(propertyPDU, typeContextList));
        }

        final List<Event> eventList = new ArrayList<Event>();
        for (EventPDU eventPDU : pdu.getEventList()) {
            eventList.add(Event.create(eventPDU, typeContextList));
        }

        final List<Method> methodList = new ArrayList<Method>();
        for (MethodPDU methodPDU : pdu.getMethodList()) {
            methodList.add(Method.create(methodPDU, typeContextList));
        }

        final List<Exception> exceptionList = new ArrayList<Exception>();
        for (ExceptionPDU exceptionPDU : pdu.getExceptionList()) {
            exceptionList.add(Exception.create(exceptionPDU, typeContextList));
        }

        return new InterfaceDefinition(iid, propertyList, eventList, methodList, exceptionList);
    }

    /**
     * A single itemIDs set is shared by all four kinds, so a method cannot reuse an ID already
     * taken by a property, event or exception. A duplicate throws IllegalArgumentException before
     * anything is added.
     */
    public static final class Builder {
        private final Set<Integer> itemIDs = new HashSet<Integer>();
        private final List<Property> properties = new ArrayList<Property>();
        private final List<Event> events = new ArrayList<Event>();
        private final List<Method> methods = new ArrayList<Method>();
        private final List<Exception> exceptions = new ArrayList<Exception>();
        private final InterfaceID iid;

        public Builder(InterfaceID iid) {
            if(iid == null) {
                throw new IllegalArgumentException("iid == null");
            }
            this.iid = iid;
        }

        /**
         * Only properties are checked for a missing type; getPDU looks that type up to write the
         * property's reference.
         */
        public Builder addProperty(Property property) {
            if(property.getType() == null) {
                throw new IllegalArgumentException("type == null");
            }
            if (itemIDs.contains(property.getItemID())) {
                throw new IllegalArgumentException("itemID not unique.");
            }
            itemIDs.add(property.getItemID());
            properties.add(property);
            return this;
        }

        public Builder addEvent(Event event) {
            if (itemIDs.contains(event.getItemID())) {
                throw new IllegalArgumentException("itemID not unique.");
            }
            itemIDs.add(event.getItemID());
            events.add(event);
            return this;
        }

        public Builder addMethod(Method method) {
            if (itemIDs.contains(method.getItemID())) {
                throw new IllegalArgumentException("itemID not unique.");
            }
            itemIDs.add(method.getItemID());
            methods.add(method);
            return this;
        }

        public Builder addException(Exception exception) {
            if (itemIDs.contains(exception.getItemID())) {
                throw new IllegalArgumentException("itemID not unique.");
            }
            itemIDs.add(exception.getItemID());
            exceptions.add(exception);
            return this;
        }

        /**
         * Hands over the builder's own lists, so items added after build also appear in the built
         * definition. No item is required.
         */
        public InterfaceDefinition build() {
            return new InterfaceDefinition(iid, properties, events, methods, exceptions);
        }
    }


}
