/*
 * Models the reply that carries a key grant for the initiator plus a local-domain response block,
 * and converts it to and from its binary form. The nested Adapter does the conversion. write emits
 * the opcode byte 7, then the key grant, then the response block. read checks the opcode and then
 * consumes the two nested PDUs in that same order. fromBytes is the entry point for a raw array:
 * it hands a PacketReader the class to build. equals and hashCode both work from toBytes(), so two
 * instances match exactly when their serialized bytes match.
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
 * Represents a response PDU to a RequestLocalDomainCommandPDU
 *
 */
public class RequestLocalDomainResponsePDU extends TRPApplicationResponseFormatPDU {
    //=================================================================
    // fields
    //=================================================================
    private final KeyGrantPDU initiatorLocalKeyGrant;
    /**
     * Set once in the constructor alongside the key grant. Both fields are final and cannot be
     * null once construction succeeds.
     */
    private final RequestLocalDomainResponseBlockPDU localDomainResponseBlock;
    /**
     * Leading byte of this PDU on the wire. It is private, so outside code reads it through
     * getOpcode().
     */
    private static final byte OPCODE = 7;
    
    @Override
    public byte getOpcode(){
        return OPCODE;
    }
    //=================================================================
    // constructors
    //=================================================================
    public RequestLocalDomainResponsePDU(KeyGrantPDU initiatorLocalKeyGrant, RequestLocalDomainResponseBlockPDU localDomainResponseBlock){
        // Both parts are required because write serializes each one unconditionally. If
        // Adapter.read ever produced null for either part, the failure would surface here as
        // IllegalArgumentException, not as a DOFIOException.
        if(initiatorLocalKeyGrant == null){
            throw new IllegalArgumentException("initiatorLocalKeyGrant == null");
        }
        if(localDomainResponseBlock == null){
            throw new IllegalArgumentException("localDomainResponseBlock == null");
        }
        this.initiatorLocalKeyGrant = initiatorLocalKeyGrant;
        this.localDomainResponseBlock = localDomainResponseBlock;
    }
    //=================================================================
    // properties
    //=================================================================
    public KeyGrantPDU getInitiatorLocalKeyGrant(){
        return this.initiatorLocalKeyGrant;
    }
    
    public RequestLocalDomainResponseBlockPDU getLocalDomainResponseBlock(){
        return this.localDomainResponseBlock;
    }
    //=================================================================
    // override :  ProtocolDataUnit
    //=================================================================
    @Override
    public int hashCode() {
        // Hashes the serialized form so the result stays consistent with equals. The bytes are
        // rebuilt on every call, so the cost grows with the size of the nested PDUs.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEquals = false;
        if (this == obj) {
            isEquals = true;;
        } else if (obj != null && obj instanceof RequestLocalDomainResponsePDU) {
            RequestLocalDomainResponsePDU other = (RequestLocalDomainResponsePDU) obj;
            // Compares serialized forms rather than fields, so two separately built instances with
            // equal parts compare equal.
            isEquals = Arrays.equals(this.toBytes(), other.toBytes());
        }
        return isEquals;
    }
    //=================================================================
    /**
     * Parses a RequestLocalDomainResponsePDU from its binary form
     */
    public static RequestLocalDomainResponsePDU fromBytes(byte [] bytes) throws BinaryFormatException{
        // The reader starts at the beginning of the array. The class argument tells nextPDU which
        // type to produce.
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(RequestLocalDomainResponsePDU.class);
    }
    
    //=================================================================
    /**
     * PDUAdapter factory for RequestLocalDomainResponsePDU
     */
    public static class Adapter implements PDUAdapter<RequestLocalDomainResponsePDU>{
        @Override
        public RequestLocalDomainResponsePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            //-------------------------------------------------------------------------
            // EXTRACT OPCODE
            //-------------------------------------------------------------------------
            if(reader.nextByte() != OPCODE){
                // nextByte has already consumed the byte. On a mismatch, for example a leading 8
                // instead of 7, parsing stops before either nested PDU is read.
                throw new MalformedBinaryException("Invalid Opcode");
            }
            // The order must mirror write: key grant first, then response block. Reading them in
            // the other order would misparse the stream.
            KeyGrantPDU initiatorLocalKeyGrant = reader.nextPDU(KeyGrantPDU.class);
            RequestLocalDomainResponseBlockPDU localDomainResponseBlock = reader.nextPDU(RequestLocalDomainResponseBlockPDU.class);
            return new RequestLocalDomainResponsePDU(initiatorLocalKeyGrant, localDomainResponseBlock);
        }
        @Override
        public void write(PacketWriter writer, RequestLocalDomainResponsePDU pdu) {
            // The resulting layout is [7][key grant bytes][response block bytes], with each nested
            // PDU written by its own putPDU call.
            writer.putByte(OPCODE);
            writer.putPDU(pdu.initiatorLocalKeyGrant);
            writer.putPDU(pdu.localDomainResponseBlock);
        }
    }
    //=================================================================
}
