/*
 * Builds an OAP invoke command that calls one item of a binding with argument bytes. The
 * constructor rejects a null binding but accepts null data, which toString reports as 0 bytes and
 * getData returns as null. getPDU combines the command control, the item ID as a compressed
 * unsigned 16-bit value, the binding's PDU and the data as a ValueListPDU inside an
 * InvokeCommandPDU. Sending requires EXECUTE on the binding and answering requires PROVIDE on it.
 * Equality and hashing use the bytes from the inherited toBytes().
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
import com.valvotia.dof.protocol.oap.InvokeCommandPDU;
import com.valvotia.dof.protocol.oap.ItemIdentifierPDU;
import com.valvotia.dof.protocol.oap.OAPApplicationFormatPDU;
import com.valvotia.dof.protocol.oap.ValueListPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;

public class OAPInvokeCommand extends OAPCommandApplication {

	private final CommandControlPDU commandControl;
	private final Binding binding;
	private final int itemID;
	private final byte[] data;

	public OAPInvokeCommand(CommandControlPDU commandControl, Binding binding, int itemID, byte[] data) {
		// Checked early because both permission methods and getPDU dereference the binding.
		if(binding==null)
			throw new IllegalArgumentException("binding == null");
		this.commandControl = commandControl;
		this.binding = binding;
		this.itemID = itemID;
		// Stored as passed, null included; only getData makes a copy.
		this.data = data;
	}

	@Override
	public short getAppid() {
		return Appids.OAPv1;
	}

	@Override
	public int getOpcode() {
		return Opcodes.OAPv1_INVOKE;
	}

	@Override
	public Permission getRequiredCommandPermission() {
		// Calling an item needs EXECUTE on the binding, while the reply needs PROVIDE on it.
		return SimpleBindingPermission.create(binding, BindingPermission.Action.EXECUTE);
	}

	@Override
	public Permission getRequiredResponsePermission() {
		return SimpleBindingPermission.create(binding, BindingPermission.Action.PROVIDE);
	}
	
	@Override
	public GeneralApplicationHeaderPDU getPDU() {
		return new OAPApplicationFormatPDU(new InvokeCommandPDU(
			commandControl,
			new ItemIdentifierPDU(new CompressedUnsigned16BitPDU(itemID)),
			binding.getPDU(),
            new ValueListPDU(data)
		));
	}

	public CommandControlPDU getCommandControl() {
		return commandControl;
	}
	
	@Override
	public Integer getItemID() {
		return itemID;
	}

    public byte[] getData() {
        // Returns a fresh copy, so changes to the returned array do not reach the stored one; null
        // stays null.
        return data==null?null:Arrays.copyOf(data, data.length);
    }

	@Override
	public String toString() {
		return "OAPInvokeCommand [commandControl=" + commandControl + ", binding=" + binding + ", itemID=" + itemID + ", data=" + (data==null?0:data.length) + " bytes]";
	}
	
	@Override
	public Binding getBinding() {
		return binding;
	}
	
	@Override
	public int hashCode() { return Arrays.hashCode(toBytes()); }
	
	@Override
	public boolean equals(Object obj) {
		boolean val=this == obj;
		if (!val&&obj!=null&&obj instanceof OAPInvokeCommand) {
			OAPInvokeCommand cmd=(OAPInvokeCommand)obj;
			val=Arrays.equals(toBytes(), cmd.toBytes());
		}
		return val;
	}

}
