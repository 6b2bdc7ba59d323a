/*
 * Builds a DPPv2 SID-query command with no fields. getPDU wraps a new SIDQueryCommandPDU in a
 * DPPv2ApplicationFormatPDU, and both permission getters return null. The opcode DPPv2_SID_QUERY
 * is also returned by DPPSidQueryResponse, which carries the answering SourceID.
 */
package com.valvotia.dof.core.packet.dpp;

import com.valvotia.dof.core.packet.CommandApplication;
import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.dpp.DPPv2ApplicationFormatPDU;
import com.valvotia.dof.protocol.dpp.SIDQueryCommandPDU;

import java.util.Arrays;

public class DPPSidQueryCommand extends CommandApplication {
	public DPPSidQueryCommand() {
	}
	
	@Override
	public short getAppid() {
		return Appids.DPPv2;
	}

	@Override
	public int getOpcode() {
		return Opcodes.DPPv2_SID_QUERY;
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
		return new DPPv2ApplicationFormatPDU(new SIDQueryCommandPDU());
	}

	@Override
	public String toString() {
		return "DPPSidQueryCommand";
	}

	@Override
	public int hashCode() {
		// Consistent with equals because both read the same toBytes() contents.
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (this == obj)
			result = true;
		else if (obj != null && obj instanceof DPPSidQueryCommand) {
			DPPSidQueryCommand other = (DPPSidQueryCommand) obj;
			// Since the command has no fields, equality rests entirely on what toBytes() produces
			// for each instance.
			result = Arrays.equals(toBytes(), other.toBytes());
		}
		return result;
	}
}
