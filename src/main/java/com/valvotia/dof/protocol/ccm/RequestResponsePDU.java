/*
 * Models a CCM command-response unit made of one opcode byte, 0x02, followed by a compactly
 * encoded unsigned 32-bit node identifier. The nested Adapter is the codec. Its read checks the
 * opcode and then decodes the identifier, and its write emits the same two parts in the same
 * order. fromBytes wraps an array in a PacketReader and hands it to nextPDU. equals and hashCode
 * both work on the serialized bytes, so two instances match exactly when their encodings do.
 */
package com.valvotia.dof.protocol.ccm;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.type.CompressedUnsigned32BitPDU;

import java.util.Arrays;

/**
 * opcode=0x02</br><code>
 * +-------+-------+-------+-------+-------+-------+-------+-------+</br>
 * |                      opCode 0x02                              |</br>
 * +-------+-------+-------+-------+-------+-------+-------+-------+</br>
 * |         CompactlyEncodedUnsigned32BitInteger Node             |</br>
 * |                          Identifier                           |</br>
 * +                                                               +</br>
 * :                                                               :</br>
 * +                                                               +</br>
 * |                                                               |</br>
 * +-------+-------+-------+-------+-------+-------+-------+-------+</br>
 * </code></br>
 */
public class RequestResponsePDU extends CCMCommandResponseFormatPDU {
    /**
     * <code>0x02</code>
     */
    public static final byte OPCODE = 0x02;
    
    /**
     * Never null, because the constructor rejects null, so getNodeIdentifier and the Adapter's
     * write need no null checks.
     */
    private final CompressedUnsigned32BitPDU nodeIdentifier;
    
    public RequestResponsePDU(final CompressedUnsigned32BitPDU nodeIdentifier) {
        if (nodeIdentifier == null) {
            throw new IllegalArgumentException("nodeIdentifier == null");
        }
        this.nodeIdentifier = nodeIdentifier;
    }
    
    @Override
    public byte getOpcode() {
        return OPCODE;
    }
    
	/**
	 * @return The node identifier
	 */
    public CompressedUnsigned32BitPDU getNodeIdentifier() {
        return nodeIdentifier;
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
        } else if (obj == null || !(obj instanceof RequestResponsePDU)) {
            result = false;
        } else {
            final RequestResponsePDU other = (RequestResponsePDU) obj;
            // Compares full encodings, which here means the opcode plus the identifier bytes.
            // hashCode hashes the same array, so the two methods stay consistent with each other.
            result = Arrays.equals(toBytes(), other.toBytes());
        }
        return result;
    }
    
    public static RequestResponsePDU fromBytes(final byte[] bytes) throws BinaryFormatException {
        final PacketReader reader = new PacketReader(bytes);
        // Decoding starts at the first byte of the array, so the array must begin with the opcode
        // byte.
        return reader.nextPDU(RequestResponsePDU.class);
    }
    
    /**
     * Reading and writing must follow the same field order: the opcode comes first and the
     * identifier immediately after, with nothing between them.
     */
    public static class Adapter implements PDUAdapter<RequestResponsePDU> {
        
        @Override
        public RequestResponsePDU read(final PacketReader reader, final PDUContext context) throws DOFIOException {
            // Opcode
            if (reader.nextByte() != OPCODE) {
                // Any first byte other than 0x02 stops decoding here, before the identifier is
                // touched.
                throw new MalformedBinaryException("Invalid Opcode.");
            }
            final CompressedUnsigned32BitPDU nodeIdentifier = reader.nextCompressedUnsigned32Bit();
            return new RequestResponsePDU(nodeIdentifier);
        }
        
        @Override
        public void write(final PacketWriter writer, final RequestResponsePDU pdu) {
            writer.putByte(OPCODE);
            // The identifier is written straight after the opcode, which is exactly where read
            // expects it.
            writer.putPDU(pdu.nodeIdentifier);
        }
        
    }
    
}
