/*
 * Represents a version-0 DNP query header: a single version byte of 0 followed by a run of zero
 * padding bytes whose count is fixed per instance. The instance reports no flags and exposes only
 * the zero padding as its header fields. The nested Adapter decodes by checking the version byte
 * and then skipping a padding count that is set on the adapter itself, not read from the wire. It
 * encodes the version byte followed by the instance's own padding length.
 */
package com.valvotia.dof.protocol.dnp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

import java.util.Arrays;

/**
 * DNP v0
 * <code>
 * +0-0: 0 (version)<br/>
 * +1-: {0} (unused)<br/>
 * </code>
 */
public class DNPv0QueryPDU extends GeneralDNPHeaderPDU {
    public static final byte VERSION = 0;

	@Override
	public byte getVersion() {
		return VERSION;
	}
	
	@Override
	public byte[] getFlags() {
		// Version 0 carries no flag byte, so the flag array is empty.
		return new byte[] {};
	}
    
    /**
     * Checked by the constructor to be non-negative; 0 gives a bare one-byte header.
     */
    private final int paddingLength;
    
    public DNPv0QueryPDU() {
        this(0);
    }
    
    public DNPv0QueryPDU(final int paddingLength) {
        if (paddingLength < 0) {
            throw new IllegalArgumentException("paddingLength < 0");
        }
        this.paddingLength = paddingLength;
    }
    
    @Override
    public byte[] getHeaderFields() {
        // Builds a new all-zero array on each call; for example, a padding length of 3 gives
        // {0,0,0}.
        final byte[] padding = new byte[paddingLength];
        Arrays.fill(padding, (byte) 0);
        return padding;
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
        } else if (obj == null || !(obj instanceof DNPv0QueryPDU)) {
            result = false;
        } else {
            final DNPv0QueryPDU other = (DNPv0QueryPDU) obj;
            result = Arrays.equals(toBytes(), other.toBytes());
        }
        return result;
    }
    
    public static DNPv0QueryPDU fromBytes(final byte[] bytes) throws BinaryFormatException {
        final PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(DNPv0QueryPDU.class);
    }
    
    /**
     * Adapter
     */
    public static class Adapter implements PDUAdapter<DNPv0QueryPDU> {
        /**
         * The number of padding bytes read after the version byte. The wire carries no count, so
         * the caller must set this to match the sender. This constructor does not range-check it.
         */
        private final int padding;
        
        public Adapter() {
            this(0);
        }
        
        public Adapter(final int padding) {
            this.padding = padding;
        }
        
        @Override
        public DNPv0QueryPDU read(final PacketReader reader, final PDUContext context) throws DOFIOException {
            // VERSION
            final byte firstByte = reader.nextByte(); 
            // The top bit of the first byte is a flag bit. Version 0 allows no flags, so any first
            // byte with 0x80 set is rejected.
            if ((firstByte & 0x80) != 0) {
                throw new MalformedBinaryException("Flag != 0");
            }
            final byte version = (byte) (firstByte & 0x7F);
            if (version != VERSION) {
                throw new MalformedBinaryException("Version != 0");
            }
            // PADDING
            reader.nextBytes(padding);
            return new DNPv0QueryPDU(padding);
        }
        
        @Override
        public void write(final PacketWriter writer, final DNPv0QueryPDU pdu) {
            // VERSION
            writer.putByte(VERSION);
            // PADDING
            final byte[] padding = new byte[pdu.paddingLength];
            Arrays.fill(padding, (byte) 0);
            // The output is the byte 0x00 followed by paddingLength zeros; for example,
            // paddingLength 2 writes 00 00 00.
            writer.putBytes(padding);
        }
        
    }
}
