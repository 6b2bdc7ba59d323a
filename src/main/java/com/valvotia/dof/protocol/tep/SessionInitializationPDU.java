/*
 * Carries TEP session initialization: an optional compressed 32-bit state identifier followed by a
 * required initial security-mode-of-operation state. The Adapter's read takes the identifier only
 * when the context is not secure and then reads the initial state. Write emits the identifier only
 * when it is non-null, followed by the initial state, so the field order matches read. Equality
 * and hashing compare the serialized bytes.
 */
package com.valvotia.dof.protocol.tep;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.security.SecurityModeOfOperationInitializationPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned32BitPDU;

import java.util.Arrays;

/**
 * Session initialization: an optional state identifier followed by the
 * initial security mode of operation state.
 */
public class SessionInitializationPDU extends ProtocolDataUnit {
    private final CompressedUnsigned32BitPDU stateIdentifier; // null when read in a secure context
    private final SecurityModeOfOperationInitializationPDU initialState;

    /**
     * stateIdentifier may be null, but initialState may not, since the initial state is always
     * encoded.
     */
    public SessionInitializationPDU(CompressedUnsigned32BitPDU stateIdentifier, SecurityModeOfOperationInitializationPDU initialState) {
        if (initialState == null)
            throw new IllegalArgumentException("initialState == null");
        this.stateIdentifier = stateIdentifier;
        this.initialState = initialState;
    }

    public CompressedUnsigned32BitPDU getStateIdentifier() {
        return stateIdentifier;
    }

    public SecurityModeOfOperationInitializationPDU getInitialState() {
        return initialState;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (this == obj) {
            result = true;
        } else if (obj != null && obj instanceof SessionInitializationPDU) {
            SessionInitializationPDU other = (SessionInitializationPDU) obj;
            result = Arrays.equals(this.toBytes(), other.toBytes());
        }
        return result;
    }

    public static SessionInitializationPDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(SessionInitializationPDU.class);
    }

    // format from TEP spec
    public static class Adapter implements PDUAdapter<SessionInitializationPDU> {

        /**
         * context is used without a null check, so read needs a non-null context.
         */
        @Override
        public SessionInitializationPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // the state identifier is omitted in a secure context
            CompressedUnsigned32BitPDU stateIdentifier = context.isSecure() ? null : reader.nextCompressedUnsigned32Bit();
            // The initial state always follows the optional identifier, matching the order write
            // uses.
            SecurityModeOfOperationInitializationPDU initialState = reader.nextPDU(SecurityModeOfOperationInitializationPDU.class);
            return new SessionInitializationPDU(stateIdentifier, initialState);
        }

        @Override
        public void write(PacketWriter writer, SessionInitializationPDU pdu) {
            // Output written with a null identifier can be read back only in a secure context,
            // because read in a non-secure context always expects the identifier first.
            if (pdu.stateIdentifier != null)
                writer.putPDU(pdu.stateIdentifier);
            writer.putPDU(pdu.initialState);
        }

    }

}
