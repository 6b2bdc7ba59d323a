/*
 * Models the command that requests random key material within a given security domain, together
 * with its binary form. The Adapter writes opcode byte 2, then the domain, then the request block.
 * It reads them back in the same order after checking the opcode. fromBytes builds an instance
 * from a raw array through a PacketReader. equals and hashCode compare the serialized bytes from
 * toBytes().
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

import java.util.Arrays;

public class RequestRandomCommandPDU extends TRPApplicationCommandFormatPDU {
    /**
     * Security domain that will be used for the random request.
     */
    private SecurityDomainPDU domain;

    /**
     * Wraps the initiator's key request. Like domain, it is assigned only in the constructor and
     * has no setter.
     */
    private RequestRandomRequestBlockPDU requestBlock;

    /**
     * Constructor.
     *
     */
    public RequestRandomCommandPDU(SecurityDomainPDU domain, RequestRandomRequestBlockPDU requestBlock) {
        // Both values are mandatory because write emits each of them. A null arriving from
        // Adapter.read fails here with IllegalArgumentException.
        if(domain == null){
            throw new IllegalArgumentException("domain == null");
        }
        if(requestBlock == null){
            throw new IllegalArgumentException("requestBlock == null");
        }
        this.domain = domain;
        this.requestBlock = requestBlock;
    }


    /**
     * Opcode for this PDU type
     */
    public static final byte OPCODE = 2;

    @Override
    public byte getOpcode() {
        return OPCODE;
    }

    public SecurityDomainPDU getDomain() {
        return domain;
    }

    public RequestRandomRequestBlockPDU getRequestBlock() {
        return requestBlock;
    }

    //=================================================================
    // override :  ProtocolDataUnit
    //=================================================================
    @Override
    public int hashCode() {
        // Derived from the serialized bytes, so it agrees with equals. The bytes are recomputed on
        // every call.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEquals = false;
        if (this == obj) {
            isEquals = true;;
        } else if (obj != null && obj instanceof RequestRandomCommandPDU) {
            RequestRandomCommandPDU other = (RequestRandomCommandPDU) obj;
            // Equal exactly when both instances serialize to identical bytes, which covers the
            // opcode, the domain and the request block.
            isEquals = Arrays.equals(this.toBytes(), other.toBytes());
        }
        return isEquals;
    }
    //=================================================================

    /**
     * Parses a RequestRandomCommandPDU from its binary form
     */
    public static RequestRandomCommandPDU fromBytes(byte[] bytes) throws BinaryFormatException {
        // Parsing starts at the first byte of the array, which must be the opcode 2.
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(RequestRandomCommandPDU.class);
    }


    public static class Adapter implements PDUAdapter<RequestRandomCommandPDU> {
        @Override
        public RequestRandomCommandPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            //-------------------------------------------------------------------------
            // EXTRACT OPCODE
            //-------------------------------------------------------------------------
            if (reader.nextByte() != OPCODE) {
                // The opcode byte is consumed even when the check fails. Any first byte other than
                // 2 aborts the read before the domain is parsed.
                throw new MalformedBinaryException("Invalid Opcode");
            }
            // The domain must be read before the request block because write emits it first.
            SecurityDomainPDU domain = reader.nextPDU(SecurityDomainPDU.class);
            RequestRandomRequestBlockPDU requestBlock = reader.nextPDU(RequestRandomRequestBlockPDU.class);
            return new RequestRandomCommandPDU(domain, requestBlock);
        }

        @Override
        public void write(PacketWriter writer, RequestRandomCommandPDU pdu) {
            // the opcode determine what kind of message this is.
            // it should be written to the writer first
            writer.putByte(OPCODE);

            // Each nested PDU is written in full through putPDU, giving the layout
            // [2][domain][request block].
            writer.putPDU(pdu.domain);
            writer.putPDU(pdu.requestBlock);
        }
    }
    //=================================================================
}
