/*
 * Abstract base for the mode-specific fields of a DPPv2 security header. Its nested Adapter picks
 * the concrete type from the security mode appid in the context and passes the context on. It
 * refuses to write, so callers serialize the concrete type.
 */
package com.valvotia.dof.protocol.dpp;

import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.IllegalReadStateException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.ccm.CCMFlagsFormatPDU;
import com.valvotia.dof.protocol.transport.TransportFlagsFormatPDU;
import com.valvotia.dof.protocol.transport.TransportProvidedModeOfOperationAttributePDU;

/**
 * The DPPv2 security header fields of a security mode of operation.
 */
public abstract class SecurityModeOfOperationHeaderFieldsPDU extends ProtocolDataUnit {

	/**
	 * Adapter will read the mode-dependant header fields, the mode comes from
	 * the context's security mode appid<br/>
	 * It cannot write => use the concrete type
	 */
	public static class Adapter implements PDUAdapter<SecurityModeOfOperationHeaderFieldsPDU> {

		@Override
		public SecurityModeOfOperationHeaderFieldsPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			// The bytes alone do not name the mode, so reading cannot proceed without a context.
			if (context == null) {
				throw new IllegalReadStateException("SecurityModeOfOperationHeaderFields must have a context.");
			}
			int appid = context.getSecurityModeAppid();
			// The transport-provided mode maps to the transport flags format, and all three CCM
			// appids share the CCM flags format; any other appid is malformed.
			switch (appid) {
			case TransportProvidedModeOfOperationAttributePDU.APPID:
				return reader.nextPDU(TransportFlagsFormatPDU.class, context);
			case Appids.CCMv1:
			case Appids.CCMv1_TWOFISH_SHA:
			case Appids.CCMv1_SMS4_SHA:
				return reader.nextPDU(CCMFlagsFormatPDU.class, context);
			default:
				throw new MalformedBinaryException("Unrecognized security mode appid: " + appid);
			}
		}

		/**
		 * Always throws; write the concrete fields type instead.
		 */
		@Override
		public void write(PacketWriter writer, SecurityModeOfOperationHeaderFieldsPDU pdu) {
			throw new UnsupportedOperationException("SecurityModeOfOperationHeaderFields cannot be serialized directly");
		}

	}

}
