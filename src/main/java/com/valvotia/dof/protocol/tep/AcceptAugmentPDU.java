/*
 * Models the accept-augment message of the TEP command/response format. It carries a key grant
 * ticket, a 32-octet ticket confirmation, a session responder block and an authentication response
 * block. The nested Adapter reads and writes these after a single opcode octet, in one fixed order
 * shared by both directions. fromBytes hands parsing to PacketReader.nextPDU. Equality and hashing
 * both work on the serialized bytes rather than on the fields.
 */
package com.valvotia.dof.protocol.tep;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.security.AuthenticationResponseBlockPDU;
import com.valvotia.dof.protocol.security.KeyGrantPDU;
import com.valvotia.dof.protocol.security.SessionResponderBlockPDU;

import java.util.Arrays;

public class AcceptAugmentPDU extends TEPCommandResponseFormatPDU {
    public static final byte OPCODE = 0x01;

    private final KeyGrantPDU initiatorTicket;
    private final byte[] ticketConfirmation;
    private final SessionResponderBlockPDU responderBlock;
    private final AuthenticationResponseBlockPDU authenticatorInitialization;

    public AcceptAugmentPDU(
            final KeyGrantPDU initiatorTicket,
            final byte[] ticketConfirmation,
            final SessionResponderBlockPDU responderBlock,
            final AuthenticationResponseBlockPDU authenticatorInitialization) {

        // All four parts are required, so a null is rejected here and write never meets a missing
        // field.
        if (initiatorTicket == null) throw new IllegalArgumentException("initiatorTicket == null");
        if (ticketConfirmation == null)
            throw new IllegalArgumentException("ticketConfirmation == null");
        if (responderBlock == null) throw new IllegalArgumentException("responderBlock == null");
        if (authenticatorInitialization == null)
            throw new IllegalArgumentException("authenticatorInitialization == null");

        this.initiatorTicket = initiatorTicket;
        // The array is kept as given, not copied, and the getter returns that same reference.
        this.ticketConfirmation = ticketConfirmation;
        this.responderBlock = responderBlock;
        this.authenticatorInitialization = authenticatorInitialization;
    }

    @Override
    public byte getOpCode() {
        return OPCODE;
    }

    public KeyGrantPDU getInitiatorTicket() {
        return initiatorTicket;
    }

    public byte[] getTicketConfirmation() {
        return ticketConfirmation;
    }

    public SessionResponderBlockPDU getResponderBlock() {
        return responderBlock;
    }

    public AuthenticationResponseBlockPDU getAuthenticatorInitialization() {
        return authenticatorInitialization;
    }

    @Override
    public int hashCode() {
        // Hashing the serialized form keeps this consistent with equals, but it re-serializes the
        // whole PDU on every call.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(final Object obj) {
        boolean equal = false;
        if (this == obj) {
            equal = true;
        } else if (obj != null && obj instanceof AcceptAugmentPDU) {
            final AcceptAugmentPDU other = (AcceptAugmentPDU) obj;
            // Two instances are equal exactly when their encodings match, so parts that encode
            // identically compare equal.
            equal = Arrays.equals(toBytes(), other.toBytes());
        }
        return equal;
    }

    public static AcceptAugmentPDU fromBytes(final byte[] bytes) throws BinaryFormatException {
        final PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(AcceptAugmentPDU.class);
    }

    public static class Adapter implements PDUAdapter<AcceptAugmentPDU> {
        @Override
        public AcceptAugmentPDU read(final PacketReader reader, final PDUContext ctx)
                throws DOFIOException {
            // The opcode sits in the low four bits and a flag in bit 0x20. For example, 0x01
            // passes, while 0x21 has opcode 1 with the flag set and is rejected. The bits 0x10,
            // 0x40 and 0x80 are not checked.
            final int firstOctet = reader.nextByte();
            final boolean cFlag = (firstOctet & 0x20) != 0;
            final int opCode = (firstOctet & 0x0F);
            if (opCode != OPCODE || cFlag) {
                throw new MalformedBinaryException("Invalid Opcode");
            }

            final KeyGrantPDU initiatorTicket = reader.nextPDU(KeyGrantPDU.class);
            // The confirmation has no length prefix and is always 32 octets, so it is found only
            // because the ticket before it has been fully consumed.
            final byte[] ticketConfirmation = reader.nextBytes(32);
            final SessionResponderBlockPDU responderBlock =
                    reader.nextPDU(SessionResponderBlockPDU.class);
            final AuthenticationResponseBlockPDU authenticatorInitialization =
                    reader.nextPDU(AuthenticationResponseBlockPDU.class);

            return new AcceptAugmentPDU(
                    initiatorTicket, ticketConfirmation, responderBlock, authenticatorInitialization);
        }

        @Override
        public void write(final PacketWriter writer, final AcceptAugmentPDU pdu) {
            // The bare opcode leaves the 0x20 flag clear, as read requires, and the fields follow
            // in the order read consumes them.
            writer.putByte(OPCODE);
            writer.putPDU(pdu.initiatorTicket);
            writer.putBytes(pdu.ticketConfirmation);
            writer.putPDU(pdu.responderBlock);
            writer.putPDU(pdu.authenticatorInitialization);
        }
    }
}
