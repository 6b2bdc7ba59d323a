/*
 * Wraps a single remote-domain request block so that it can appear as a PDU of its own type. The
 * constructor requires the inner block. read decodes only that block, and write emits nothing
 * besides it. Equality and hashing compare the bytes from toBytes.
 */
package com.valvotia.dof.protocol.trp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;

import java.util.Arrays;

public class RequestLocalDomainRequestBlockPDU extends ProtocolDataUnit {

    private final RequestRemoteDomainRequestBlockPDU initiatorRemoteKeyRequest;

    /**
     * The inner block is required because write always emits it.
     */
    public RequestLocalDomainRequestBlockPDU(RequestRemoteDomainRequestBlockPDU initiatorRemoteKeyRequest) {
        if (initiatorRemoteKeyRequest == null)
            throw new IllegalArgumentException("initiatorRemoteKeyRequest == null");

        this.initiatorRemoteKeyRequest = initiatorRemoteKeyRequest;
    }

    public RequestRemoteDomainRequestBlockPDU getInitiatorRemoteKeyRequest() {
        return initiatorRemoteKeyRequest;
    }

    @Override
    public int hashCode() {
        // Hash of the serialized bytes, which is consistent with equals comparing the same arrays.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (null == obj || !(obj instanceof RequestLocalDomainRequestBlockPDU))
            return false;

        RequestLocalDomainRequestBlockPDU other = (RequestLocalDomainRequestBlockPDU) obj;
        return Arrays.equals(this.toBytes(), other.toBytes());
    }

    public static RequestLocalDomainRequestBlockPDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        // Decodes one instance from the start of the array through PacketReader.nextPDU.
        return reader.nextPDU(RequestLocalDomainRequestBlockPDU.class);
    }

    public static class Adapter implements PDUAdapter<RequestLocalDomainRequestBlockPDU> {

        @Override
        public RequestLocalDomainRequestBlockPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // This PDU consumes exactly what the inner block's decoding consumes, since nothing
            // else is read.
            RequestRemoteDomainRequestBlockPDU initiatorRemoteKeyRequest = reader.nextPDU(RequestRemoteDomainRequestBlockPDU.class);
            return new RequestLocalDomainRequestBlockPDU(initiatorRemoteKeyRequest);
        }

        @Override
        public void write(PacketWriter writer, RequestLocalDomainRequestBlockPDU pdu) {
            writer.putPDU(pdu.initiatorRemoteKeyRequest);
        }
    }
}
