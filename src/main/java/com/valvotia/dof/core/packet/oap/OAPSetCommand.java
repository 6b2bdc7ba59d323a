/*
 * Builds the OAP set command, carrying a command control PDU, a binding, an item ID and the bytes
 * to write. The data array is copied both when it comes in and when it goes out, so no caller
 * shares it with the command. getPDU encodes the control, item identifier, binding and value list,
 * in that order, inside the OAP application format PDU. Writing needs the write action on the
 * binding, and the reply needs the provide action.
 */
package com.valvotia.dof.core.packet.oap;

import com.valvotia.dof.core.Binding;
import com.valvotia.dof.core.security.permission.BindingPermission;
import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.core.security.permission.SimpleBindingPermission;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.oap.CommandControlPDU;
import com.valvotia.dof.protocol.oap.ItemIdentifierPDU;
import com.valvotia.dof.protocol.oap.OAPApplicationFormatPDU;
import com.valvotia.dof.protocol.oap.SetCommandPDU;
import com.valvotia.dof.protocol.oap.ValueListPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;

/**
 * <p>
 * Requests the provider of the bound service to set the identified item to
 * the given data.
 * </p>
 */
public class OAPSetCommand extends OAPCommandApplication {

    private final CommandControlPDU commandControl;
    private final Binding binding;
    private final int itemID;
    private final byte[] data;

    public OAPSetCommand(CommandControlPDU commandControl, Binding binding, int itemID, byte[] data) {
        this.commandControl = commandControl;
        this.binding = binding;
        this.itemID = itemID;
        // Copying reads data.length, so a null array throws NullPointerException at construction.
        // An empty array is accepted and stored as an empty copy.
        this.data = Arrays.copyOf(data, data.length);
    }

    @Override
    public short getAppid() {
        return Appids.OAPv1;
    }

    @Override
    public int getOpcode() {
        return Opcodes.OAPv1_SET;
    }

    @Override
    public Permission getRequiredCommandPermission() {
        return SimpleBindingPermission.create(binding, BindingPermission.Action.WRITE);
    }

    @Override
    public Permission getRequiredResponsePermission() {
        return SimpleBindingPermission.create(binding, BindingPermission.Action.PROVIDE);
    }

    @Override
    public GeneralApplicationHeaderPDU getPDU() {
        return new OAPApplicationFormatPDU(new SetCommandPDU(commandControl,
                new ItemIdentifierPDU(new CompressedUnsigned16BitPDU(itemID)),
                binding.getPDU(),
                new ValueListPDU(data)));
    }

    public CommandControlPDU getCommandControl() {
        return commandControl;
    }

    @Override
    public Integer getItemID() {
        return itemID;
    }

    public byte[] getData() {
        // Returns a fresh copy on each call, so changes made by the caller never reach the encoded
        // value.
        return Arrays.copyOf(data, data.length);
    }

    @Override
    public String toString() {
        return "OAPSetCommand [commandControl=" + commandControl + ", binding=" + binding + ", itemID=" + itemID
                + ", data=" + data.length + " bytes]";
    }

    @Override
    public Binding getBinding() {
        return binding;
    }

    @Override
    public int hashCode() {
        // Hash and equality both use the encoded bytes, so two set commands match when every
        // encoded field, including the data, is identical.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (this == obj) {
            result = true;
        } else if ((obj != null) && obj instanceof OAPSetCommand) {
            OAPSetCommand setCommand = (OAPSetCommand) obj;

            result = Arrays.equals(this.toBytes(), setCommand.toBytes());
        }
        return result;
    }
}
