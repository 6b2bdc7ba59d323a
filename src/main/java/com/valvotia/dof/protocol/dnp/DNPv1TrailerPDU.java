/*
 * Represents the trailer of a version-1 DNP unit as an opaque byte block that runs to the end of
 * the packet. The instance keeps a private copy and hands out only copies. The Adapter's read
 * takes every byte remaining in the reader, and its write emits the stored bytes unchanged, with
 * no length prefix. Equality and hashing use the serialized bytes.
 */
package com.valvotia.dof.protocol.dnp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

import java.util.Arrays;

/**
 * DNP v1 trailer
 * <code>
 * +0-: {VARIES} (trailer, all remaining bytes)<br/>
 * </code>
 */
public class DNPv1TrailerPDU extends GeneralDNPTrailerPDU {
    /**
     * Never null; a null constructor argument becomes an empty array.
     */
    private final byte[] trailer;
    
    public DNPv1TrailerPDU(final byte[] trailer) {
    	if (trailer == null) {
    		this.trailer = new byte[] {};
    	} else {
    		// Copied so that later changes to the caller's array do not reach this trailer.
    		this.trailer = Arrays.copyOf(trailer, trailer.length);
    	}
    }
    
    @Override
    public byte[] getTrailer() {
        return Arrays.copyOf(trailer, trailer.length);
    }

	@Override
	public String toString() {
		return "DNPv1Trailer [trailer=" + Arrays.toString(trailer) + "]";
	}
	
    @Override
    public int hashCode() {
        // NOT OPTIMAL
        return Arrays.hashCode(toBytes());
    }
    
    @Override
    public boolean equals(final Object obj) {
        // NOT OPTIMAL
        final boolean result;
        if (this == obj) {
            result = true;
        } else if (obj == null || !(obj instanceof DNPv1TrailerPDU)) {
            result = false;
        } else {
            final DNPv1TrailerPDU other = (DNPv1TrailerPDU) obj;
            result = Arrays.equals(toBytes(), other.toBytes());
        }
        return result;
    }
    
    public static DNPv1TrailerPDU fromBytes(final byte[] bytes) throws BinaryFormatException {
        final PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(DNPv1TrailerPDU.class);
    }
    
    /**
     * Adapter
     */
    public static class Adapter implements PDUAdapter<DNPv1TrailerPDU> {
        
        @Override
        public DNPv1TrailerPDU read(final PacketReader reader, final PDUContext context) throws DOFIOException {
        	// The trailer is everything left in the reader, so it has to be the final part of the
        	// packet.
        	return new DNPv1TrailerPDU(reader.getRemaining());
        }
        
        @Override
        public void write(final PacketWriter writer, final DNPv1TrailerPDU pdu) {
        	// Nothing marks where the trailer starts or ends; on read, its end is simply the end
        	// of the packet.
        	writer.putBytes(pdu.trailer);
        }
        
    }
    
}
