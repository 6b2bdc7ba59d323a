/*
 * Holds an OAP exception response from a provider: the provider's object ID, an item identifier
 * and the raw exception value bytes. getPDU encodes these into a provider exception response PDU
 * under the exception opcode. asException turns the same item identifier and value into a
 * ProviderException that can be thrown locally. Equality and hashing go through the encoded bytes.
 */
package com.valvotia.dof.core.packet.oap;

import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.exception.response.ProviderException;
import com.valvotia.dof.core.packet.ResponseApplication;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.oap.ItemIdentifierPDU;
import com.valvotia.dof.protocol.oap.OAPApplicationFormatPDU;
import com.valvotia.dof.protocol.oap.ProviderExceptionResponsePDU;
import com.valvotia.dof.protocol.oap.ValueListPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;

/**
 * <p>
 * An OAP provider exception response. It consists of the provider ID, the
 * item ID that the exception was raised for and the provider specified value
 * of the exception.
 * </p>
 */
public class OAPProviderExceptionResponse extends ResponseApplication {

    private final ObjectID providerID;
    private final int itemIdentifier;
    /**
     * The array is kept as passed and getValue returns that same array, so the caller and this
     * object share it; later changes to it alter the encoding.
     */
    private final byte[] value;

    public OAPProviderExceptionResponse(ObjectID providerID, int itemIdentifier, byte[] value) {
        this.providerID = providerID;
        this.itemIdentifier = itemIdentifier;
        this.value = value;
    }

    public ObjectID getProviderID() {
        return providerID;
    }

    public int getItemIdentifier() {
        return itemIdentifier;
    }

    public byte[] getValue() {
        return value;
    }

    @Override
    public short getAppid() {
        return Appids.OAPv1;
    }

    @Override
    public int getOpcode() {
        return Opcodes.OAPv1_EXCEPTION;
    }

    @Override
    public GeneralApplicationHeaderPDU getPDU() {
        return new OAPApplicationFormatPDU(new ProviderExceptionResponsePDU(
                providerID == null ? null : providerID.getPDU(),
                new ItemIdentifierPDU(new CompressedUnsigned16BitPDU(itemIdentifier)),
                new ValueListPDU(value)));
    }

    @Override
    public String toString() {
        return ("OAPProviderExceptionResponse{ providerID=" + providerID + ", itemIdentifier=" + itemIdentifier
                + ", value=" + Arrays.toString(value) + '}');
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (this == obj) {
            result = true;
        }
        else if ((obj != null) && obj instanceof OAPProviderExceptionResponse) {
            OAPProviderExceptionResponse exceptionResponse = (OAPProviderExceptionResponse) obj;

            result = Arrays.equals(this.toBytes(), exceptionResponse.toBytes());
        }
        return result;
    }

    public ProviderException asException(){
        // Only the item identifier and value go into the exception; the provider ID is not carried
        // over.
        return new ProviderException(itemIdentifier, value);
    }
}
