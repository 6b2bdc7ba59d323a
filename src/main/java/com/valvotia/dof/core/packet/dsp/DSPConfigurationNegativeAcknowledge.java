/*
 * Represents the DSP configuration negative acknowledge response, holding the attribute-value
 * pairs it reports back. The constructor checks and copies the list once. After that, getPDU,
 * toString and equals all read that stored list, and getPDU wraps it in a
 * ConfigurationNegativeAcknowledgePDU inside a DSPApplicationFormatPDU. Equality and hashing
 * compare the bytes from the inherited toBytes().
 */
package com.valvotia.dof.core.packet.dsp;

import com.valvotia.dof.core.packet.ResponseApplication;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.dsp.AttributeValuePairPDU;
import com.valvotia.dof.protocol.dsp.ConfigurationNegativeAcknowledgePDU;
import com.valvotia.dof.protocol.dsp.DSPApplicationFormatPDU;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DSP Configuration Negative Acknowledge Response.<br />
 * <br />
 * Carries the list of options that are not accepted. The list must not be empty.
 */
public class DSPConfigurationNegativeAcknowledge extends ResponseApplication {

	private final List<AttributeValuePairPDU> options;

	public DSPConfigurationNegativeAcknowledge(final List<AttributeValuePairPDU> options) {
		// A null or empty list is refused, so new DSPConfigurationNegativeAcknowledge(new
		// ArrayList()) throws IllegalArgumentException.
		if ((options == null) || options.isEmpty()) {
			throw new IllegalArgumentException("options == null || options.isEmpty()");
		}
		// Shallow copy: later changes to the caller's list do not reach this object, but the
		// AttributeValuePairPDU elements themselves are shared.
		this.options = new ArrayList<AttributeValuePairPDU>(options);
	}

	@Override
	public short getAppid() {
		return Appids.DSP;
	}

	@Override
	public int getOpcode() {
		return Opcodes.DSP_CONFIGURATION_NEGATIVE_ACKNOWLEDGE;
	}

	@Override
	public GeneralApplicationHeaderPDU getPDU() {
		return new DSPApplicationFormatPDU(new ConfigurationNegativeAcknowledgePDU(options));
	}

	/**
	 * Returns the stored list instance rather than a copy, unlike getOptions in
	 * DSPConfigurationRequest.
	 */
	public List<AttributeValuePairPDU> getOptions() {
		return options;
	}

	@Override
	public String toString() {
		return "DSPConfigurationNegativeAcknowledge" + options.toString();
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
		} else if ((obj != null) && (obj instanceof DSPConfigurationNegativeAcknowledge)) {
			final DSPConfigurationNegativeAcknowledge other = (DSPConfigurationNegativeAcknowledge) obj;
			// Equal whenever the toBytes() results match byte for byte; hashCode hashes the same
			// bytes, so the two stay consistent.
			result = Arrays.equals(toBytes(), other.toBytes());
		}
		return result;
	}

}
