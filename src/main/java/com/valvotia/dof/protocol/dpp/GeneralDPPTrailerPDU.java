/*
 * Abstract base for DPP trailers. Its nested Adapter reads by dispatching on the DPP version held
 * in the context and refuses to write.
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

/**
 * General DPP trailer, version-dependant.
 */
public abstract class GeneralDPPTrailerPDU extends ProtocolDataUnit {

	/**
	 * Adapter will read the version-dependant trailer, the DPP version comes
	 * from the context<br/>
	 * It cannot write => use the concrete type
	 */
	public static class Adapter implements PDUAdapter<GeneralDPPTrailerPDU> {

		@Override
		public GeneralDPPTrailerPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			// The trailer reads no version byte of its own, so without a context the version is
			// unknown.
			if (context == null) {
				throw new IllegalReadStateException("GeneralDPPTrailer must have a context.");
			}
			byte dppVersion = context.getDPPVersion();
			// Only the DPPv2 version is accepted; any other value is rejected as malformed before
			// any bytes are consumed.
			if (dppVersion != DPPv2CommandHeaderPDU.VERSION) {
				throw new MalformedBinaryException("Unrecognized DPP version: " + dppVersion);
			}
			return reader.nextPDU(DPPv2TrailerPDU.class, context);
		}

		/**
		 * Always throws; serialize through the concrete trailer type instead.
		 */
		@Override
		public void write(PacketWriter writer, GeneralDPPTrailerPDU pdu) {
			throw new UnsupportedOperationException("GeneralDPPTrailer cannot be serialized directly");
		}

	}

}
