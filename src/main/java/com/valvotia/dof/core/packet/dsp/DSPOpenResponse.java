/*
 * Represents the DSP open response, which carries a list of application ids. The constructor
 * normalises and copies the list. getPDU converts each id into a CompressedUnsigned16BitPDU and
 * wraps them in an OpenResponsePDU inside a DSPApplicationFormatPDU. getAppids hands out copies,
 * and equality and hashing compare the bytes from the inherited toBytes().
 */
package com.valvotia.dof.core.packet.dsp;

import com.valvotia.dof.core.packet.ResponseApplication;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.dsp.DSPApplicationFormatPDU;
import com.valvotia.dof.protocol.dsp.OpenResponsePDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DSP Open Response.<br />
 * <br />
 * Carries a list of application ids; a null list is treated as empty.
 */
public class DSPOpenResponse extends ResponseApplication {

	private final List<Short> appids;

	public DSPOpenResponse(final List<Short> appids) {
		// A null argument becomes an empty list, giving an OpenResponsePDU with no ids.
		final List<Short> list = (appids == null) ? new ArrayList<Short>() : appids;
		this.appids = new ArrayList<Short>(list);
	}

	@Override
	public short getAppid() {
		return Appids.DSP;
	}

	@Override
	public int getOpcode() {
		// Uses the same DSP_OPEN opcode as DSPOpenCommand.
		return Opcodes.DSP_OPEN;
	}

	@Override
	public GeneralApplicationHeaderPDU getPDU() {
		// The ids are converted in list order, so appids [1, 2] yield two entries, 1 then 2. A
		// null element would make shortValue() throw NullPointerException.
		final List<CompressedUnsigned16BitPDU> compressedAppids = new ArrayList<CompressedUnsigned16BitPDU>();
		for (final Short appid : appids) {
			compressedAppids.add(new CompressedUnsigned16BitPDU(appid.shortValue()));
		}
		return new DSPApplicationFormatPDU(new OpenResponsePDU(compressedAppids));
	}

	public List<Short> getAppids() {
		// Returns a fresh copy on each call.
		return new ArrayList<Short>(appids);
	}

	@Override
	public String toString() {
		// For appids [1, 2] this gives "DSPOpenResponse [appids=[1, 2]]".
		return "DSPOpenResponse [appids=" + appids + "]";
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
		} else if ((obj != null) && (obj instanceof DSPOpenResponse)) {
			final DSPOpenResponse other = (DSPOpenResponse) obj;
			result = Arrays.equals(toBytes(), other.toBytes());
		}
		return result;
	}

}
