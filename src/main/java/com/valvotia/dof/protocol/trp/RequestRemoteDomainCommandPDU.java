/*
 * Models the command that carries a target security domain, a local security domain and a remote
 * key request block, and converts it to and from bytes. The Adapter writes opcode byte 8, then
 * domain, then localDomain, then the request block. read expects exactly that sequence. Both
 * domains have the same type, so only their position in the stream tells them apart. fromBytes
 * parses from a raw array, and equals and hashCode compare serialized bytes.
 */
package com.valvotia.dof.protocol.trp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.security.SecurityDomainPDU;

import java.util.Arrays;

/**
 * Used by the Initiator to transfer to the Responder the information necessary
 * to secure the lower layers between two devices in different security domains
 * with the same key.
 *
 */
public class RequestRemoteDomainCommandPDU extends TRPApplicationCommandFormatPDU {

    /**
     * Leading byte on the wire. RequestRemoteDomainResponsePDU uses the same value, 8.
     */
    public static final byte OPCODE = 8;

    @Override
    public byte getOpcode() {
        return OPCODE;
    }

    /**
     * Written and read first among the three parts, ahead of localDomain.
     */
    private final SecurityDomainPDU domain;
    /**
     * The second domain in the stream. Because it has the same type as domain, its position is the
     * only thing that identifies it.
     */
    private final SecurityDomainPDU localDomain;
    /**
     * Block wrapping the initiator's remote key request. It comes last in the encoding.
     */
    private final RequestRemoteDomainRequestBlockPDU initiatorRemoteKeyRequest;
    //=================================================================
    // constructors
    //=================================================================

    public RequestRemoteDomainCommandPDU(SecurityDomainPDU domain, SecurityDomainPDU localDomain, RequestRemoteDomainRequestBlockPDU initiatorRemoteKeyRequest) {
        // All three parts are required, since write emits each of them. A null from Adapter.read
        // surfaces as IllegalArgumentException, and the first null found is the one reported.
        if (domain == null) {
            throw new IllegalArgumentException("domain == null");
        }
        if (localDomain == null) {
            throw new IllegalArgumentException("localDomain == null");
        }
        if (initiatorRemoteKeyRequest == null) {
            throw new IllegalArgumentException("initiatorRemoteKeyRequest == null");
        }
        this.domain = domain;
        this.localDomain = localDomain;
        this.initiatorRemoteKeyRequest = initiatorRemoteKeyRequest;
    }
    //=================================================================
    // properties
    //=================================================================


    public SecurityDomainPDU getDomain() {
        return this.domain;
    }

    public SecurityDomainPDU getLocalDomain() {
        return this.localDomain;
    }

    public RequestRemoteDomainRequestBlockPDU getInitiatorRemoteKeyRequest() {
        return this.initiatorRemoteKeyRequest;
    }
    //=================================================================
    // override :  ProtocolDataUnit
    //=================================================================

    @Override
    public int hashCode() {
        // Hashes the full serialized form, so a change in any of the three parts changes the hash
        // input.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEquals = false;
        if (this == obj) {
            isEquals = true;;
        } else if (obj != null && obj instanceof RequestRemoteDomainCommandPDU) {
            RequestRemoteDomainCommandPDU other = (RequestRemoteDomainCommandPDU) obj;
            // Equal only when the opcode, both domains in order and the request block all
            // serialize identically. Swapping the two domains therefore makes instances unequal.
            isEquals = Arrays.equals(this.toBytes(), other.toBytes());
        }
        return isEquals;
    }
    //=================================================================

    /**
     * Parses a RequestRemoteDomainCommandPDU from its binary form
     */
    public static RequestRemoteDomainCommandPDU fromBytes(byte[] bytes) throws BinaryFormatException {
        // Parsing starts with the opcode byte 8 at the front of the array.
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(RequestRemoteDomainCommandPDU.class);
    }

    /**
     * PDUAdapter factory for RequestRemoteDomainCommandPDU
     */
    public static class Adapter implements PDUAdapter<RequestRemoteDomainCommandPDU> {
        //=================================================================

        @Override
        public RequestRemoteDomainCommandPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            //-------------------------------------------------------------------------
            // EXTRACT OPCODE
            //-------------------------------------------------------------------------
            if (reader.nextByte() != OPCODE) {
                // For example, a first byte of 2 stops the read here, before any domain bytes are
                // consumed.
                throw new MalformedBinaryException("Invalid Opcode");
            }
            // Read first, so these bytes land in domain. This must match the position where write
            // places pdu.domain.
            SecurityDomainPDU domain = reader.nextPDU(SecurityDomainPDU.class);
            // The second SecurityDomainPDU in the stream. Swapping this line with the previous one
            // would exchange the two domains without raising any error.
            SecurityDomainPDU localDomain = reader.nextPDU(SecurityDomainPDU.class);
            RequestRemoteDomainRequestBlockPDU initiatorRemoteKeyRequest = reader.nextPDU(RequestRemoteDomainRequestBlockPDU.class);
            return new RequestRemoteDomainCommandPDU(domain, localDomain, initiatorRemoteKeyRequest);
        }
        //=================================================================

        @Override
        public void write(PacketWriter writer, RequestRemoteDomainCommandPDU pdu) {
            // the opcode determine what kind of message this is.
            // it should be written to the writer first
            writer.putByte(OPCODE);
            // The layout is [8][domain][localDomain][request block]. This order is what read
            // assumes.
            writer.putPDU(pdu.domain);
            writer.putPDU(pdu.localDomain);
            writer.putPDU(pdu.initiatorRemoteKeyRequest);
        }
    }
    //=================================================================
}
