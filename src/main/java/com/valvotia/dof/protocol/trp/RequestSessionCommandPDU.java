/*
 * Holds and encodes the RequestSession command, which is a security domain, a session responder
 * block and a session initiator block, with all three required. The nested Adapter reads and
 * writes the body as the opcode byte 0x03 followed by the three blocks in that fixed order. On
 * read it rejects any other leading byte. Equality and hashing are taken over the encoded bytes,
 * so two instances match exactly when they serialize identically.
 */
package com.valvotia.dof.protocol.trp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.security.SecurityDomainPDU;
import com.valvotia.dof.protocol.security.SessionInitiatorBlockPDU;
import com.valvotia.dof.protocol.security.SessionResponderBlockPDU;

import java.util.Arrays;

/**
 * RequestSession application command data
 */
public class RequestSessionCommandPDU extends TRPApplicationCommandFormatPDU {

    /**
     * Same value as RequestSessionResponsePDU.OPCODE, so this byte alone does not tell the two
     * apart. TRPApplicationFormatPDU decides between command and response from the context's
     * command flag.
     */
    public final static byte OPCODE = 0x03;
	
	private final SecurityDomainPDU domain;
	private final SessionResponderBlockPDU responderBlock;
	private final SessionInitiatorBlockPDU initiatorBlock;
	
	public RequestSessionCommandPDU(SecurityDomainPDU domain,
			SessionResponderBlockPDU responderBlock, 
			SessionInitiatorBlockPDU initiatorBlock) {
		// Rejecting null here means every instance, including one built by the Adapter, has all
		// three blocks for write to put.
		if(domain == null) throw new IllegalArgumentException("domain == null");
		if(responderBlock == null) throw new IllegalArgumentException("responderBlock == null");
		if(initiatorBlock == null) throw new IllegalArgumentException("initiatorBlock == null");
		
		this.domain = domain;
		this.responderBlock = responderBlock;
		this.initiatorBlock = initiatorBlock;
	}
	
	@Override
	public byte getOpcode() {
		return OPCODE;
	}
	
	
	public SecurityDomainPDU getDomain() {
		return domain;
	}

	public SessionResponderBlockPDU getResponderBlock() {
		return responderBlock;
	}

	public SessionInitiatorBlockPDU getInitiatorBlock() {
		return initiatorBlock;
	}


	@Override
	public int hashCode() {
		// Derived from toBytes() so that it agrees with equals, which also compares bytes. Each
		// call re-serializes the whole PDU.
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if(this == obj) result = true;
		else if(obj == null) result = false;
		else if(obj instanceof RequestSessionCommandPDU) {
			RequestSessionCommandPDU other = (RequestSessionCommandPDU) obj;
			result = Arrays.equals(toBytes(), other.toBytes());
		}
		return result;
	}

    public static RequestSessionCommandPDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(RequestSessionCommandPDU.class);
    }

    public static class Adapter implements PDUAdapter<RequestSessionCommandPDU> {
        @Override
        public RequestSessionCommandPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // nextByte consumes the opcode, so the reader must still be positioned on it. The
            // command dispatcher only peeks this byte, which leaves it here to be consumed.
            if (reader.nextByte() != RequestSessionCommandPDU.OPCODE) {
                throw new MalformedBinaryException("Invalid Opcode");
            }
            // The read order must mirror write: domain first, then the responder block, then the
            // initiator block.
            SecurityDomainPDU domain = reader.nextPDU(SecurityDomainPDU.class);
            SessionResponderBlockPDU responderBlock = reader.nextPDU(SessionResponderBlockPDU.class);
            SessionInitiatorBlockPDU initiatorBlock = reader.nextPDU(SessionInitiatorBlockPDU.class);
            return new RequestSessionCommandPDU(domain, responderBlock, initiatorBlock);
        }

        @Override
        public void write(PacketWriter writer, RequestSessionCommandPDU pdu) {
            writer.putByte(RequestSessionCommandPDU.OPCODE);
            writer.putPDU(pdu.domain);
            writer.putPDU(pdu.responderBlock);
            writer.putPDU(pdu.initiatorBlock);
        }
    }
}
