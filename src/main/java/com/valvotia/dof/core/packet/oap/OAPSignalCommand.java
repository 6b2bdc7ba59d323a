/*
 * Builds the OAP signal command, which sends an item's value bytes with a sequence number over a
 * binding. getPDU places the item identifier, the binding's PDU, the sequence and the value list,
 * in that order, in a signal command PDU under the OAP application format PDU. Only the sender
 * needs a permission, the provide action on the binding, and no response permission is set.
 * Equality and hashing use the encoded bytes.
 */
package com.valvotia.dof.core.packet.oap;

import com.valvotia.dof.core.Binding;
import com.valvotia.dof.core.security.permission.BindingPermission;
import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.core.security.permission.SimpleBindingPermission;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.oap.ItemIdentifierPDU;
import com.valvotia.dof.protocol.oap.OAPApplicationFormatPDU;
import com.valvotia.dof.protocol.oap.SignalCommandPDU;
import com.valvotia.dof.protocol.oap.ValueListPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;

/**
 * <p>
 * Signals the value of the item identified by the binding and item
 * identifier, together with a sequence number.
 * </p>
 */
public class OAPSignalCommand extends OAPCommandApplication {

    private final int itemID;
    private final Binding binding;
    private final int sequence;
    private final byte[] data;

    public OAPSignalCommand(int itemID, Binding binding, int sequence, byte[] data) {
        this.itemID = itemID;
        this.binding = binding;
        this.sequence = sequence;
        // The array is stored without copying, and getData returns that same array. Changes the
        // caller makes after construction therefore alter what getPDU encodes.
        this.data = data;
    }

    @Override
    public short getAppid() {
        return Appids.OAPv1;
    }

    @Override
    public int getOpcode() {
        return Opcodes.OAPv1_SIGNAL;
    }

    @Override
    public Permission getRequiredCommandPermission() {
        return SimpleBindingPermission.create(binding, BindingPermission.Action.PROVIDE);
    }

    @Override
    public Permission getRequiredResponsePermission() {
        return null;
    }

    @Override
    public GeneralApplicationHeaderPDU getPDU() {
        // The item ID becomes a compressed unsigned 16-bit identifier, while the sequence is
        // passed to the PDU as a plain int.
        return new OAPApplicationFormatPDU(new SignalCommandPDU(
                new ItemIdentifierPDU(new CompressedUnsigned16BitPDU(itemID)),
                binding.getPDU(),
                sequence,
                new ValueListPDU(data)));
    }

    @Override
    public Integer getItemID() {
        return itemID;
    }

    public int getSequence() {
        return sequence;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "OAPSignalCommand [itemID=" + itemID + ", binding=" + binding + ", sequence=" + sequence + ", data="
                + data.length + "bytes]";
    }

    @Override
    public Binding getBinding() {
        return binding;
    }

    @Override
    public int hashCode() {
        // Hash of the encoded bytes, consistent with equals, which compares the same bytes.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (this == obj) {
            result = true;
        } else if ((obj != null) && obj instanceof OAPSignalCommand) {
            OAPSignalCommand signalCommand = (OAPSignalCommand) obj;

            result = Arrays.equals(this.toBytes(), signalCommand.toBytes());
        }
        return result;
    }
}
