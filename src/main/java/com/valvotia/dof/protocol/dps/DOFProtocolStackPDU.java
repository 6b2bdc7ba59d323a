/*
 * Models one full protocol stack packet as five units in wire order: DNP header, DPP header,
 * application header, DPP trailer and DNP trailer. The nested Adapter converts it to and from
 * bytes. Reading depends on order: each header's version is added to the PDUContext before the
 * next unit is read, and the type of the DPP header decides whether the rest is read as a command
 * or a response. Writing emits the same five units in the same order, so output lays out the way
 * read expects. Equality and hashing compare serialized bytes, not fields.
 */
package com.valvotia.dof.protocol.dps;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.IllegalReadStateException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.dnp.GeneralDNPHeaderPDU;
import com.valvotia.dof.protocol.dnp.GeneralDNPTrailerPDU;
import com.valvotia.dof.protocol.dpp.DPPv2ResponseHeaderPDU;
import com.valvotia.dof.protocol.dpp.GeneralDPPHeaderPDU;
import com.valvotia.dof.protocol.dpp.GeneralDPPTrailerPDU;

import java.util.Arrays;

public class DOFProtocolStackPDU extends ProtocolDataUnit {
	
	/**
	 * The constructor stores the units as given with no null checks, and write passes each one to
	 * putPDU in this declaration order.
	 */
	private final GeneralDNPHeaderPDU dnpHeader;
	private final GeneralDPPHeaderPDU dppHeader;
	private final GeneralApplicationHeaderPDU app;
	private final GeneralDPPTrailerPDU dppTrailer;
	private final GeneralDNPTrailerPDU dnpTrailer;
	
	public DOFProtocolStackPDU(
			GeneralDNPHeaderPDU dnpHeader,
			GeneralDPPHeaderPDU dppHeader,
			GeneralApplicationHeaderPDU app,
			GeneralDPPTrailerPDU dppTrailer,
			GeneralDNPTrailerPDU dnpTrailer) {
		this.dnpHeader = dnpHeader;
		this.dppHeader = dppHeader;
		this.app = app;
		this.dppTrailer = dppTrailer;
		this.dnpTrailer = dnpTrailer;
	}

	public GeneralDNPHeaderPDU getDNPHeader() {
		return dnpHeader;
	}

	public GeneralDPPHeaderPDU getDPPHeader() {
		return dppHeader;
	}

	public GeneralApplicationHeaderPDU getAPP() {
		return app;
	}

	public GeneralDPPTrailerPDU getDPPTrailer() {
		return dppTrailer;
	}

	public GeneralDNPTrailerPDU getDNPTrailer() {
		return dnpTrailer;
	}

	@Override
	public int hashCode() {
		// The hash is taken over the serialized bytes so that it agrees with equals, which
		// compares the same bytes.
		return Arrays.hashCode(this.toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (this == obj) {
			result = true;
		} else if (obj != null && obj instanceof DOFProtocolStackPDU) {
			DOFProtocolStackPDU other = (DOFProtocolStackPDU) obj;
			result = Arrays.equals(this.toBytes(), other.toBytes());
		}
		return result;
	}

	@Override
	public String toString() {
		return "DOFProtocolStack [dnpHeader=" + dnpHeader + ", dppHeader=" + dppHeader
				+ ", app=" + app + ", dppTrailer=" + dppTrailer + ", dnpTrailer="
				+ dnpTrailer + "]";
	}
	
	/**
	 * Reads one stack PDU from the start of the array through the registered adapter; any bytes
	 * left after the DNP trailer are not examined by this method.
	 */
	public static DOFProtocolStackPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(DOFProtocolStackPDU.class);
	}
	
	/*
	 * Adapter class for DOFProtocolStackPDU.
	 * 
	 * The DNP and DPP versions read from the headers, and whether the DPP header
	 * is a response header, are added to the context used to read the
	 * application header and the trailers.
	 */
	
	public static class Adapter implements PDUAdapter<DOFProtocolStackPDU> {

		@Override
		public DOFProtocolStackPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			// A context is needed because every sub-unit reader receives one and this method
			// derives new contexts from it.
			if (context == null) {
				throw new IllegalReadStateException("DOFProtocolStack requires a context.");
			}
			
			GeneralDNPHeaderPDU dnpHeader = reader.nextPDU(GeneralDNPHeaderPDU.class, context);
			// Contexts are derived with withX calls rather than changed in place, so the variable
			// is reassigned; this makes the DNP version visible to the DPP header read and to
			// everything after it.
			context = context.withDNPVersion(dnpHeader.getVersion());
			
			GeneralDPPHeaderPDU dppHeader = reader.nextPDU(GeneralDPPHeaderPDU.class, context);
			context = context.withDPPVersion(dppHeader.getVersion());
			
			// Only a DPPv2ResponseHeaderPDU marks the packet as a response; any other DPP header
			// type is read as a command.
			boolean isCommand = true;
			if (dppHeader instanceof DPPv2ResponseHeaderPDU) {
				isCommand = false;
			}
						
			// The application header and both trailers each receive a command-flagged copy of the
			// context, which already carries both versions.
			GeneralApplicationHeaderPDU app = reader.nextPDU(GeneralApplicationHeaderPDU.class, context.withCommand(isCommand));
			GeneralDPPTrailerPDU dppTrailer = reader.nextPDU(GeneralDPPTrailerPDU.class, context.withCommand(isCommand));
			GeneralDNPTrailerPDU dnpTrailer = reader.nextPDU(GeneralDNPTrailerPDU.class, context.withCommand(isCommand));
			return new DOFProtocolStackPDU(dnpHeader, dppHeader, app, dppTrailer, dnpTrailer);
		}

		@Override
		public void write(PacketWriter writer, DOFProtocolStackPDU pdu) {
			// This order must match read, otherwise the written bytes would not parse back into an
			// equal PDU.
			writer.putPDU(pdu.dnpHeader);
			writer.putPDU(pdu.dppHeader);
			writer.putPDU(pdu.app);
			writer.putPDU(pdu.dppTrailer);
			writer.putPDU(pdu.dnpTrailer);
		}
		
	}

}
