/*
 * Holds attribute-value pairs as a set that keeps insertion order, and treats each pair's
 * attribute code as its family, so callers can copy out, test for, remove, or find the conflicting
 * pairs of one family.
 */
package com.valvotia.dof.core.negotiation;

import com.valvotia.dof.protocol.dsp.AttributeValuePairPDU;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class AVPList extends LinkedHashSet<AttributeValuePairPDU> {
    private static final long serialVersionUID = 1;
    
    public AVPList() {}
    
    public AVPList(Collection<AttributeValuePairPDU> toCopy) {
        super(toCopy);
    }
    
    /**
     * Builds a new list of the pairs whose attribute code equals family, in insertion order. This
     * list is left unchanged, and a family with no entries gives an empty list.
     */
    public AVPList getFamily(short family) {
        AVPList toReturn = new AVPList();
        
        for (AttributeValuePairPDU toCopy : this) {
            if (toCopy.getAttributeCode() == family) {
                toReturn.add(toCopy);
            }
        }
        
        return toReturn;
    }
    
    public boolean containsFamily(short family) {
        for (AttributeValuePairPDU toCopy : this) {
            if (toCopy.getAttributeCode() == family) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Deletes through the iterator's remove so that removing entries during the walk does not
     * break iteration.
     */
    public void removeFamily(short family) {
        Iterator<AttributeValuePairPDU> iter = iterator();
        
        while (iter.hasNext()) {
            AttributeValuePairPDU next = iter.next();
            
            if (next.getAttributeCode() == family) {
                iter.remove();
            }
        }
    }
    
    /**
     * For any other family, every stored pair with the same attribute code counts as conflicting,
     * so the result is a copy of this list's entries for that family.
     */
    public AVPList getConflicting(AttributeValuePairPDU avp) {
        AVPList toReturn;
        
        // Attributes of family 3 never conflict with each other
        if (avp.getAttributeCode() == 3) {
            toReturn = new AVPList();
        } else {
            toReturn = new AVPList();
            
            for (AttributeValuePairPDU existing : this) {
                if (existing.getAttributeCode() == avp.getAttributeCode()) {
                    toReturn.add(existing);
                }
            }
        }
        
        return toReturn;
    }
}
