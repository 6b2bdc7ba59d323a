/*
 * Builds a DPPv2 heartbeat command that holds no fields. getPDU returns a fresh
 * DPPv2ApplicationFormatPDU around a new DPPHeartbeatCommandPDU on each call, and both permission
 * getters return null. equals and hashCode compare the arrays from the inherited toBytes(), so
 * instances with matching bytes behave as one key in hash-based collections.
 */
package com.valvotia.dof.core.packet.dpp;

import com.valvotia.dof.core.packet.CommandApplication;
import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.dpp.DPPHeartbeatCommandPDU;
import com.valvotia.dof.protocol.dpp.DPPv2ApplicationFormatPDU;

import java.util.Arrays;

public class DPPHeartbeatCommand extends CommandApplication {
	public DPPHeartbeatCommand() {
	}
	
	@Override
	public short getAppid() {
		return Appids.DPPv2;
	}

	@Override
	public int getOpcode() {
		return Opcodes.DPPv2_HEARTBEAT;
	}
	
	@Override
	public Permission getRequiredCommandPermission() {
		return null;
	}

	@Override
	public Permission getRequiredResponsePermission() {
		return null;
	}

	@Override
	public GeneralApplicationHeaderPDU getPDU() {
		return new DPPv2ApplicationFormatPDU(new DPPHeartbeatCommandPDU());
	}

	@Override
	public String toString() {
		return "DPPHeartbeatCommand";
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (this == obj)
			result = true;
		else if (obj != null && obj instanceof DPPHeartbeatCommand) {
			DPPHeartbeatCommand other = (DPPHeartbeatCommand) obj;
			// Compares array contents rather than references; a reference check with == would fail
			// whenever toBytes returns a newly built array.
			result = Arrays.equals(toBytes(), other.toBytes());
		}
		return result;
	}
}
