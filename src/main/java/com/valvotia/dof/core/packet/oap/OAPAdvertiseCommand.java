/*
 * Builds an OAP activate command that advertises a binding; sending it requires the provider
 * permission, and no permission is asked of the responder. getPDU wraps the command control and
 * the binding's PDU in an ActivateCommandPDU inside an OAPApplicationFormatPDU, which is why
 * getOpcode returns the activate opcode. Equality and hashing both work on the bytes from the
 * inherited toBytes(), so two instances with the same encoding compare equal and hash alike.
 */
package com.valvotia.dof.core.packet.oap;

import com.valvotia.dof.core.Binding;
import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.core.security.permission.ProviderPermission;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.oap.ActivateCommandPDU;
import com.valvotia.dof.protocol.oap.CommandControlPDU;
import com.valvotia.dof.protocol.oap.OAPApplicationFormatPDU;

import java.util.Arrays;

public class OAPAdvertiseCommand extends OAPCommandApplication {

	private final CommandControlPDU commandControl;
	private final Binding binding;

	public OAPAdvertiseCommand(CommandControlPDU commandControl, Binding binding) {
		this.commandControl = commandControl;
		this.binding = binding;
	}

	public CommandControlPDU getCommandControl() {
		return commandControl;
	}

	@Override
	public Binding getBinding() {
		return binding;
	}

	@Override
	public short getAppid() {
		return Appids.OAPv1;
	}

	@Override
	public int getOpcode() {
		return Opcodes.OAPv1_ACTIVATE;
	}

	@Override
	public GeneralApplicationHeaderPDU getPDU() {
		// The constructor does not check binding, so a null binding only fails here, when
		// binding.getPDU() is called.
		return new OAPApplicationFormatPDU(new ActivateCommandPDU(commandControl, binding.getPDU()));
	}

	@Override
	public Permission getRequiredCommandPermission() {
		return ProviderPermission.INSTANCE;
	}

	@Override
	public Permission getRequiredResponsePermission() {
		// No permission is demanded of whoever responds to an advertisement.
		return null;
	}

	@Override
	public String toString() {
		return "OAPAdvertiseCommand{" +
			"binding=" + binding +
		'}';
	}

	@Override
	public int hashCode() { return Arrays.hashCode(toBytes()); }
	
	@Override
	public boolean equals(Object obj) {
		boolean val=this == obj;
		// The instanceof test keeps this class apart from OAPInterestCommand at the ACTIVATE
		// level, which builds an identical PDU.
		if (!val&&obj!=null&&obj instanceof OAPAdvertiseCommand) {
            OAPAdvertiseCommand cmd=(OAPAdvertiseCommand)obj;
			val=Arrays.equals(toBytes(), cmd.toBytes());
		}
		return val;
	}
}
