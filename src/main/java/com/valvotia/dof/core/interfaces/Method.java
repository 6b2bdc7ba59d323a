/*
 * Method describes an interface method as an item id with ordered input and output parameter
 * types. The static create method resolves both lists from a MethodPDU by indexing a type context
 * list. Given raw bytes, getInputValues and getOutputValues decode one Value per declared type.
 * They pass every type the same PacketReader, in list order, so the order of the types must match
 * the order of the values in the data.
 */
package com.valvotia.dof.core.interfaces;

import com.valvotia.dof.core.Type;
import com.valvotia.dof.core.Value;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.oap.MethodPDU;
import com.valvotia.dof.protocol.type.TypeReferencePDU;

import java.util.ArrayList;
import java.util.List;

/**
 * Class representing a DOF Method structure
 */
public class Method extends Item {
    private final List<Type> inputParameters;
    private final List<Type> outputParameters;

    public Method(int itemID, List<Type> inputParameters, List<Type> outputParameters) {
        super(itemID);
        // Null input or output lists become empty ArrayLists, so a method with no parameters
        // decodes to an empty value list.
        this.inputParameters = inputParameters == null ? new ArrayList<>() : inputParameters;
        this.outputParameters = outputParameters == null ? new ArrayList<>() : outputParameters;
    }

    public List<Type> getInputParameters() {
        return inputParameters;
    }

    public List<Type> getOutputParameters() {
        return outputParameters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Method method = (Method) o;
        return getItemID() == method.getItemID() &&
               (inputParameters != null ? inputParameters.equals(method.inputParameters) : method.inputParameters == null) &&
               (outputParameters != null ? outputParameters.equals(method.outputParameters) : method.outputParameters == null);
    }

    @Override
    public int hashCode() {
        // Hash example: item id 1 with two empty lists gives (31 * 1 + 1) * 31 + 1 = 1023.
        int result = getItemID();
        result = 31 * result + (inputParameters != null ? inputParameters.hashCode() : 0);
        result = 31 * result + (outputParameters != null ? outputParameters.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Method{" +
                "itemID=" + getItemID() +
                ", inputParameters=" + inputParameters +
                ", outputParameters=" + outputParameters +
                '}';
    }

    /**
     * One reader spans the whole array and is handed to each input type in turn, so each value is
     * read after the one before it. The result has one entry per input type, and empty data with
     * no inputs yields an empty list.
     */
    public List<Value> getInputValues(byte[] data) {
        List<Value> values = new ArrayList<>();
        final PacketReader r = new PacketReader(data);

        for (Type t: inputParameters) {
            values.add(t.getValue(r));
        }

        return values;
    }

    /**
     * Works like getInputValues, but uses the output types, so the data must hold the method's
     * output values.
     */
    public List<Value> getOutputValues(byte[] data) {
        List<Value> values = new ArrayList<>();
        final PacketReader r = new PacketReader(data);

        for (Type t: outputParameters) {
            values.add(t.getValue(r));
        }

        return values;
    }
    
     /**
      * Input and output references are resolved separately, each as an index into typeContextList.
      * An index outside the list makes List.get throw IndexOutOfBoundsException.
      */
     public static Method create(MethodPDU methodPDU, List<Type>typeContextList) {
        final int itemID = methodPDU.getMethodIdentifier().getItemIdentifier().getValue();
        final List<Type> inputList = new ArrayList<>();
        final List<Type> outputList = new ArrayList<>();
        
        for (TypeReferencePDU typeReferencePDU: methodPDU.getMethodInputParameterTypes()) {
            inputList.add(typeContextList.get(typeReferencePDU.getValue()));
        }

        for (TypeReferencePDU typeReferencePDU: methodPDU.getMethodOutputParameterTypes()) {
            outputList.add(typeContextList.get(typeReferencePDU.getValue()));
        }
        
        return new Method(itemID, inputList, outputList);
    }
    

}
