/*
 * Wraps an object identifier naming a security node so it can be sent and parsed as a PDU. The
 * constructor rejects a null identifier, one that carries an attribute, and the broadcast
 * identifier. Adapter.read decodes an ObjectIdentifierPDU, applies its own check on the id class
 * and attribute, and then builds the wrapper. equals and hashCode both work on the toBytes()
 * output, so two instances match exactly when they encode to the same bytes.
 */
package com.valvotia.dof.protocol.security;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.type.ObjectIdentifierPDU;

import java.util.Arrays;

public class SecurityNodeIdentifierPDU extends ProtocolDataUnit {
    private final ObjectIdentifierPDU securityNodeIdentifier;

    public SecurityNodeIdentifierPDU(ObjectIdentifierPDU securityNodeIdentifier) {
        // The null test comes first so that short-circuiting stops getAttribute() and equals()
        // from being called on a null reference.
        if (securityNodeIdentifier == null ||
            securityNodeIdentifier.getAttribute() != null ||
            securityNodeIdentifier.equals(ObjectIdentifierPDU.BROADCAST))
            throw new IllegalArgumentException("securityNodeIdentifier == null || securityNodeIdentifier.getAttribute() != null || securityNodeIdentifier.equals(ObjectIdentifier.BROADCAST)");
        this.securityNodeIdentifier = securityNodeIdentifier;
    }

    public ObjectIdentifierPDU getSecurityNodeIdentifier() {
        return securityNodeIdentifier;
    }

    @Override
    public int hashCode() {
        // Hashing the same bytes that equals compares keeps the two consistent. The cost is a
        // fresh encoding on every call.
        return Arrays.hashCode(this.toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (this == obj) {
            result = true;
        } else if (obj != null && obj instanceof SecurityNodeIdentifierPDU) {
            SecurityNodeIdentifierPDU pdu = (SecurityNodeIdentifierPDU) obj;
            result = Arrays.equals(this.toBytes(), pdu.toBytes());
        }
        return result;
    }

    @Override
    public String toString() {
        return this.securityNodeIdentifier.toString();
    }

    public static SecurityNodeIdentifierPDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(SecurityNodeIdentifierPDU.class);
    }

    public static class Adapter implements PDUAdapter<SecurityNodeIdentifierPDU> {
        @Override
        public SecurityNodeIdentifierPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            ObjectIdentifierPDU securityNodeIdentifier = reader.nextPDU(ObjectIdentifierPDU.class);
            // The wire check tests the id class value for 0 rather than equality with BROADCAST.
            // It reports failure as MalformedBinaryException, so bad input arrives as a format
            // error instead of the constructor's IllegalArgumentException.
            if (securityNodeIdentifier.getIdClass().getValue() == 0 ||
                securityNodeIdentifier.getAttribute() != null) {
                throw new MalformedBinaryException("Security Node OID not allowed to be Broadcast/Multicast or have attributes.");
            }
            return new SecurityNodeIdentifierPDU(securityNodeIdentifier);
        }

        @Override
        public void write(PacketWriter writer, SecurityNodeIdentifierPDU value) {
            // Only the nested identifier is written, with no tag or length of its own, which is
            // why read consumes exactly one ObjectIdentifierPDU.
            writer.putPDU(value.securityNodeIdentifier);
        }
    }
}
