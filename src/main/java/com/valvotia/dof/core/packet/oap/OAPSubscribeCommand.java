/*
 * Represents an OAP subscribe command: a request, under the OAPv1 app id and subscribe opcode,
 * concerning one item of a binding with a minimum delta. The four constructor values are stored
 * unchanged. getPDU reads them back and nests them into the wire structure, and the accessors
 * return them. Permission checks split by direction: the command side needs READ on the binding,
 * the response side PROVIDE. Equality and hashing compare the encoded bytes, not the fields.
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
import com.valvotia.dof.protocol.oap.SubscribeCommandPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;

public class OAPSubscribeCommand extends OAPCommandApplication {
    private final CommandControlPDU commandControl;

    private final int itemIdentifier;

    private final Binding binding;

    /**
     * Sent as a compressed unsigned 16-bit value, like the item identifier.
     */
    private final int minimumDelta;

    public OAPSubscribeCommand(CommandControlPDU commandControl, int itemIdentifier, Binding binding, int minimumDelta) {
        this.commandControl = commandControl;
        this.itemIdentifier = itemIdentifier;
        this.binding = binding;
        this.minimumDelta = minimumDelta;
    }

    @Override
    public short getAppid() {
        return Appids.OAPv1;
    }

    @Override
    public int getOpcode() {
        return Opcodes.OAPv1_SUBSCRIBE;
    }

    @Override
    public Permission getRequiredCommandPermission() {
        // Both permission methods build a SimpleBindingPermission from the same binding; only the
        // action differs.
        return SimpleBindingPermission.create(binding, BindingPermission.Action.READ);
    }

    @Override
    public Permission getRequiredResponsePermission() {
        return SimpleBindingPermission.create(binding, BindingPermission.Action.PROVIDE);
    }

    @Override
    public GeneralApplicationHeaderPDU getPDU() {
        // Nesting order: the OAP application format wraps the subscribe PDU. Its fields are the
        // command control, the item identifier wrapped twice (first as compressed 16-bit, then in
        // ItemIdentifierPDU), the binding's own PDU, and the minimum delta.
        return new OAPApplicationFormatPDU(
                new SubscribeCommandPDU(
                        commandControl,
                        new ItemIdentifierPDU(
                                new CompressedUnsigned16BitPDU(itemIdentifier)),
                        binding.getPDU(),
                        new CompressedUnsigned16BitPDU(minimumDelta)
                )
        );
    }

    public CommandControlPDU getCommandControl() {
        return commandControl;
    }

    @Override
    public Integer getItemID() {
        // The int field is autoboxed to the Integer that the overridden signature returns.
        return itemIdentifier;
    }

    public int getMinimumDelta() {
        return minimumDelta;
    }

    @Override
    public String toString() {
        return "OAPSubscribeCommand [commandControl=" + commandControl
                + ", itemIdentifier=" + itemIdentifier + ", binding="
                + binding + ", minimumDelta=" + minimumDelta + "]";
    }

    @Override
    public Binding getBinding() {
        return binding;
    }

    @Override
    public int hashCode() {
        // Hashes the serialized bytes from toBytes, so it agrees with equals; each call encodes
        // the command again.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (this == obj) {
            result = true;
        } else if ((obj != null) && (obj instanceof OAPSubscribeCommand)) {
            OAPSubscribeCommand other = (OAPSubscribeCommand) obj;
            // Two commands are equal when they encode to the same bytes, even if they are distinct
            // instances.
            result = Arrays.equals(toBytes(), other.toBytes());
        }
        return result;
    }
}
