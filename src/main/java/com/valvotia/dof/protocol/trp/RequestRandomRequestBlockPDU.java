/*
 * Wraps a single key request in a block that RequestRandomCommandPDU embeds, and serializes it.
 * Unlike the command and response PDUs, this Adapter writes no opcode. The block's binary form is
 * just the nested key request, so read consumes exactly one KeyRequestPDU and nothing else.
 * Equality and hashing rely on the bytes from toBytes().
 */
package com.valvotia.dof.protocol.trp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.security.KeyRequestPDU;

import java.util.Arrays;

/**
 * Contains any extended information that may be helpful for the security
 * domain to choose the appropriate key request.
 *
 */
public class RequestRandomRequestBlockPDU extends ProtocolDataUnit {

    /**
     * The block's only content. It is final and non-null after construction.
     */
    private final KeyRequestPDU initiatorBlock;
    //=================================================================
    // constructors
    //=================================================================
    public RequestRandomRequestBlockPDU(KeyRequestPDU initiatorBlock) {
        // The block has nothing to serialize without its key request, so null is rejected up
        // front.
        if(initiatorBlock == null){
            throw new IllegalArgumentException("initiatorBlock == null");
        }
        this.initiatorBlock = initiatorBlock;

    }
    //=================================================================
    // properties
    //=================================================================
    public KeyRequestPDU getInitiatorBlock() {
        return this.initiatorBlock;
    }
    //=================================================================
    // override :  ProtocolDataUnit
    //=================================================================
    @Override
    public int hashCode() {
        // Hashes the serialized bytes. With no opcode, these are just the nested key request's
        // bytes.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEquals = false;
        if (this == obj) {
            isEquals = true;;
        } else if (obj != null && obj instanceof RequestRandomRequestBlockPDU) {
            RequestRandomRequestBlockPDU other = (RequestRandomRequestBlockPDU) obj;
            // Equal when the serialized key requests match byte for byte.
            isEquals = Arrays.equals(this.toBytes(), other.toBytes());
        }
        return isEquals;
    }
    //=================================================================
    /**
     * Parses a RequestRandomRequestBlockPDU from its binary form
     */
    public static RequestRandomRequestBlockPDU fromBytes(byte [] bytes) throws BinaryFormatException{
        // There is no opcode, so the array must begin directly with the key request's encoding.
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(RequestRandomRequestBlockPDU.class);
    }
    
    /**
     * PDUAdapter factory for RequestRandomRequestBlock
     */
    public static class Adapter implements PDUAdapter<RequestRandomRequestBlockPDU>{
        @Override
        public RequestRandomRequestBlockPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // There is no leading byte to check. The bytes at the reader's current position are
            // parsed directly as a key request.
            KeyRequestPDU initiatorBlock = reader.nextPDU(KeyRequestPDU.class);
            return new RequestRandomRequestBlockPDU(initiatorBlock);
        }
        @Override
        public void write(PacketWriter writer, RequestRandomRequestBlockPDU pdu) {
            // The output is exactly the nested key request's bytes. Inside
            // RequestRandomCommandPDU, these bytes follow the domain immediately.
            writer.putPDU(pdu.initiatorBlock);
        }
    }
    //=================================================================
}
