/*
 * Builds and caches the full protocol stack for a packet from what subclasses supply. getPDU
 * assembles the stack from getDPPHeaderPDU and the application's PDU and stores it. toBytes
 * serializes that stack once and stores the bytes. Both caches are filled on first call and never
 * cleared.
 */
package com.valvotia.dof.core.packet;

import com.valvotia.dof.core.OperationID;
import com.valvotia.dof.core.security.SecurityScope;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.dnp.DNPv1HeaderPDU;
import com.valvotia.dof.protocol.dnp.DNPv1TrailerPDU;
import com.valvotia.dof.protocol.dnp.GeneralDNPHeaderPDU;
import com.valvotia.dof.protocol.dpp.DPPv2TrailerPDU;
import com.valvotia.dof.protocol.dpp.GeneralDPPHeaderPDU;
import com.valvotia.dof.protocol.dps.DOFProtocolStackPDU;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Base class for DOF packets.
 * A packet is metadata ({@link OperationID}, {@link SecurityScope}, etc.) plus
 * an application payload.
 */
public abstract class Packet {
	
	/**
	 * Neither cache is ever reset, so subclass state feeding getDPPHeaderPDU and getApplication
	 * must not change once either cache is read.
	 */
	private final AtomicReference<byte[]> bytes;
	private final AtomicReference<DOFProtocolStackPDU> pdu;

	protected Packet() {
		bytes = new AtomicReference<>();
		pdu = new AtomicReference<>();
	}
	
	public abstract short getAppid();
	public abstract int getOpcode();
	public abstract Application getApplication();
	
	public abstract boolean isCommand();
	public abstract OperationID getOpid();
	public abstract SecurityScope getScope();
	
	public abstract GeneralDPPHeaderPDU getDPPHeaderPDU();
	public DOFProtocolStackPDU getPDU() {
		DOFProtocolStackPDU p = pdu.get();
		
		if (p == null) {
			GeneralApplicationHeaderPDU app = getApplication().getPDU();
			final GeneralDPPHeaderPDU dpp = getDPPHeaderPDU();
			
			// The DNP length covers only the DPP header and application bytes, not the trailers.
			// For example, a 6-byte DPP header and a 10-byte payload give 16.
			int length = dpp.toBytes().length + app.toBytes().length;
			final GeneralDNPHeaderPDU dnp = new DNPv1HeaderPDU(length, null, null);
			final DPPv2TrailerPDU dppTrailer = new DPPv2TrailerPDU(null);
			final DNPv1TrailerPDU dnpTrailer = new DNPv1TrailerPDU(new byte[0]);
			p = new DOFProtocolStackPDU(dnp, dpp, app, dppTrailer, dnpTrailer);
			
			// Two threads racing here may each build a stack from the same inputs, and whichever
			// sets last is kept.
			pdu.set(p);
		}
		
		return p;
	}
	
	public byte[] toBytes() {
		byte[] b = bytes.get();
		
		if (b == null) {
			b = getPDU().toBytes();
			bytes.set(b);
		}
		
		return b;
	}
	
	public abstract Packet withApplication(Application application);
	public abstract Packet withScope(SecurityScope scope);
	public abstract Packet withOPID(OperationID opid);
	
}
