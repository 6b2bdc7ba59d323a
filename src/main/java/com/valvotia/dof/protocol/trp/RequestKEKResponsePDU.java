/*
 * Carries a response with opcode 0x01 that holds a key grant and a KEK initialization block, and
 * converts it to and from bytes. read consumes and checks the opcode byte before the two nested
 * PDUs, and write puts the opcode first, so the leading byte identifies the message. The
 * constructor requires both nested parts. Equality and hashing compare the bytes from toBytes.
 */
package com.valvotia.dof.protocol.trp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.security.KeyGrantPDU;

import java.util.Arrays;

public class RequestKEKResponsePDU extends TRPApplicationResponseFormatPDU {

    /**
     * Written as the first byte, checked against on read, and also returned by getOpcode.
     */
    public static final byte OPCODE = 0x01;

    private final KeyGrantPDU initiatorTicket;
    private final RequestKEKInitializationBlockPDU initializationBlock;

    public RequestKEKResponsePDU(KeyGrantPDU initiatorTicket,
                                 RequestKEKInitializationBlockPDU initializationBlock) {
        if (initiatorTicket == null)
            throw new IllegalArgumentException("initiatorTicket == null");

        if (initializationBlock == null)
            throw new IllegalArgumentException("initializationBlock == null");

        this.initiatorTicket = initiatorTicket;
        this.initializationBlock = initializationBlock;
    }

    @Override
    public byte getOpcode() {
        return OPCODE;
    }

    public KeyGrantPDU getInitiatorTicket() {
        return initiatorTicket;
    }

    public RequestKEKInitializationBlockPDU getInitializationBlock() {
        return initializationBlock;
    }

    @Override
    public int hashCode() {
        // Computed over the encoded bytes so the result agrees with equals.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (null == obj || !(obj instanceof RequestKEKResponsePDU))
            return false;

        RequestKEKResponsePDU other = (RequestKEKResponsePDU) obj;
        return Arrays.equals(this.toBytes(), other.toBytes());
    }

    public static RequestKEKResponsePDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(RequestKEKResponsePDU.class);
    }

    public static class Adapter implements PDUAdapter<RequestKEKResponsePDU> {

        @Override
        public RequestKEKResponsePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // A mismatched first byte, such as 0x07, throws MalformedBinaryException before any
            // nested PDU is parsed.
            int opcode = reader.nextByte();
            if (opcode != OPCODE)
                throw new MalformedBinaryException("Invalid Opcode");

            KeyGrantPDU initiatorTicket = reader.nextPDU(KeyGrantPDU.class);
            // The initialization block follows the ticket directly, in the same order that write
            // emits them.
            RequestKEKInitializationBlockPDU initializationBlock = reader.nextPDU(RequestKEKInitializationBlockPDU.class);

            return new RequestKEKResponsePDU(initiatorTicket, initializationBlock);
        }

        @Override
        public void write(PacketWriter writer, RequestKEKResponsePDU pdu) {
            // The opcode goes first so that read checks it before it decodes the ticket and the
            // block.
            writer.putByte(OPCODE);
            writer.putPDU(pdu.initiatorTicket);
            writer.putPDU(pdu.initializationBlock);
        }
    }
}
