/*
 * Wraps a single key request for remote-domain use in a block that RequestRemoteDomainCommandPDU
 * embeds last in its encoding. The Adapter writes no opcode, so the block's bytes are exactly the
 * nested key request's bytes. read parses one KeyRequestPDU from the reader's current position.
 * equals and hashCode compare serialized bytes.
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
 * Contains the extended information that may be helpful for the security domain
 * to choose the remote key grant.
 *
 */
public class RequestRemoteDomainRequestBlockPDU extends ProtocolDataUnit {

    
    /**
     * The block's only content. It is final and non-null after construction.
     */
    private final KeyRequestPDU initiatorRemoteKeyRequest;

    //=================================================================
    // constructors
    //=================================================================


    public RequestRemoteDomainRequestBlockPDU(KeyRequestPDU initiatorRemoteKeyRequest) {
        // The block's encoding consists solely of this request, so a null request would leave
        // nothing to serialize.
        if (initiatorRemoteKeyRequest == null) {
            throw new IllegalArgumentException("initiatorRemoteKeyRequest == null");
        }
        this.initiatorRemoteKeyRequest = initiatorRemoteKeyRequest;
        
    }
    //=================================================================
    // properties
    //=================================================================


    public KeyRequestPDU getInitiatorRemoteKeyRequest() {
        return this.initiatorRemoteKeyRequest;
    }

    //=================================================================
    // override :  ProtocolDataUnit
    //=================================================================

    @Override
    public int hashCode() {
        // With no opcode in this block, the hash input is the encoded key request alone.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEquals = false;
        if (this == obj) {
            isEquals = true;;
        } else if (obj != null && obj instanceof RequestRemoteDomainRequestBlockPDU) {
            RequestRemoteDomainRequestBlockPDU other = (RequestRemoteDomainRequestBlockPDU) obj;
            // Equal when the nested key requests serialize to the same bytes.
            isEquals = Arrays.equals(this.toBytes(), other.toBytes());
        }
        return isEquals;
    }
    //=================================================================

    /**
     * Parses a RequestRemoteDomainRequestBlockPDU from its binary form
     */
    public static RequestRemoteDomainRequestBlockPDU fromBytes(byte[] bytes) throws BinaryFormatException {
        // The array must begin directly with the key request's encoding, because there is no
        // opcode to skip.
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(RequestRemoteDomainRequestBlockPDU.class);
    }

    /**
     * PDUAdapter factory for RequestRemoteDomainRequestBlock
     */
    public static class Adapter implements PDUAdapter<RequestRemoteDomainRequestBlockPDU> {
        //=================================================================

        @Override
        public RequestRemoteDomainRequestBlockPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // No opcode check is made. The bytes at the reader's position are taken as a key
            // request.
            KeyRequestPDU initiatorRemoteKeyRequest = reader.nextPDU(KeyRequestPDU.class);
            return new RequestRemoteDomainRequestBlockPDU(initiatorRemoteKeyRequest);
        }
        //=================================================================

        @Override
        public void write(PacketWriter writer, RequestRemoteDomainRequestBlockPDU pdu) {
            // The block contributes exactly the key request's bytes to the enclosing command.
            writer.putPDU(pdu.initiatorRemoteKeyRequest);
        }
    }
    //=================================================================
}
