/*
 * Builds a DPPv2 node-down command naming one SourceID. getPDU turns that identifier into its PDU
 * form, places it in a NodeDownCommandPDU and wraps the result in a DPPv2ApplicationFormatPDU.
 * Identity for equals and hashCode comes from the inherited toBytes() output, not from comparing
 * the sid field directly.
 */
package com.valvotia.dof.core.packet.dpp;

import com.valvotia.dof.core.SourceID;
import com.valvotia.dof.core.packet.CommandApplication;
import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.dpp.DPPv2ApplicationFormatPDU;
import com.valvotia.dof.protocol.dpp.NodeDownCommandPDU;

import java.util.Arrays;

public class DPPNodeDownCommand extends CommandApplication {
	/**
	 * Null is not rejected here; it only fails later, when getPDU dereferences it.
	 */
	private final SourceID sid;
	
	public DPPNodeDownCommand(SourceID sid) {
		this.sid = sid;
	}
	
	@Override
	public short getAppid() {
		return Appids.DPPv2;
	}

	@Override
	public int getOpcode() {
		return Opcodes.DPPv2_NODE_DOWN;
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
		return new DPPv2ApplicationFormatPDU(new NodeDownCommandPDU(sid.getSourceIdentifierPDU()));
	}
	
	public SourceID getSid() {
		return sid;
	}

	@Override
	public String toString() {
		return "DPPNodeDownCommand [sid=" + sid + "]";
	}

	@Override
	public int hashCode() {
		// Uses the same byte array as equals, which keeps hashCode consistent with equality.
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (this == obj)
			result = true;
		else if (obj != null && obj instanceof DPPNodeDownCommand) {
			DPPNodeDownCommand other = (DPPNodeDownCommand) obj;
			// Two node-down commands are equal exactly when their toBytes() arrays have the same
			// length and the same bytes at each position.
			result = Arrays.equals(toBytes(), other.toBytes());
		}
		return result;
	}
}
