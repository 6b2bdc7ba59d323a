/*
 * Exception describes an interface exception as an item id plus an ordered list of parameter
 * types. The static create method builds one from an ExceptionPDU, resolving each parameter type
 * reference as an index into a type context list. Equality, hashing and toString combine the item
 * id with those parameters.
 */
package com.valvotia.dof.core.interfaces;

import com.valvotia.dof.core.Type;
import com.valvotia.dof.protocol.oap.ExceptionPDU;
import com.valvotia.dof.protocol.type.TypeReferencePDU;

import java.util.ArrayList;
import java.util.List;

public class Exception extends Item {
    private final List<Type> parameters;

    public Exception(int itemID, List<Type> parameters) {
        super(itemID);
        // Null is replaced by an empty ArrayList so later equals and hashCode calls never touch a
        // null list.
        this.parameters = parameters == null ? new ArrayList<>() : parameters;
    }

    public List<Type> getParameters() {
        return parameters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Exception exception = (Exception) o;
        return getItemID() == exception.getItemID() && parameters.equals(exception.parameters);
    }

    @Override
    public int hashCode() {
        // Example: item id 4 with no parameters hashes to 31 * 4 + 1 = 125, because an empty List
        // hashes to 1.
        return 31 * getItemID() + parameters.hashCode();
    }

    @Override
    public String toString() {
        return "Exception{" +
                "itemID=" + getItemID() +
                ", parameters=" + parameters +
                '}';
    }
    
    public static Exception create(ExceptionPDU exceptionPDU, List<Type>typeContextList) {
        final int itemID = exceptionPDU.getExceptionIdentifier().getItemIdentifier().getValue();
        final List<Type> paramList = new ArrayList<>();
        
        for (TypeReferencePDU typeReferencePDU: exceptionPDU.getExceptionParameterTypes()) {
            // Each reference value indexes typeContextList, and parameter order follows the PDU;
            // an index past the list's end makes List.get throw IndexOutOfBoundsException.
            paramList.add(typeContextList.get(typeReferencePDU.getValue()));
        }
        
        return new Exception(itemID, paramList);
    }
    
}
