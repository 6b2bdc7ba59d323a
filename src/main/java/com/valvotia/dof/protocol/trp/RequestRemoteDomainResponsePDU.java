/*
 * Models the reply to the remote-domain command, carrying a key grant for the initiator plus a
 * block holding the remote node identifier, and converts it to and from bytes. The Adapter writes
 * opcode byte 8, then the key grant, then the response block. read checks the opcode and consumes
 * the two parts in that same order. fromBytes starts the read from a raw array. equals and
 * hashCode compare serialized bytes.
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

/**
 * Represents a response PDU to a RequestRemoteDomainCommandPDU
 *
 */
public class RequestRemoteDomainResponsePDU extends TRPApplicationResponseFormatPDU {
    //=================================================================
    // fields
    //=================================================================
    private final KeyGrantPDU initiatorRemoteKeyGrant;
    /**
     * Holds the responder's node identifier. It is final and non-null after construction, like the
     * key grant.
     */
    private final RequestRemoteDomainResponseBlockPDU remoteDomainResponseBlock;
    //=================================================================
    // constructors
    //=================================================================
    public RequestRemoteDomainResponsePDU(KeyGrantPDU initiatorRemoteKeyGrant, RequestRemoteDomainResponseBlockPDU remoteDomainResponseBlock) {
        // Both parts are required because write serializes each one. A null from Adapter.read
        // fails here with IllegalArgumentException, and the grant is checked first.
        if (initiatorRemoteKeyGrant == null) {
            throw new IllegalArgumentException("initiatorRemoteKeyGrant == null");
        }
        if (remoteDomainResponseBlock == null) {
            throw new IllegalArgumentException("remoteDomainResponseBlock == null");
        }
        this.initiatorRemoteKeyGrant = initiatorRemoteKeyGrant;
        this.remoteDomainResponseBlock = remoteDomainResponseBlock;
    }
    //=================================================================
    // properties
    //=================================================================
    public KeyGrantPDU getInitiatorRemoteKeyGrant() {
        return this.initiatorRemoteKeyGrant;
    }

    public RequestRemoteDomainResponseBlockPDU getRemoteDomainResponseBlock() {
        return this.remoteDomainResponseBlock;
    }

    /**
     * This is the same value, 8, as RequestRemoteDomainCommandPDU.OPCODE, so this byte alone does
     * not distinguish the command from this response.
     */
    public static final byte OPCODE = 8;
    
    @Override
    public byte getOpcode(){
        return OPCODE;
    }
    //=================================================================
    // override :  ProtocolDataUnit
    //=================================================================

    @Override
    public int hashCode() {
        // Recomputes the serialized bytes on every call, which keeps the result consistent with
        // equals.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEquals = false;
        if (this == obj) {
            isEquals = true;;
        } else if (obj != null && obj instanceof RequestRemoteDomainResponsePDU) {
            RequestRemoteDomainResponsePDU other = (RequestRemoteDomainResponsePDU) obj;
            // Equal only when the opcode, the key grant and the response block all encode to
            // identical bytes.
            isEquals = Arrays.equals(this.toBytes(), other.toBytes());
        }
        return isEquals;
    }
    //=================================================================
    /**
     * Parses a RequestRemoteDomainResponsePDU from its binary form
     */
    public static RequestRemoteDomainResponsePDU fromBytes(byte [] bytes) throws BinaryFormatException{
        // Parsing expects the opcode 8 as the first byte of the array.
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(RequestRemoteDomainResponsePDU.class);
    }
    
    //=================================================================
    /**
     * PDUAdapter factory for RequestRemoteDomainResponsePDU
     */
    public static class Adapter implements PDUAdapter<RequestRemoteDomainResponsePDU>{
        //=================================================================
        @Override
        public RequestRemoteDomainResponsePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            //-------------------------------------------------------------------------
            // EXTRACT OPCODE
            //-------------------------------------------------------------------------
            if(reader.nextByte() != OPCODE){
                // The opcode byte has already been consumed. Any value other than 8 stops the read
                // before the key grant is parsed.
                throw new MalformedBinaryException("Invalid Opcode");
            }
            // The key grant comes first, mirroring the order in write.
            KeyGrantPDU initiatorRemoteKeyGrant = reader.nextPDU(KeyGrantPDU.class);
            // The response block follows the grant. In this layout, no further bytes belong to the
            // PDU.
            RequestRemoteDomainResponseBlockPDU remoteDomainResponseBlock = reader.nextPDU(RequestRemoteDomainResponseBlockPDU.class);
            return new RequestRemoteDomainResponsePDU(initiatorRemoteKeyGrant, remoteDomainResponseBlock);
        }
        //=================================================================
        @Override
        public void write(PacketWriter writer, RequestRemoteDomainResponsePDU pdu) {
            // the opcode determine what kind of message this is.
            // it should be written to the writer first
            writer.putByte(OPCODE);
            // The layout is [8][key grant][response block]. The response block contributes only
            // the node identifier bytes, because it writes no opcode of its own.
            writer.putPDU(pdu.initiatorRemoteKeyGrant);
            writer.putPDU(pdu.remoteDomainResponseBlock);
        }
        //=================================================================
    }
    //=================================================================
}
