/*
 * Represents the DSP configuration request command, which carries the attribute-value pairs being
 * requested. The constructor normalises and copies the list. getPDU wraps the stored list in a
 * ConfigurationRequestPDU inside a DSPApplicationFormatPDU, and getOptions hands out copies so the
 * stored list stays under this object's control. Equality and hashing compare the bytes from the
 * inherited toBytes().
 */
package com.valvotia.dof.core.packet.dsp;

import com.valvotia.dof.core.packet.CommandApplication;
import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.dsp.AttributeValuePairPDU;
import com.valvotia.dof.protocol.dsp.ConfigurationRequestPDU;
import com.valvotia.dof.protocol.dsp.DSPApplicationFormatPDU;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DSP Configuration Request Command.<br />
 * <br />
 * Carries the requested options; a null list is treated as empty.
 */
public class DSPConfigurationRequest extends CommandApplication {

	private final List<AttributeValuePairPDU> options;

	public DSPConfigurationRequest(final List<AttributeValuePairPDU> options) {
		// A null argument becomes an empty list, so getPDU and toString never see null; for
		// example, new DSPConfigurationRequest(null).toString() gives "DSPConfigurationRequest[]".
		final List<AttributeValuePairPDU> list = (options == null) ? new ArrayList<AttributeValuePairPDU>() : options;
		// Shallow copy: later edits to the caller's list are not seen, but the
		// AttributeValuePairPDU elements are shared.
		this.options = new ArrayList<AttributeValuePairPDU>(list);
	}

	@Override
	public short getAppid() {
		return Appids.DSP;
	}

	@Override
	public int getOpcode() {
		return Opcodes.DSP_CONFIGURATION_REQUEST;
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
		return new DSPApplicationFormatPDU(new ConfigurationRequestPDU(options));
	}

	public List<AttributeValuePairPDU> getOptions() {
		// Each call returns a fresh ArrayList, so callers cannot add to or remove from the stored
		// options.
		return new ArrayList<AttributeValuePairPDU>(options);
	}

	@Override
	public String toString() {
		return "DSPConfigurationRequest" + options.toString();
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
		} else if ((obj != null) && (obj instanceof DSPConfigurationRequest)) {
			final DSPConfigurationRequest other = (DSPConfigurationRequest) obj;
			// Equal whenever the toBytes() results match; hashCode hashes the same bytes.
			result = Arrays.equals(toBytes(), other.toBytes());
		}
		return result;
	}

}
