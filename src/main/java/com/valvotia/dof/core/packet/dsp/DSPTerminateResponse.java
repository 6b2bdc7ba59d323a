/*
 * Represents the DSP terminate response, which carries no fields. The appid and opcode constants
 * identify it, and getPDU wraps a new, empty TerminateResponsePDU in a DSPApplicationFormatPDU.
 * Equality and hashing compare the bytes from the inherited toBytes().
 */
package com.valvotia.dof.core.packet.dsp;

import com.valvotia.dof.core.packet.ResponseApplication;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.dsp.DSPApplicationFormatPDU;
import com.valvotia.dof.protocol.dsp.TerminateResponsePDU;

import java.util.Arrays;

/**
 * DSP Terminate Response.
 */
public class DSPTerminateResponse extends ResponseApplication {

	@Override
	public short getAppid() {
		return Appids.DSP;
	}

	@Override
	public int getOpcode() {
		// Uses the same DSP_TERMINATE opcode as DSPTerminateCommand.
		return Opcodes.DSP_TERMINATE;
	}

	@Override
	public GeneralApplicationHeaderPDU getPDU() {
		return new DSPApplicationFormatPDU(new TerminateResponsePDU());
	}

	@Override
	public String toString() {
		return "DSPTerminateResponse";
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(final Object obj) {
		boolean result = false;
		if (this == obj) {
			result = true;
		} else if ((obj != null) && (obj instanceof DSPTerminateResponse)) {
			final DSPTerminateResponse other = (DSPTerminateResponse) obj;
			// Any two instances whose toBytes() results match are equal.
			result = Arrays.equals(toBytes(), other.toBytes());
		}
		return result;
	}

}
