/*
 * Models the reply to the random-key command, carrying a single key grant for the initiator, and
 * converts it to and from bytes. The Adapter writes opcode byte 2 followed by the key grant. read
 * verifies that opcode and then parses one KeyGrantPDU. fromBytes starts that read from a raw
 * array. equals and hashCode compare serialized bytes, so they stay consistent with each other.
 */
package com.valvotia.dof.protocol.trp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.security.KeyGrantPDU;

import java.util.Arrays;

/**
 * Represents a response PDU to a RequestRandomCommandPDU
 *
 */
public class RequestRandomResponsePDU extends  TRPApplicationResponseFormatPDU {

    /**
     * The only payload of the response. It is final and guaranteed non-null by the constructor.
     */
    private final KeyGrantPDU initiatorKeyGrant;
    //=================================================================
    // constructors
    //=================================================================

    public RequestRandomResponsePDU(KeyGrantPDU initiatorKeyGrant) {
        // write serializes the grant unconditionally, so an instance without one could not be
        // encoded.
        if(initiatorKeyGrant == null){
            throw new IllegalArgumentException("initiatorKeyGrant == null");
        }
        this.initiatorKeyGrant = initiatorKeyGrant;
    }
    //=================================================================
    // properties
    //=================================================================

    public KeyGrantPDU getInitiatorKeyGrant() {
        return this.initiatorKeyGrant;
    }


    /**
     * This is the same value, 2, as RequestRandomCommandPDU.OPCODE, so this byte alone does not
     * distinguish the command from this response. read only confirms that the byte is 2.
     */
    public static final byte OPCODE = 2;
    
    @Override
    public byte getOpcode(){
        return OPCODE;
    }
    //=================================================================
    // override :  ProtocolDataUnit
    //=================================================================
    @Override
    public int hashCode() {
        // Computed from the serialized bytes on every call, matching equals.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEquals = false;
        if (this == obj) {
            isEquals = true;;
        } else if (obj != null && obj instanceof RequestRandomResponsePDU) {
            RequestRandomResponsePDU other = (RequestRandomResponsePDU) obj;
            // Equal when the encodings match, that is, opcode 2 followed by identical key grant
            // bytes.
            isEquals = Arrays.equals(this.toBytes(), other.toBytes());
        }
        return isEquals;
    }
    //=================================================================
    /**
     * Parses a RequestRandomResponsePDU from its binary form
     */
    public static RequestRandomResponsePDU fromBytes(byte [] bytes) throws BinaryFormatException{
        // The first byte of the array must be the opcode. Otherwise Adapter.read throws
        // MalformedBinaryException.
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(RequestRandomResponsePDU.class);
    }
    
    //=================================================================
    /**
     * PDUAdapter factory for RequestRandomResponsePDU
     */
    public static class Adapter implements PDUAdapter<RequestRandomResponsePDU>{
        //=================================================================
        @Override
        public RequestRandomResponsePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            //-------------------------------------------------------------------------
            // EXTRACT OPCODE
            //-------------------------------------------------------------------------
            if(reader.nextByte() != OPCODE){
                // The opcode byte has already been consumed. Parsing stops here before any key
                // grant bytes are read.
                throw new MalformedBinaryException("Invalid Opcode");
            }
            
            // The remainder of this PDU is one key grant. Nothing else follows in the layout that
            // write produces.
            KeyGrantPDU initiatorKeyGrant = reader.nextPDU(KeyGrantPDU.class);
            return new RequestRandomResponsePDU(initiatorKeyGrant);
        }
        //=================================================================
        @Override
        public void write(PacketWriter writer, RequestRandomResponsePDU pdu) {
            // the opcode determine what kind of message this is.
            // it should be written to the writer first
            writer.putByte(OPCODE);
            // The resulting layout is [2][key grant bytes].
            writer.putPDU(pdu.initiatorKeyGrant);
        }
        //=================================================================
    }
    //=================================================================
}
