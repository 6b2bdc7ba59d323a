/*
 * Represents a version-1 DNP header with an optional length field and optional sender and receiver
 * ports. A flag byte, present only when the top bit of the version byte is set, says which
 * optional fields follow. Its bits 0-1 give the byte width of the length, bit 2 marks a sender
 * port and bit 3 a receiver port. getLen derives the width from the length value. getFlags,
 * getHeaderFields and the Adapter's write build their output from that width and from which ports
 * are non-null. The Adapter's read reverses this layout.
 */
package com.valvotia.dof.protocol.dnp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.type.CompressedUnsigned24BitPDU;

import java.util.Arrays;

/**
 * DNP v1
 * <code>
 * +0-0: {flag bit, 1} (version)<br/>
 * </code>
 * If the flag bit is set then:
 * <code>
 * +1-1: {0,0,0,0,R,S,LEN} (flags)<br/>
 * +: {VARIES} (if flags&3 != 0) (length)<br/>
 * +: {VARIES} (if flags&4 != 0) (sender port)<br/>
 * +: {VARIES} (if flags&8 != 0) (receiver port)<br/>
 * </code>
 */
public class DNPv1HeaderPDU extends GeneralDNPHeaderPDU {
    public static final byte VERSION = 1;

	@Override
	public byte getVersion() {
		return VERSION;
	}
    
    /**
     * 0 means the field is absent. The constructor limits the value to 0..0xFFFFFF, so it always
     * fits the three-byte maximum width.
     */
    private final int length;
    private final CompressedUnsigned24BitPDU senderPort;
    private final CompressedUnsigned24BitPDU receiverPort;
    
    public DNPv1HeaderPDU(final int length,
                       final CompressedUnsigned24BitPDU senderPort,
                       final CompressedUnsigned24BitPDU receiverPort) {
        if (length < 0 || length > 0xFFFFFF) {
            throw new IllegalArgumentException("length < 0 || length > 0xFFFFFF");
        }
        this.length = length;
        this.senderPort = senderPort; // NULLABLE
        this.receiverPort = receiverPort; // NULLABLE
    }

    /**
     * @return The length field (0 if absent)
     */
    public int getLength() {
        return length;
    }

    /**
     * @return Nullable
     */
    public CompressedUnsigned24BitPDU getSenderPort() {
        return senderPort;
    }

    /**
     * @return Nullable
     */
    public CompressedUnsigned24BitPDU getReceiverPort() {
        return receiverPort;
    }
    
    // Number of bytes needed to encode the length field (0 to 3)
    private byte getLen() {
        // Picks the smallest width that holds the value: 0 gives 0, 200 gives 1, 300 gives 2,
        // 70000 gives 3. The result always fits in the low two flag bits.
        return (length != 0 ? (length > 65535 ? (byte) 3 : length > 255 ? (byte) 2 : (byte) 1) : (byte) 0); 
    }
    
    @Override
    public byte[] getFlags() {
		final byte receiverFlag = (receiverPort != null ? (byte) 8 : (byte) 0);
		final byte senderFlag = (senderPort != null ? (byte) 4 : (byte) 0);
    	final byte len = getLen();
    	// Example: a sender port present, no receiver port and length 300 give 4 | 2 = 0x06.
    	final byte flag = (byte) (receiverFlag | senderFlag | len);
    	// Always exactly one byte, which is 0 when no optional field is present.
    	return flag == 0 ? new byte[] {0x00} : new byte[] {flag};
    }
    
    @Override
    public byte[] getHeaderFields() {
		final PacketWriter writer = new PacketWriter();
    	final byte len = getLen();
    	// Fields follow in flag-bit order: length, then sender port, then receiver port, which is
    	// the order read expects.
    	if (len != 0) {
    		writer.putValue(length, len);
    	}
    	if (senderPort != null) {
    		writer.putPDU(senderPort);
    	}
    	if (receiverPort != null) {
    		writer.putPDU(receiverPort);
    	}
    	return writer.getBytes();
    }

    @Override
    public String toString() {
        return "DNPv1Header [length=" + length + ", senderPort=" + senderPort + ", receiverPort=" + receiverPort + "]";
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
        } else if (obj == null || !(obj instanceof DNPv1HeaderPDU)) {
            result = false;
        } else {
            final DNPv1HeaderPDU other = (DNPv1HeaderPDU) obj;
            result = Arrays.equals(toBytes(), other.toBytes());
        }
        return result;
    }
    
    public static DNPv1HeaderPDU fromBytes(final byte[] bytes) throws BinaryFormatException {
        final PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(DNPv1HeaderPDU.class);
    }
    
    /**
     * Adapter
     */
    public static class Adapter implements PDUAdapter<DNPv1HeaderPDU> {
        
        @Override
        public DNPv1HeaderPDU read(final PacketReader reader, final PDUContext context) throws DOFIOException {
            // VERSION
        	final byte firstByte = reader.nextByte();
        	// The top bit says whether a flag byte follows, and the other seven bits must equal 1;
        	// for example, 0x81 passes with flags and 0x01 passes without.
        	final boolean isFlags = ((firstByte & 0x80) > 0);
        	final byte version = (byte) (firstByte & 0x7F);
        	if (version != VERSION) {
        		throw new MalformedBinaryException("version != "+VERSION);
        	}
        	// REMAINING HEADER
        	final DNPv1HeaderPDU pdu;
        	if (isFlags) {
	        	// FLAGS
	        	final byte flags = reader.nextByte();
	            // Bit 3 marks the receiver port, bit 2 the sender port, and the low two bits give
	            // the width of the length field.
	            final boolean isR = (flags & 0x08) > 0;
	            final boolean isS = (flags & 0x04) > 0;
	            final byte len = (byte) (flags & 3);
	            // LENGTH
	            final int length;
	            if (len != 0) {
	            	// Reads a value of len bytes, the same width that write produces through
	            	// putValue.
	            	length = (int) reader.nextValue(len);
	            } else {
	            	length = 0;
	            }
	            // ADDRESSES
	            final CompressedUnsigned24BitPDU senderPort;
	            // The sender port is read before the receiver port, mirroring write; swapping them
	            // would misparse any header that carries both.
	            if (isS) {
	            	senderPort = reader.nextCompressedUnsigned24Bit();
	            } else {
	            	senderPort = null;
	            }
	            final CompressedUnsigned24BitPDU receiverPort;
	            if (isR) {
	            	receiverPort = reader.nextCompressedUnsigned24Bit();
	            } else {
	            	receiverPort = null;
	            }
	            pdu = new DNPv1HeaderPDU(length, senderPort, receiverPort);
        	} else {
        		// Without a flag byte there are no optional fields, so the header decodes to
        		// length 0 and no ports.
        		pdu = new DNPv1HeaderPDU(0, null, null);
        	}
            return pdu;
        }
        
        @Override
        public void write(final PacketWriter writer, final DNPv1HeaderPDU pdu) {
    		final byte receiverFlag = (pdu.receiverPort != null ? (byte) 8 : (byte) 0);
    		final byte senderFlag = (pdu.senderPort != null ? (byte) 4 : (byte) 0);
        	final byte len = pdu.getLen();
        	final byte flag = (byte) (receiverFlag | senderFlag | len);
            // VERSION
        	if (flag != 0) {
        		// Sets the top bit of the version byte to announce the flag byte; for example,
        		// flag 0x06 writes 81 06, then two length bytes, then the sender port.
        		writer.putByte(0x81); //=version|0x80
        		writer.putByte(flag);
        	} else {
        		// With no optional fields the header is the single byte 0x01. A header read with
        		// the flag bit set but a zero flag byte therefore re-encodes one byte shorter.
        		writer.putByte(VERSION);
        	}
        	// LENGTH
        	if (len != 0) {
        		writer.putValue(pdu.length, len);
        	}
        	// ADDRESSES
        	if (pdu.senderPort != null) {
        		writer.putPDU(pdu.senderPort);
        	}
        	if (pdu.receiverPort != null) {
        		writer.putPDU(pdu.receiverPort);
        	}
        }
        
    }
}
