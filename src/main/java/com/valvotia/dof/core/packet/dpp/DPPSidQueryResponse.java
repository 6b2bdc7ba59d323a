/*
 * Builds the DPPv2 reply to a SID query, carrying the SourceID given at construction. getPDU
 * converts it with getSourceIdentifierPDU into a SIDQueryResponsePDU inside a
 * DPPv2ApplicationFormatPDU. As a ResponseApplication it declares no permission getters, and
 * equals and hashCode use the inherited toBytes() bytes.
 */
package com.valvotia.dof.core.packet.dpp;

import com.valvotia.dof.core.SourceID;
import com.valvotia.dof.core.packet.ResponseApplication;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.dpp.DPPv2ApplicationFormatPDU;
import com.valvotia.dof.protocol.dpp.SIDQueryResponsePDU;

import java.util.Arrays;

public class DPPSidQueryResponse extends ResponseApplication {
	/**
	 * Set once by the constructor without a null check; a null value makes getPDU throw
	 * NullPointerException.
	 */
	private final SourceID resultSid;
	
	public DPPSidQueryResponse(SourceID resultSid) {
		this.resultSid = resultSid;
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
	public GeneralApplicationHeaderPDU getPDU() {
		return new DPPv2ApplicationFormatPDU(new SIDQueryResponsePDU(resultSid.getSourceIdentifierPDU()));
	}
	
	public SourceID getResultSid() {
		return resultSid;
	}

	@Override
	public String toString() {
		return "DPPSidQueryResponse [resultSid=" + resultSid + "]";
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
		else if (obj != null && obj instanceof DPPSidQueryResponse) {
			DPPSidQueryResponse other = (DPPSidQueryResponse) obj;
			// Responses carrying SourceIDs that encode to the same bytes are equal, even if they
			// are distinct SourceID objects.
			result = Arrays.equals(toBytes(), other.toBytes());
		}
		return result;
	}
}
