/*
 * Wraps the responder's node identifier in a block that RequestRemoteDomainResponsePDU embeds
 * after its key grant. The Adapter writes no opcode, so the block's encoding is just the encoded
 * identifier, and read parses a single SecurityNodeIdentifierPDU. fromBytes parses the block from
 * a raw array. equals and hashCode compare the bytes from toBytes().
 */
package com.valvotia.dof.protocol.trp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.security.SecurityNodeIdentifierPDU;

import java.util.Arrays;

/**
 * Contains information about the remote node (responder) that will be used in the key agreement and key transfer process.
 *  
 *
 */
public class RequestRemoteDomainResponseBlockPDU extends ProtocolDataUnit{
    //=================================================================
    // fields
    //=================================================================
    private final SecurityNodeIdentifierPDU remoteNodeIdentifier;
    //=================================================================
    // constructors
    //=================================================================
    public RequestRemoteDomainResponseBlockPDU(SecurityNodeIdentifierPDU remoteNodeIdentifier){
        // The identifier is the block's entire payload. A null value is rejected, so write always
        // has something to encode.
        if(remoteNodeIdentifier == null){
            throw new IllegalArgumentException("remoteNodeIdentifier == null");
        }
        this.remoteNodeIdentifier = remoteNodeIdentifier;
    }
    //=================================================================
    // properties
    //=================================================================
    public SecurityNodeIdentifierPDU getRemoteNodeIdentifier(){
        return this.remoteNodeIdentifier;
    }
    //=================================================================
    // override :  ProtocolDataUnit
    //=================================================================
    @Override
    public int hashCode() {
        // Hashes the serialized identifier, keeping the result consistent with equals.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEquals = false;
        if (this == obj) {
            isEquals = true;;
        } else if (obj != null && obj instanceof RequestRemoteDomainResponseBlockPDU) {
        	RequestRemoteDomainResponseBlockPDU other = (RequestRemoteDomainResponseBlockPDU) obj;
            // Equal when both blocks encode the same node identifier bytes.
            isEquals = Arrays.equals(this.toBytes(), other.toBytes());
        }
        return isEquals;
    }
    //=================================================================
    /**
     * Parses a RequestRemoteDomainResponseBlockPDU from its binary form
     */
    public static RequestRemoteDomainResponseBlockPDU fromBytes(byte [] bytes) throws BinaryFormatException{
        // There is no leading opcode. The array must start with the identifier's encoding.
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(RequestRemoteDomainResponseBlockPDU.class);
    }
    //=================================================================
    /**
     * PDUAdapter factory for RequestRemoteDomainResponseBlock
     */
    public static class Adapter implements PDUAdapter<RequestRemoteDomainResponseBlockPDU>{
        //=================================================================
        @Override
        public RequestRemoteDomainResponseBlockPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // The reader's current position must hold a node identifier. Nothing else is consumed.
            SecurityNodeIdentifierPDU remoteNodeIdentifier = reader.nextPDU(SecurityNodeIdentifierPDU.class);
            return new RequestRemoteDomainResponseBlockPDU(remoteNodeIdentifier);
        }
        //=================================================================
        @Override
        public void write(PacketWriter writer, RequestRemoteDomainResponseBlockPDU pdu) {
            // The identifier is the only thing this block writes.
            writer.putPDU(pdu.remoteNodeIdentifier);
        }
        //=================================================================
    }
    //=================================================================
}
