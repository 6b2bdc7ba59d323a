/*
 * Wraps one object identifier as a security domain. Its encoding is exactly the identifier's own
 * encoding, with nothing added before or after it. Equality and hashing compare encoded bytes, and
 * toString returns only the identifier's text.
 */
package com.valvotia.dof.protocol.security;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.type.ObjectIdentifierPDU;

import java.util.Arrays;

public class SecurityDomainPDU extends ProtocolDataUnit {
    private final ObjectIdentifierPDU securityDomain;

    public SecurityDomainPDU(ObjectIdentifierPDU securityDomain) {
        // Rejecting null here means toString and write always have an identifier to work on.
        if (securityDomain == null)
            throw new IllegalArgumentException("securityDomain == null");
        this.securityDomain = securityDomain;
    }

    public ObjectIdentifierPDU getSecurityDomain() {
        return securityDomain;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (this == obj) {
            result = true;
        } else if (obj != null && obj instanceof SecurityDomainPDU) {
            SecurityDomainPDU pdu = (SecurityDomainPDU) obj;
            result = Arrays.equals(this.toBytes(), pdu.toBytes());
        }
        return result;
    }

    @Override
    public String toString() {
        // Prints the identifier alone, without the class-name wrapper used by the other PDUs.
        return this.securityDomain.toString();
    }

    public static SecurityDomainPDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(SecurityDomainPDU.class);
    }

    public static class Adapter implements PDUAdapter<SecurityDomainPDU> {
        @Override
        public SecurityDomainPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // Reads just the identifier; no header or length byte belongs to this PDU.
            ObjectIdentifierPDU securityDomain = reader.nextPDU(ObjectIdentifierPDU.class);
            return new SecurityDomainPDU(securityDomain);
        }

        @Override
        public void write(PacketWriter writer, SecurityDomainPDU value) {
            // Writes the identifier only, matching what read consumes.
            writer.putPDU(value.securityDomain);
        }
    }
}
