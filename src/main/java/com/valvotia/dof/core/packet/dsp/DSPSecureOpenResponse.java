/*
 * Represents the DSP secure open response, which carries a list of application ids. The
 * constructor normalises and copies the list. getPDU converts each id into a
 * CompressedUnsigned16BitPDU and wraps them in a SecureOpenResponsePDU inside a
 * DSPApplicationFormatPDU. getAppids returns copies, and equality and hashing compare the bytes
 * from the inherited toBytes().
 */
package com.valvotia.dof.core.packet.dsp;

import com.valvotia.dof.core.packet.ResponseApplication;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.dsp.DSPApplicationFormatPDU;
import com.valvotia.dof.protocol.dsp.SecureOpenResponsePDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DSP Secure Open Response.<br />
 * <br />
 * Carries a list of application ids; a null list is treated as empty.
 */
public class DSPSecureOpenResponse extends ResponseApplication {

	private final List<Short> appids;

	public DSPSecureOpenResponse(final List<Short> appids) {
		// A null argument becomes an empty list; the copy keeps later changes to the caller's list
		// out of this object.
		final List<Short> list = (appids == null) ? new ArrayList<Short>() : appids;
		this.appids = new ArrayList<Short>(list);
	}

	@Override
	public short getAppid() {
		return Appids.DSP;
	}

	@Override
	public int getOpcode() {
		// Unlike DSPOpenResponse, which reuses DSP_OPEN, this response has its own
		// DSP_SECURE_OPEN_RESPONSE opcode.
		return Opcodes.DSP_SECURE_OPEN_RESPONSE;
	}

	@Override
	public GeneralApplicationHeaderPDU getPDU() {
		// The ids are converted in list order, so appids [3] gives one entry. A null element would
		// make shortValue() throw NullPointerException.
		final List<CompressedUnsigned16BitPDU> compressedAppids = new ArrayList<CompressedUnsigned16BitPDU>();
		for (final Short appid : appids) {
			compressedAppids.add(new CompressedUnsigned16BitPDU(appid.shortValue()));
		}
		return new DSPApplicationFormatPDU(new SecureOpenResponsePDU(compressedAppids));
	}

	public List<Short> getAppids() {
		// Each call returns a new ArrayList holding the same ids.
		return new ArrayList<Short>(appids);
	}

	@Override
	public String toString() {
		return "DSPSecureOpenResponse [appids=" + appids + "]";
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
		} else if ((obj != null) && (obj instanceof DSPSecureOpenResponse)) {
			final DSPSecureOpenResponse other = (DSPSecureOpenResponse) obj;
			// Equal whenever the toBytes() results match; hashCode hashes the same bytes.
			result = Arrays.equals(toBytes(), other.toBytes());
		}
		return result;
	}

}
