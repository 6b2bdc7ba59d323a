/*
 * Represents a version-127 DNP header whose body is an opaque block of at least four bytes. The
 * instance stores a private copy of the block and hands out only copies, so callers cannot change
 * it after construction. The nested Adapter reads a version byte that must be exactly 127 with the
 * flag bit clear. It then reads a fixed number of data bytes configured on the adapter. It writes
 * the version byte followed by the stored block.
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
 * DNP v127<br/>
 * Variable length header data
 * <code>
 * +0-0: 127 (Version)<br/>
 * +1-: {VARIES} (data, at least 4 bytes)<br/>
 * </code>
 */
public class DNPv127HeaderPDU extends GeneralDNPHeaderPDU {
    /**
     * 127 is the largest value the low seven bits can hold, so this version byte is 0x7F on the
     * wire.
     */
    public static final byte VERSION = (byte) 127;

	@Override
	public byte getVersion() {
		return VERSION;
	}
	
    /**
     * The same lower bound applies to instances and to the adapter's read length, so every block
     * the adapter reads is accepted by the constructor.
     */
    public static final int MIN_DATA_LENGTH = 4;
	
	@Override
	public byte[] getFlags() {
		return new byte[] {};
	}
	
	private final byte[] data;
    
    public DNPv127HeaderPDU(final byte[] data) {
        if (data == null || data.length < MIN_DATA_LENGTH) {
            throw new IllegalArgumentException("data == null || data.length < "+MIN_DATA_LENGTH);
        }
        // Copied on the way in, and getHeaderFields copies on the way out, so no outside array
        // shares this storage.
        this.data = Arrays.copyOf(data, data.length);
    }
    
    @Override
    public byte[] getHeaderFields() {
        return Arrays.copyOf(data, data.length);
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
        } else if (obj == null || !(obj instanceof DNPv127HeaderPDU)) {
            result = false;
        } else {
            final DNPv127HeaderPDU other = (DNPv127HeaderPDU) obj;
            result = Arrays.equals(toBytes(), other.toBytes());
        }
        return result;
    }
    
    public static DNPv127HeaderPDU fromBytes(final byte[] bytes) throws BinaryFormatException {
        final PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(DNPv127HeaderPDU.class);
    }
    
    /**
     * Adapter
     */
    public static class Adapter implements PDUAdapter<DNPv127HeaderPDU> {
        /**
         * The wire gives no length, so read takes exactly this many bytes; the default is 4.
         */
        private final int dataLength;
        
        public Adapter() {
            this(MIN_DATA_LENGTH);
        }
        
        public Adapter(final int dataLength) {
            if (dataLength < MIN_DATA_LENGTH) {
                throw new IllegalArgumentException("dataLength < "+MIN_DATA_LENGTH);
            }
            this.dataLength = dataLength;
        }
        
        @Override
        public DNPv127HeaderPDU read(final PacketReader reader, final PDUContext context) throws DOFIOException {
            // VERSION
            final byte firstByte = reader.nextByte(); 
            // A first byte of 0xFF would mask to 127, but it is rejected here because its flag bit
            // is set.
            if ((firstByte & 0x80) != 0) {
                throw new MalformedBinaryException("Flag != 0");
            }
            final byte version = (byte) (firstByte & 0x7F);
            if (version != VERSION) {
                throw new MalformedBinaryException("Version != 127");
            }
            // Takes exactly dataLength bytes whatever they contain. Any extra bytes of a longer
            // block stay in the reader.
            final byte[] data = reader.nextBytes(dataLength);
            return new DNPv127HeaderPDU(data);
        }
        
        /**
         * Writes the whole stored block, whose length can differ from an adapter's dataLength.
         * Reading the output back therefore needs an adapter configured with the block's length.
         */
        @Override
        public void write(final PacketWriter writer, final DNPv127HeaderPDU pdu) {
            // VERSION
            writer.putByte(VERSION);
            // DATA
            writer.putBytes(pdu.data);
        }
        
    }
}
