/*
 * Represents the DSP configuration acknowledge response, which carries no fields of its own. The
 * appid and opcode constants identify it, and getPDU wraps a fresh, empty
 * ConfigurationAcknowledgePDU in a DSPApplicationFormatPDU. Equality and hashing both rest on the
 * bytes returned by the inherited toBytes(), so they stay consistent with each other.
 */
package com.valvotia.dof.core.packet.dsp;

import com.valvotia.dof.core.packet.ResponseApplication;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.dsp.ConfigurationAcknowledgePDU;
import com.valvotia.dof.protocol.dsp.DSPApplicationFormatPDU;

import java.util.Arrays;

/**
 * DSP Configuration Acknowledge Response.
 */
public class DSPConfigurationAcknowledge extends ResponseApplication {

	@Override
	public short getAppid() {
		return Appids.DSP;
	}

	@Override
	public int getOpcode() {
		return Opcodes.DSP_CONFIGURATION_ACKNOWLEDGE;
	}

	@Override
	public GeneralApplicationHeaderPDU getPDU() {
		// A new PDU object is built on every call.
		return new DSPApplicationFormatPDU(new ConfigurationAcknowledgePDU());
	}

	@Override
	public String toString() {
		return "DSPConfigurationAcknowledge";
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
		} else if ((obj != null) && (obj instanceof DSPConfigurationAcknowledge)) {
			final DSPConfigurationAcknowledge other = (DSPConfigurationAcknowledge) obj;
			// Because the class has no fields, any two instances whose toBytes() results match are
			// equal; instanceof also admits subclasses.
			result = Arrays.equals(toBytes(), other.toBytes());
		}
		return result;
	}

}
