/*
 * Builds the OAP register command from a command control PDU, an item ID and a binding. getPDU
 * places the command control, the item ID as a compressed unsigned 16-bit identifier, and the
 * binding's PDU, in that order, in a register command PDU wrapped in the OAP application format
 * PDU. The sender needs the read action on the binding and the responder needs the provide action.
 * The matching reply, OAPRegisterResponse, uses the same register opcode.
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
import com.valvotia.dof.protocol.oap.RegisterCommandPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;

/**
 * <p>
 * Client is requesting to register for the signal values of the identified
 * item from the service provider.
 * </p>
 */
public class OAPRegisterCommand extends OAPCommandApplication {

    private final CommandControlPDU commandControl;
    /**
     * Stored as an int and boxed to Integer by getItemID to fit the overridden signature.
     */
    private final int itemID;
    private final Binding binding;

    public OAPRegisterCommand(CommandControlPDU commandControl, int itemID, Binding binding) {
        this.commandControl = commandControl;
        this.itemID = itemID;
        this.binding = binding;
    }

    @Override
    public short getAppid() {
        return Appids.OAPv1;
    }

    @Override
    public int getOpcode() {
        return Opcodes.OAPv1_REGISTER;
    }

    @Override
    public Permission getRequiredCommandPermission() {
        // A new permission object is built from the binding on each call; the same applies to the
        // response permission below.
        return SimpleBindingPermission.create(binding, BindingPermission.Action.READ);
    }

    @Override
    public Permission getRequiredResponsePermission() {
        return SimpleBindingPermission.create(binding, BindingPermission.Action.PROVIDE);
    }

    @Override
    public GeneralApplicationHeaderPDU getPDU() {
        return new OAPApplicationFormatPDU(new RegisterCommandPDU(
                commandControl,
                new ItemIdentifierPDU(new CompressedUnsigned16BitPDU(itemID)),
                binding.getPDU()));
    }

    public CommandControlPDU getCommandControl() {
        return commandControl;
    }

    @Override
    public Integer getItemID() {
        return itemID;
    }

    @Override
    public String toString() {
        return "OAPRegisterCommand [commandControl=" + commandControl + ", itemID=" + itemID + ", binding=" + binding
                + "]";
    }

    @Override
    public Binding getBinding() {
        return binding;
    }

    @Override
    public int hashCode() {
        // Hash and equality both use the bytes from toBytes, so commands with the same control,
        // item ID and binding encoding are equal.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (this == obj) {
            result = true;
        } else if ((obj != null) && obj instanceof OAPRegisterCommand) {
            OAPRegisterCommand registerCommand = (OAPRegisterCommand) obj;

            result = Arrays.equals(this.toBytes(), registerCommand.toBytes());
        }
        return result;
    }
}
