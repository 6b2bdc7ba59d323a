/*
 * Models a TEP request-confirm command, which takes one of two forms: a 32-byte ticket
 * confirmation marked by flag C, or a session initiator block, optionally preceded by a security
 * domain, with flag K carrying the apply-to-session choice. The nested Adapter reads the flags
 * from the first byte and then decodes the matching body, and write builds the same byte from the
 * fields before emitting the body. Reading needs a PDUContext, since whether a domain is present
 * depends on whether that context is secure. Equality and hashing compare the bytes returned by
 * toBytes.
 */
package com.valvotia.dof.protocol.tep;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.IllegalReadStateException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.security.SecurityDomainPDU;
import com.valvotia.dof.protocol.security.SessionInitiatorBlockPDU;

import java.util.Arrays;

public class RequestConfirmPDU extends TEPCommandResponseFormatPDU {
    /**
     * Bit 0x20 of the first byte, set on write only when a ticket confirmation is present.
     */
    public static final byte C_MASK = 0b00100000;
    /**
     * Bit 0x10 of the first byte, carrying isApplyToSession.
     */
    public static final byte K_MASK = 0b00010000;
	/**
	 * Low bits of the first byte; write ORs the flags into it, so a ticket gives 0x21,
	 * apply-to-session gives 0x11 and neither gives 0x01.
	 */
	public static final byte OPCODE = 0x1;
	
    private final boolean isApplyToSession;
    private final SecurityDomainPDU domain;
    private final SessionInitiatorBlockPDU initiatorBlock;
    
    private final byte[] ticketConfirmation; // if null, C=0, else C=1
	
	/**
	 * Session form: ticketConfirmation stays null so write clears C, while domain may be null.
	 */
	public RequestConfirmPDU(boolean isApplyToSession, SecurityDomainPDU domain, SessionInitiatorBlockPDU initiatorBlock) {
		super();
		if (initiatorBlock == null)
			throw new IllegalArgumentException("initiatorBlock == null");
		this.isApplyToSession = isApplyToSession;
		this.domain = domain;
		this.initiatorBlock = initiatorBlock;
		this.ticketConfirmation = null;
	}
	
	/**
	 * Ticket form: exactly 32 bytes are required because read takes a fixed nextBytes(32); K is
	 * forced false, since read rejects C and K together.
	 */
	public RequestConfirmPDU(byte[] ticketConfirmation) {
		super();
		if (ticketConfirmation == null || ticketConfirmation.length != 32)
			throw new IllegalArgumentException("ticketConfirmation == null || ticketConfirmation != 32");
		this.isApplyToSession = false;
		this.domain = null;
		this.initiatorBlock = null;
		this.ticketConfirmation = ticketConfirmation;
	}

	public boolean isApplyToSession() {
        return isApplyToSession;
    }

	@Override
	public byte getOpCode() {
		return OPCODE;
	}
	
	public SecurityDomainPDU getDomain() {
        return domain;
    }

    public SessionInitiatorBlockPDU getInitiatorBlock() {
        return initiatorBlock;
    }

    public byte[] getTicketConfirmation() {
        return ticketConfirmation;
    }

	@Override
	public int hashCode() {
		// Hashing the encoded bytes keeps hashCode consistent with the byte-wise equals.
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (this == obj)
			result = true;
		else if (obj != null && obj instanceof RequestConfirmPDU) {
			RequestConfirmPDU other = (RequestConfirmPDU) obj;
			result = Arrays.equals(this.toBytes(), other.toBytes());
        }
        return result;
	}

	public static RequestConfirmPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(RequestConfirmPDU.class);
	}
	
	// format from TEP spec
	public static class Adapter implements PDUAdapter<RequestConfirmPDU> {

		@Override
		public RequestConfirmPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			if (context == null)
				throw new IllegalReadStateException("RequestConfirmPDU requires a context.");

			// The opcode bits are not checked here; only the C and K flags are taken from this
			// byte.
			byte firstByte = reader.nextByte();
			boolean C = (firstByte & C_MASK) != 0;
			boolean K = (firstByte & K_MASK) != 0;
			
			if (C) {
				if (K)
					throw new MalformedBinaryException("C and K cannot both be 1.");
				byte[] tk = reader.nextBytes(32);
				return new RequestConfirmPDU(tk);
			}
			
			SecurityDomainPDU domain = null;
			// A domain is read only when K is set and the context is not secure, so in a secure
			// context domain stays null even with K set.
			if (K && !context.isSecure()) // the domain is only present outside a secure context
				domain = reader.nextPDU(SecurityDomainPDU.class);
			SessionInitiatorBlockPDU sib = reader.nextPDU(SessionInitiatorBlockPDU.class);
			
			// With K clear the initiator block must ask for a desired duration of 0, otherwise the
			// packet is rejected.
			if (!K && sib.getDesiredDuration() != 0)
				throw new MalformedBinaryException("Duration must be 0 when K is 0.");
			return new RequestConfirmPDU(K, domain, sib);
		}

		@Override
		public void write(PacketWriter writer, RequestConfirmPDU pdu) {
			boolean C = pdu.getTicketConfirmation() != null;
			boolean K = pdu.isApplyToSession();
			
			int firstByte = (C ? C_MASK : 0) | (K ? K_MASK : 0) | OPCODE;
			writer.putByte((byte) firstByte);
			
			
			if (C) {
				writer.putBytes(pdu.ticketConfirmation);
			}
			else {
				// A domain is written only when K is set, so a domain given with K false is not
				// encoded.
				if (K && pdu.domain != null)
					writer.putPDU(pdu.domain);
				writer.putPDU(pdu.initiatorBlock);
			}
		}

	}

}
