/*
 * Holds one compressed 32-bit remote-domain identifier and converts it to and from bytes. read
 * decodes it with the reader's compressed-integer method, and write emits it with putPDU. The
 * constructor rejects null. Equality and hashing compare the bytes from toBytes.
 */
package com.valvotia.dof.protocol.trp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.type.CompressedUnsigned32BitPDU;

import java.util.Arrays;

public class RequestLocalDomainResponseBlockPDU extends ProtocolDataUnit {

    private final CompressedUnsigned32BitPDU remoteDomainIdentifier;

    /**
     * Null is rejected because write always emits the identifier.
     */
    public RequestLocalDomainResponseBlockPDU(CompressedUnsigned32BitPDU remoteDomainIdentifier) {
        if (remoteDomainIdentifier == null)
            throw new IllegalArgumentException("remoteDomainIdentifier == null");

        this.remoteDomainIdentifier = remoteDomainIdentifier;
    }

    public CompressedUnsigned32BitPDU getRemoteDomainIdentifier() {
        return remoteDomainIdentifier;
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

        if (null == obj || !(obj instanceof RequestLocalDomainResponseBlockPDU))
            return false;

        RequestLocalDomainResponseBlockPDU other = (RequestLocalDomainResponseBlockPDU) obj;
        // Equal when both instances encode to the same byte array.
        return Arrays.equals(this.toBytes(), other.toBytes());
    }

    public static RequestLocalDomainResponseBlockPDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(RequestLocalDomainResponseBlockPDU.class);
    }

    public static class Adapter implements PDUAdapter<RequestLocalDomainResponseBlockPDU> {

        @Override
        public RequestLocalDomainResponseBlockPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // Uses nextCompressedUnsigned32Bit rather than nextPDU, as the KEK initialization
            // block does for its state identifier.
            CompressedUnsigned32BitPDU remoteDomainIdentifier = reader.nextCompressedUnsigned32Bit();
            return new RequestLocalDomainResponseBlockPDU(remoteDomainIdentifier);
        }

        @Override
        public void write(PacketWriter writer, RequestLocalDomainResponseBlockPDU pdu) {
            writer.putPDU(pdu.remoteDomainIdentifier);
        }
    }
}
