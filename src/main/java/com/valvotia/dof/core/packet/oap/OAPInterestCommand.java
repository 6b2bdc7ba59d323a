/*
 * Builds one of four OAP interest commands for a binding, chosen by the interest level: full
 * connect, connect, activate or watch. getOpcode and getPDU each switch on the level, returning
 * the matching opcode and the matching command PDU wrapped in an OAPApplicationFormatPDU. Sending
 * needs only the requestor permission, and no permission is asked of the responder. Equality and
 * hashing use the bytes from the inherited toBytes().
 */
package com.valvotia.dof.core.packet.oap;

import com.valvotia.dof.core.Binding;
import com.valvotia.dof.core.InterestLevel;
import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.core.security.permission.RequestorPermission;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.oap.ActivateCommandPDU;
import com.valvotia.dof.protocol.oap.CommandControlPDU;
import com.valvotia.dof.protocol.oap.ConnectCommandPDU;
import com.valvotia.dof.protocol.oap.FullConnectCommandPDU;
import com.valvotia.dof.protocol.oap.OAPApplicationFormatPDU;
import com.valvotia.dof.protocol.oap.OAPCommandResponseFormatPDU;
import com.valvotia.dof.protocol.oap.WatchCommandPDU;

import java.util.Arrays;

public class OAPInterestCommand extends OAPCommandApplication {

	private final CommandControlPDU commandControl;
	private final InterestLevel level;
	private final Binding binding;

	public OAPInterestCommand(CommandControlPDU commandControl, InterestLevel level, Binding binding) {
		// Nothing is null-checked; a null level fails only once the opcode or PDU is asked for,
		// and a null binding only when the PDU is built.
		this.commandControl = commandControl;
		this.level = level;
		this.binding = binding;
	}

	@Override
	public short getAppid() {
		return Appids.OAPv1;
	}

	@Override
	public int getOpcode() {
		// A null level makes this switch throw NullPointerException, and any level without a case
		// throws IllegalStateException.
		switch(level) {
			case FULLCONNECT:
				return Opcodes.OAPv1_FULLCONNECT;
			case CONNECT:
				return Opcodes.OAPv1_CONNECT;
			case ACTIVATE:
				return Opcodes.OAPv1_ACTIVATE;
			case WATCH:
				return Opcodes.OAPv1_WATCH;
			default:
				throw new IllegalStateException("Invalid interest level.");
		}
	}

	@Override
	public Permission getRequiredCommandPermission() {
		return RequestorPermission.INSTANCE;
	}

	@Override
	public Permission getRequiredResponsePermission() {
		return null;
	}

	@Override
	public GeneralApplicationHeaderPDU getPDU() {
		OAPCommandResponseFormatPDU command;
		// Must stay in step with getOpcode: WATCH, for instance, yields OAPv1_WATCH there and a
		// WatchCommandPDU here. A new level needs a case in both switches, or both throw
		// IllegalStateException for it.
		switch(level) {
			case FULLCONNECT:
				command=new FullConnectCommandPDU(commandControl, binding.getPDU());
				break;
			case CONNECT:
				command=new ConnectCommandPDU(commandControl, binding.getPDU());
				break;
			case ACTIVATE:
				// Builds the same PDU as OAPAdvertiseCommand, yet equals still keeps the two
				// classes apart.
				command=new ActivateCommandPDU(commandControl, binding.getPDU());
				break;
			case WATCH:
				command=new WatchCommandPDU(commandControl, binding.getPDU());
				break;
			default:
				throw new IllegalStateException("Invalid interest level.");
		}
		return new OAPApplicationFormatPDU(command);
	}

	public CommandControlPDU getCommandControl() {
		return commandControl;
	}

	public InterestLevel getLevel() {
		return level;
	}

	@Override
	public String toString() {
		return "OAPInterestCommand [commandControl=" + commandControl + ", level=" + level + ", binding=" + binding + "]";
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
		if (!val&&obj!=null&&obj instanceof OAPInterestCommand) {
			OAPInterestCommand cmd=(OAPInterestCommand)obj;
			val=Arrays.equals(toBytes(), cmd.toBytes());
		}
		return val;
	}
}
