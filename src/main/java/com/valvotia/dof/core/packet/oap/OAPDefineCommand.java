/*
 * Builds an OAP define command that asks for the definition behind a binding. Anyone holding the
 * requestor permission may send it, while the permission needed to answer depends on the binding's
 * object ID. getPDU wraps the binding's PDU in a DefineCommandPDU inside an
 * OAPApplicationFormatPDU. Equality and hashing use the bytes from the inherited toBytes().
 */
package com.valvotia.dof.core.packet.oap;

import com.valvotia.dof.core.Binding;
import com.valvotia.dof.core.security.permission.BindingPermission;
import com.valvotia.dof.core.security.permission.DefinePermission;
import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.core.security.permission.RequestorPermission;
import com.valvotia.dof.core.security.permission.SimpleBindingPermission;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.oap.DefineCommandPDU;
import com.valvotia.dof.protocol.oap.OAPApplicationFormatPDU;

import java.util.Arrays;

public class OAPDefineCommand extends OAPCommandApplication {

	private final Binding binding;

	public OAPDefineCommand(Binding binding) {
		// binding is not null-checked; getPDU and getRequiredResponsePermission both dereference
		// it.
		this.binding = binding;
	}

	@Override
	public short getAppid() {
		return Appids.OAPv1;
	}

	@Override
	public int getOpcode() {
		return Opcodes.OAPv1_DEFINE;
	}
	
	@Override
	public Permission getRequiredCommandPermission() {
		return RequestorPermission.INSTANCE;
	}

	@Override
	public Permission getRequiredResponsePermission() {
		// For a broadcast object ID the responder needs define permission on the binding's
		// interface ID alone; for any other object ID it must hold PROVIDE on the whole binding.
		return binding.getOid().isBroadcast()?DefinePermission.create(binding.getIid()):SimpleBindingPermission.create(binding, BindingPermission.Action.PROVIDE);
	}
	
	@Override
	public GeneralApplicationHeaderPDU getPDU() {
		return new OAPApplicationFormatPDU(new DefineCommandPDU(binding.getPDU()));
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
		if (!val&&obj!=null&&obj instanceof OAPDefineCommand) {
			OAPDefineCommand cmd=(OAPDefineCommand)obj;
			val=Arrays.equals(toBytes(), cmd.toBytes());
		}
		return val;
	}

	@Override
	public String toString() {
		return "OAPDefineCommand{" +
			"binding=" + binding +
		'}';
	}

}
