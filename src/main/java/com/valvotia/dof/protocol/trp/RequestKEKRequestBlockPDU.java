/*
 * Pairs a key request with a group identifier and converts the pair to and from its wire form. The
 * constructor requires both parts. The Adapter reads the key request first and then the group
 * identifier, and write emits them in the same order with no separator or length between them, so
 * the boundary is found by the nested key request's own decoding. Equality and hashing work on the
 * bytes from toBytes.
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
import com.valvotia.dof.protocol.security.SecurityNodeIdentifierPDU;

import java.util.Arrays;

public class RequestKEKRequestBlockPDU extends ProtocolDataUnit {

    private final KeyRequestPDU initiatorKeyRequest;
    private final SecurityNodeIdentifierPDU groupIdentifier;

    /**
     * Both parts are mandatory because write always emits both, with no marker for a missing one.
     */
    public RequestKEKRequestBlockPDU(KeyRequestPDU initiatorKeyRequest, SecurityNodeIdentifierPDU groupIdentifier) {
        if (initiatorKeyRequest == null)
            throw new IllegalArgumentException("initiatorKeyRequest == null");

        if (groupIdentifier == null)
            throw new IllegalArgumentException("groupIdentifier == null");

        this.initiatorKeyRequest = initiatorKeyRequest;
        this.groupIdentifier = groupIdentifier;
    }

    public KeyRequestPDU getInitiatorKeyRequest() {
        return initiatorKeyRequest;
    }

    public SecurityNodeIdentifierPDU getGroupIdentifier() {
        return groupIdentifier;
    }

    @Override
    public int hashCode() {
        // Hash of the serialized bytes, which matches equals because it compares the same arrays.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (null == obj || !(obj instanceof RequestKEKRequestBlockPDU))
            return false;

        RequestKEKRequestBlockPDU other = (RequestKEKRequestBlockPDU) obj;
        return Arrays.equals(this.toBytes(), other.toBytes());
    }

    public static RequestKEKRequestBlockPDU fromBytes(byte[] bytes) throws BinaryFormatException {
        // Decodes one instance from the start of the array by asking PacketReader.nextPDU for this
        // class.
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(RequestKEKRequestBlockPDU.class);
    }

    public static class Adapter implements PDUAdapter<RequestKEKRequestBlockPDU> {

        @Override
        public RequestKEKRequestBlockPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // This order must stay in step with write: key request first, then group identifier.
            KeyRequestPDU initiatorKeyRequest = reader.nextPDU(KeyRequestPDU.class);
            SecurityNodeIdentifierPDU groupIdentifier = reader.nextPDU(SecurityNodeIdentifierPDU.class);

            return new RequestKEKRequestBlockPDU(initiatorKeyRequest, groupIdentifier);
        }

        @Override
        public void write(PacketWriter writer, RequestKEKRequestBlockPDU pdu) {
            writer.putPDU(pdu.initiatorKeyRequest);
            writer.putPDU(pdu.groupIdentifier);
        }
    }
}
