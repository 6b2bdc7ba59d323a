/*
 * Wraps the responder's key request as a PDU. Its encoding is only the nested KeyRequestPDU with
 * no extra framing, so Adapter.read reads one KeyRequestPDU and write writes it back. The
 * constructor rejects null. equals and hashCode compare toBytes() output, and fromBytes runs a
 * PacketReader over a whole buffer and asks it for this type.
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

public class SessionResponderBlockPDU extends ProtocolDataUnit {
    private final KeyRequestPDU responderRequest;

    public SessionResponderBlockPDU(KeyRequestPDU responderRequest) {
        if (responderRequest == null)
            throw new IllegalArgumentException("responderRequest == null");
        this.responderRequest = responderRequest;
    }

    public KeyRequestPDU getResponderRequest() {
        return responderRequest;
    }

    @Override
    public int hashCode() {
        // Deriving the hash from the same bytes equals compares keeps the two consistent, at the
        // cost of encoding on each call.
        return Arrays.hashCode(this.toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (this == obj) {
            result = true;
        } else if (obj != null && obj instanceof SessionResponderBlockPDU) {
            SessionResponderBlockPDU pdu = (SessionResponderBlockPDU) obj;
            // Instances match when their encodings are identical, not when their KeyRequestPDU
            // references are the same object.
            result = Arrays.equals(this.toBytes(), pdu.toBytes());
        }
        return result;
    }

    @Override
    public String toString() {
        return "SessionResponderBlockPDU{" +
                "responderRequest=" + responderRequest +
                '}';
    }

    public static SessionResponderBlockPDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(SessionResponderBlockPDU.class);
    }

    public static class Adapter implements PDUAdapter<SessionResponderBlockPDU> {
        @Override
        public SessionResponderBlockPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // Nothing is read before or after the key request, so this mirrors write's single
            // putPDU call.
            KeyRequestPDU responderRequest = reader.nextPDU(KeyRequestPDU.class);
            return new SessionResponderBlockPDU(responderRequest);
        }

        @Override
        public void write(PacketWriter writer, SessionResponderBlockPDU value) {
            writer.putPDU(value.responderRequest);
        }
    }
}
