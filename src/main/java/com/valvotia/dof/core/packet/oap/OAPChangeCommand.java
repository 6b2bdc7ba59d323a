/*
 * Builds an OAP change command that carries an item identifier, a binding, a sequence number and a
 * value payload. The constructor turns a null payload into an empty array and keeps its own copy,
 * so later edits to the caller's array do not change the command. getPDU assembles a
 * ChangeCommandPDU from these parts inside an OAPApplicationFormatPDU. Sending requires the
 * PROVIDE action on the binding, and no permission is asked of the responder. Equality and hashing
 * use the bytes from the inherited toBytes().
 */
package com.valvotia.dof.core.packet.oap;

import com.valvotia.dof.core.Binding;
import com.valvotia.dof.core.security.permission.BindingPermission;
import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.core.security.permission.SimpleBindingPermission;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.oap.ChangeCommandPDU;
import com.valvotia.dof.protocol.oap.ItemIdentifierPDU;
import com.valvotia.dof.protocol.oap.OAPApplicationFormatPDU;
import com.valvotia.dof.protocol.oap.ValueListPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;

public class OAPChangeCommand extends OAPCommandApplication {

	private final int itemID;
	private final Binding binding;
	private final int sequence;
	private final byte[] data;

	public OAPChangeCommand(int itemID, Binding binding, int sequence, byte[] data) {
		// A null payload becomes zero bytes, so getPDU, getData and toString never see null data.
		if(data==null)
			data=new byte[0];
		this.itemID = itemID;
		this.binding = binding;
		this.sequence = sequence;
		this.data=Arrays.copyOf(data,data.length);
	}

	@Override
	public short getAppid() {
		return Appids.OAPv1;
	}

	@Override
	public int getOpcode() {
		return Opcodes.OAPv1_CHANGE;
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
		return new OAPApplicationFormatPDU(new ChangeCommandPDU(
			new ItemIdentifierPDU(new CompressedUnsigned16BitPDU(itemID)),
			binding.getPDU(),
			sequence,
			new ValueListPDU(data)
		));
	}

	@Override
	public Binding getBinding() {
		return binding;
	}
	
	@Override
	public Integer getItemID() {
		// Autoboxed to Integer, overriding the base default of null, so callers can see that this
		// command names an item.
		return itemID;
	}
	
	public byte[] getData() {
		return data;
	}
	
	@Override
	public String toString() {
		// Logs only the payload length, e.g. "data=3bytes" for a three-byte payload, never the
		// bytes themselves.
		return "OAPChangeCommand [itemID=" + itemID + ", binding=" + binding + ", sequence=" + sequence + ", data=" + data.length + "bytes]";
	}
	
	@Override
	public int hashCode() { return Arrays.hashCode(toBytes()); }

	@Override
	public boolean equals(Object obj) {
		boolean val=this == obj;
		if (!val&&obj!=null&&obj instanceof OAPChangeCommand) {
			OAPChangeCommand cmd=(OAPChangeCommand)obj;
			val=Arrays.equals(toBytes(), cmd.toBytes());
		}
		return val;
	}
}
