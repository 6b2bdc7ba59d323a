package com.valvotia.dof.protocol.dpp;

import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.IllegalReadStateException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;

/**
 * The DPPv2 trailer fields of a security mode of operation.
 */
public abstract class SecurityModeOfOperationTrailerFieldsPDU extends ProtocolDataUnit {

	/**
	 * Adapter will read the mode-dependant trailer fields, the mode comes from
	 * the context's security mode appid. No supported mode has trailer fields.<br/>
	 * It cannot write => use the concrete type
	 */
	public static class Adapter implements PDUAdapter<SecurityModeOfOperationTrailerFieldsPDU> {

		@Override
		public SecurityModeOfOperationTrailerFieldsPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			if (context == null) {
				throw new IllegalReadStateException("SecurityModeOfOperationTrailerFields must have a context.");
			}
			throw new MalformedBinaryException("No trailer fields for security mode appid: " + context.getSecurityModeAppid());
		}

		@Override
		public void write(PacketWriter writer, SecurityModeOfOperationTrailerFieldsPDU pdu) {
			throw new UnsupportedOperationException("SecurityModeOfOperationTrailerFields cannot be serialized directly");
		}

	}

}
