/*
 * Carries the initiator's proposed session parameters: a duration, a security-mode negotiation PDU
 * and a key request. On the wire it is one byte holding the duration divided by 8, then the mode
 * PDU, then the key request, and read takes them back in that order. Because of the divide on
 * write and multiply on read, any decoded duration is a multiple of 8. equals and hashCode compare
 * toBytes() output.
 */
package com.valvotia.dof.protocol.security;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;

import java.util.Arrays;

public class SessionInitiatorBlockPDU extends ProtocolDataUnit {
    private final int desiredDuration;
    private final SecurityModeOfOperationNegotiationPDU desiredSecurityMode;
    private final KeyRequestPDU initiatorRequest;

    public SessionInitiatorBlockPDU(int desiredDuration, SecurityModeOfOperationNegotiationPDU desiredSecurityMode, KeyRequestPDU initiatorRequest) {
        // Negative durations are rejected. Decoded values are never negative, because read
        // multiplies an unsigned byte by 8.
        if (desiredDuration < 0)
            throw new IllegalArgumentException("desiredDuration < 0");
        if (desiredSecurityMode == null)
            throw new IllegalArgumentException("desiredSecurityMode == null");
        if (initiatorRequest == null)
            throw new IllegalArgumentException("initiatorRequest == null");
        this.desiredDuration = desiredDuration;
        this.desiredSecurityMode = desiredSecurityMode;
        this.initiatorRequest = initiatorRequest;
    }

    public int getDesiredDuration() {
        return desiredDuration;
    }

    public byte getDesiredDurationField() {
        // Integer division drops the remainder, so 100 gives 12 and is read back as 96. Quotients
        // up to 255 survive the byte cast, because read treats the byte as unsigned: 2040 gives
        // 255 and decodes as 2040. From 2048 on, only the low eight bits of the quotient are kept,
        // so 2048 is written as 0.
        return (byte) (this.desiredDuration / 8);
    }

    public SecurityModeOfOperationNegotiationPDU getDesiredSecurityMode() {
        return desiredSecurityMode;
    }

    public KeyRequestPDU getInitiatorRequest() {
        return initiatorRequest;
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
        } else if (obj != null && obj instanceof SessionInitiatorBlockPDU) {
            SessionInitiatorBlockPDU pdu = (SessionInitiatorBlockPDU) obj;
            result = Arrays.equals(this.toBytes(), pdu.toBytes());
        }
        return result;
    }

    @Override
    public String toString() {
        return "SessionInitiatorBlockPDU{" +
                "desiredDuration=" + desiredDuration +
                ", desiredSecurityMode=" + desiredSecurityMode +
                ", initiatorRequest=" + initiatorRequest +
                '}';
    }

    public static SessionInitiatorBlockPDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(SessionInitiatorBlockPDU.class);
    }

    public static class Adapter implements PDUAdapter<SessionInitiatorBlockPDU> {
        @Override
        public SessionInitiatorBlockPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // The unsigned byte range of 0 to 255 gives durations from 0 to 2040 in steps of 8.
            int desiredDuration = reader.nextUnsignedByte() * 8;
            SecurityModeOfOperationNegotiationPDU desiredSecurityMode = reader.nextPDU(SecurityModeOfOperationNegotiationPDU.class);
            KeyRequestPDU initiatorRequest = reader.nextPDU(KeyRequestPDU.class);
            return new SessionInitiatorBlockPDU(desiredDuration, desiredSecurityMode, initiatorRequest);
        }

        @Override
        public void write(PacketWriter writer, SessionInitiatorBlockPDU value) {
            // The write order must match the read order exactly. Duration byte, mode and key
            // request have no tags, so a swap would misparse every later field.
            writer.putByte(value.getDesiredDurationField());
            writer.putPDU(value.desiredSecurityMode);
            writer.putPDU(value.initiatorRequest);
        }
    }
}
