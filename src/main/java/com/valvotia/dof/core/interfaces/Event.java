/*
 * Event describes an interface event as an item id plus an ordered list of parameter types. The
 * static create method builds one from an EventPDU, using each parameter type reference as an
 * index into a shared type context list. Equality, hashing and toString all combine the item id
 * with that parameter list.
 */
package com.valvotia.dof.core.interfaces;

import com.valvotia.dof.core.Type;
import com.valvotia.dof.protocol.oap.EventPDU;
import com.valvotia.dof.protocol.type.TypeReferencePDU;

import java.util.ArrayList;
import java.util.List;

public class Event extends Item {
    private final List<Type> parameters;

    public Event(int itemID, List<Type> parameters) {
        super(itemID);
        // A null list becomes an empty ArrayList, so equals and hashCode can use parameters
        // without null checks; a non-null list is stored as passed.
        this.parameters = parameters == null ? new ArrayList<>() : parameters;
    }

    public List<Type> getParameters() {
        return parameters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Event event = (Event) o;
        return getItemID() == event.getItemID() && parameters.equals(event.parameters);
    }

    @Override
    public int hashCode() {
        // With item id 2 and no parameters, this gives 31 * 2 + 1 = 63, because an empty List
        // hashes to 1.
        return 31 * getItemID() + parameters.hashCode();
    }

    @Override
    public String toString() {
        return "Event{" +
                "itemID=" + getItemID() +
                ", parameters=" + parameters +
                '}';
    }
    
    public static Event create(EventPDU eventPDU, List<Type>typeContextList) {
        final int itemID = eventPDU.getEventIdentifier().getItemIdentifier().getValue();
        final List<Type> paramList = new ArrayList<>();
        
        for (TypeReferencePDU typeReferencePDU: eventPDU.getEventParameterTypes()) {
            // Each reference value is an index into typeContextList, so the list must already hold
            // every referenced type; an index outside it makes List.get throw
            // IndexOutOfBoundsException.
            paramList.add(typeContextList.get(typeReferencePDU.getValue()));
        }
        
        return new Event(itemID, paramList);
    }
    
}
