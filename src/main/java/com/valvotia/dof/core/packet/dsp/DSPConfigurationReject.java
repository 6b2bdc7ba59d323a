/*
 * Represents the DSP configuration reject response, holding the code lists it rejects. The
 * constructor checks and copies the list once. getPDU, toString and equals then read that stored
 * list, and getPDU wraps it in a ConfigurationRejectPDU inside a DSPApplicationFormatPDU. Equality
 * and hashing compare the bytes from the inherited toBytes().
 */
package com.valvotia.dof.core.packet.dsp;

import com.valvotia.dof.core.packet.ResponseApplication;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.dsp.CodeListPDU;
import com.valvotia.dof.protocol.dsp.ConfigurationRejectPDU;
import com.valvotia.dof.protocol.dsp.DSPApplicationFormatPDU;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DSP Configuration Reject Response.<br />
 * <br />
 * Carries the list of rejected codes. The list must not be empty.
 */
public class DSPConfigurationReject extends ResponseApplication {

	private final List<CodeListPDU> options;

	public DSPConfigurationReject(final List<CodeListPDU> options) {
		// A null or empty list is refused with IllegalArgumentException, so every instance holds
		// at least one CodeListPDU.
		if ((options == null) || options.isEmpty()) {
			throw new IllegalArgumentException("options == null || options.isEmpty()");
		}
		// Shallow copy: the caller's list can change afterwards without affecting this object,
		// while the CodeListPDU elements are shared.
		this.options = new ArrayList<CodeListPDU>(options);
	}

	@Override
	public short getAppid() {
		return Appids.DSP;
	}

	@Override
	public int getOpcode() {
		return Opcodes.DSP_CONFIGURATION_REJECT;
	}

	@Override
	public GeneralApplicationHeaderPDU getPDU() {
		return new DSPApplicationFormatPDU(new ConfigurationRejectPDU(options));
	}

	/**
	 * Hands back the stored list instance itself, not a copy.
	 */
	public List<CodeListPDU> getOptions() {
		return options;
	}

	@Override
	public String toString() {
		return "DSPConfigurationReject" + options.toString();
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
		} else if ((obj != null) && (obj instanceof DSPConfigurationReject)) {
			final DSPConfigurationReject other = (DSPConfigurationReject) obj;
			// Equal whenever the toBytes() results match byte for byte; hashCode uses the same
			// bytes.
			result = Arrays.equals(toBytes(), other.toBytes());
		}
		return result;
	}

}
