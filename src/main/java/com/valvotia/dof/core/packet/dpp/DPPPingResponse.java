/*
 * Builds the DPPv2 ping reply. It extends ResponseApplication and so defines no permission
 * getters, shares opcode DPPv2_PING with DPPPingCommand, and wraps an empty DPPPingResponsePDU in
 * a DPPv2ApplicationFormatPDU.
 */
package com.valvotia.dof.core.packet.dpp;

import com.valvotia.dof.core.packet.ResponseApplication;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.dpp.DPPPingResponsePDU;
import com.valvotia.dof.protocol.dpp.DPPv2ApplicationFormatPDU;

import java.util.Arrays;

public class DPPPingResponse extends ResponseApplication {
	public DPPPingResponse() {
	}
	
	@Override
	public short getAppid() {
		return Appids.DPPv2;
	}

	@Override
	public int getOpcode() {
		return Opcodes.DPPv2_PING;
	}
	
	@Override
	public GeneralApplicationHeaderPDU getPDU() {
		return new DPPv2ApplicationFormatPDU(new DPPPingResponsePDU());
	}

	@Override
	public String toString() {
		return "DPPPingResponse";
	}

	@Override
	public int hashCode() {
		// Hashes the toBytes() array so that the hash follows the same contents equals compares.
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (this == obj)
			result = true;
		else if (obj != null && obj instanceof DPPPingResponse) {
			DPPPingResponse other = (DPPPingResponse) obj;
			// Any two instances with equal toBytes() arrays compare equal.
			result = Arrays.equals(toBytes(), other.toBytes());
		}
		return result;
	}
}
