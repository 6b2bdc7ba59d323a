/*
 * Represents the DSP terminate command, which carries no fields. The appid and opcode constants
 * identify it, and getPDU wraps a new, empty TerminateCommandPDU in a DSPApplicationFormatPDU.
 * Equality and hashing compare the bytes from the inherited toBytes(), so they stay consistent.
 */
package com.valvotia.dof.core.packet.dsp;

import com.valvotia.dof.core.packet.CommandApplication;
import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.dsp.DSPApplicationFormatPDU;
import com.valvotia.dof.protocol.dsp.TerminateCommandPDU;

import java.util.Arrays;

/**
 * DSP Terminate Command.
 */
public class DSPTerminateCommand extends CommandApplication {

	@Override
	public short getAppid() {
		return Appids.DSP;
	}

	@Override
	public int getOpcode() {
		// DSPTerminateResponse answers with this same DSP_TERMINATE opcode.
		return Opcodes.DSP_TERMINATE;
	}

	/**
	 * Both permission getters return null, matching the other DSP commands in this package.
	 */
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
		return new DSPApplicationFormatPDU(new TerminateCommandPDU());
	}

	@Override
	public String toString() {
		return "DSPTerminateCommand";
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
		} else if ((obj != null) && (obj instanceof DSPTerminateCommand)) {
			final DSPTerminateCommand other = (DSPTerminateCommand) obj;
			// With no fields, equality depends only on the toBytes() output; instanceof also
			// accepts subclasses.
			result = Arrays.equals(toBytes(), other.toBytes());
		}
		return result;
	}

}
