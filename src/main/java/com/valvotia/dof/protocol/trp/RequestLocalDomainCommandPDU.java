/*
 * Carries a command with opcode 0x07 that bundles two security domains, a request block, a key
 * grant and a remote-domain response block, and converts it to and from bytes. The Adapter's read
 * checks the opcode byte, then decodes the five parts in field order. write emits the opcode and
 * then the same five parts in that order, so a change on one side needs the same change on the
 * other. All five parts are required by the constructor. Equality and hashing rely on the bytes
 * from toBytes.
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
import com.valvotia.dof.protocol.security.SecurityDomainPDU;

import java.util.Arrays;

public class RequestLocalDomainCommandPDU extends TRPApplicationCommandFormatPDU {

    /**
     * Private, so callers see it only through getOpcode. read compares the first byte against it,
     * and write emits it first.
     */
    private static final byte OPCODE = 0x07;

    /**
     * domain and remoteDomain share a type, so only their position in the byte stream tells them
     * apart. Swapping them in read or in write alone would silently exchange the two.
     */
    private final SecurityDomainPDU domain;
    private final SecurityDomainPDU remoteDomain;
    /**
     * Holds a RequestLocalDomainRequestBlockPDU, whose only content is a
     * RequestRemoteDomainRequestBlockPDU.
     */
    private final RequestLocalDomainRequestBlockPDU initiatorRemoteKeyRequest;
    private final KeyGrantPDU initiatorRemoteKeyGrant;
    private final RequestRemoteDomainResponseBlockPDU initiatorRemoteResponseBlock;

    public RequestLocalDomainCommandPDU(
            SecurityDomainPDU domain,
            SecurityDomainPDU remoteDomain,
            RequestLocalDomainRequestBlockPDU initiatorRemoteKeyRequest,
            KeyGrantPDU initiatorRemoteKeyGrant,
            RequestRemoteDomainResponseBlockPDU initiatorRemoteResponseBlock
    ) {
        // Every part is checked because write emits all five with no presence flag.
        if (domain == null)
            throw new IllegalArgumentException("domain == null");

        if (remoteDomain == null)
            throw new IllegalArgumentException("remoteDomain == null");

        if (initiatorRemoteKeyRequest == null)
            throw new IllegalArgumentException("initiatorRemoteKeyRequest == null");

        if (initiatorRemoteKeyGrant == null)
            throw new IllegalArgumentException("initiatorRemoteKeyGrant == null");

        if (initiatorRemoteResponseBlock == null)
            throw new IllegalArgumentException("initiatorRemoteResponseBlock == null");

        this.domain = domain;
        this.remoteDomain = remoteDomain;
        this.initiatorRemoteKeyRequest = initiatorRemoteKeyRequest;
        this.initiatorRemoteKeyGrant = initiatorRemoteKeyGrant;
        this.initiatorRemoteResponseBlock = initiatorRemoteResponseBlock;
    }

    @Override
    public byte getOpcode() {
        return OPCODE;
    }

    public SecurityDomainPDU getDomain() {
        return domain;
    }

    public SecurityDomainPDU getRemoteDomain() {
        return remoteDomain;
    }

    public RequestLocalDomainRequestBlockPDU getInitiatorRemoteKeyRequest() {
        return initiatorRemoteKeyRequest;
    }

    public KeyGrantPDU getInitiatorRemoteKeyGrant() {
        return initiatorRemoteKeyGrant;
    }

    public RequestRemoteDomainResponseBlockPDU getInitiatorRemoteResponseBlock() {
        return initiatorRemoteResponseBlock;
    }

    @Override
    public int hashCode() {
        // Hashes the encoded bytes so the result agrees with equals.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (null == obj || !(obj instanceof RequestLocalDomainCommandPDU))
            return false;

        RequestLocalDomainCommandPDU other = (RequestLocalDomainCommandPDU) obj;
        // Equal only when both instances encode to identical arrays, so two commands with their
        // domains swapped are not equal.
        return Arrays.equals(this.toBytes(), other.toBytes());
    }

    public static RequestLocalDomainCommandPDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(RequestLocalDomainCommandPDU.class);
    }

    public static class Adapter implements PDUAdapter<RequestLocalDomainCommandPDU> {

        @Override
        public RequestLocalDomainCommandPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // The opcode is read first. Any other value, such as 0x01, raises
            // MalformedBinaryException, and nothing further is decoded.
            int opcode = reader.nextByte();
            if (opcode != OPCODE)
                throw new MalformedBinaryException("Invalid Opcode");

            // The two domains come first, local then remote, to match write.
            SecurityDomainPDU domain = reader.nextPDU(SecurityDomainPDU.class);
            SecurityDomainPDU remoteDomain = reader.nextPDU(SecurityDomainPDU.class);
            RequestLocalDomainRequestBlockPDU initiatorRemoteKeyRequest = reader.nextPDU(RequestLocalDomainRequestBlockPDU.class);
            KeyGrantPDU initiatorRemoteKeyGrant = reader.nextPDU(KeyGrantPDU.class);
            RequestRemoteDomainResponseBlockPDU initiatorRemoteResponseBlock = reader.nextPDU(RequestRemoteDomainResponseBlockPDU.class);

            return new RequestLocalDomainCommandPDU(
                    domain, remoteDomain, initiatorRemoteKeyRequest, initiatorRemoteKeyGrant, initiatorRemoteResponseBlock
            );
        }

        @Override
        public void write(PacketWriter writer, RequestLocalDomainCommandPDU pdu) {
            // The opcode, then the five parts in the order read expects.
            writer.putByte(OPCODE);
            writer.putPDU(pdu.domain);
            writer.putPDU(pdu.remoteDomain);
            writer.putPDU(pdu.initiatorRemoteKeyRequest);
            writer.putPDU(pdu.initiatorRemoteKeyGrant);
            writer.putPDU(pdu.initiatorRemoteResponseBlock);
        }
    }
}
