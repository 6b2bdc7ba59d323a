package com.valvotia.dof.protocol.tep;

import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.IllegalReadStateException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.app.Opcodes;

/**
 * Base of the TEP commands and responses. Each subtype supplies the opcode that goes in the low
 * nibble of its first byte.
 */
public abstract class TEPCommandResponseFormatPDU extends ProtocolDataUnit {
    public abstract byte getOpCode();

    public static class Adapter implements PDUAdapter<TEPCommandResponseFormatPDU> {

        @Override
        public TEPCommandResponseFormatPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // some operations depend on the context, if we don't have one,
            // then this PDU can't be read
            if (context == null)
                throw new IllegalReadStateException("TEPCommandResponseFormatPDU must have a context.");

            // the opcode is in the low nibble of the first byte
            byte opcode = (byte) (reader.peekByte() & 0b1111);

            byte peeked;
            // The same opcode value maps to different PDUs for commands and responses, so
            // direction is checked first. The first byte is only peeked and stays in the reader,
            // so the chosen adapter reads it again together with its flag bits.
            if (context.isCommand()) {
                switch (opcode) {
                case RequestConfirmPDU.OPCODE:
                    return reader.<RequestConfirmPDU>nextPDU(RequestConfirmPDU.class, context);
                case EndSessionPDU.OPCODE:
                    return reader.<EndSessionPDU>nextPDU(EndSessionPDU.class, context);
                case SessionEndingPDU.OPCODE:
                    return reader.<SessionEndingPDU>nextPDU(SessionEndingPDU.class, context);
                }
            }
            else {
                switch (opcode) {
                case RejectPDU.OPCODE:
                    return reader.<RejectPDU>nextPDU(RejectPDU.class, context);
                case Opcodes.TEP_ACCEPT_CONFIRM_ACK: // includes the accept augment
                    // we can distinguish between accept and confirm by flag C. but
                    // we can distinguish between accept and augment by determining the protocol type
                    // by keeping track of the original command 1st application byte.
                    peeked = reader.peekByte();
                    // This is the same bit as RequestConfirmPDU.C_MASK.
                    boolean C = (peeked & 0b0010_0000) != 0;
                    // When C is clear, the choice between AcceptPDU and AcceptAugmentPDU depends
                    // only on the first application byte of the original command, as recorded in
                    // the context.
                    return C ? reader.<ConfirmACKPDU>nextPDU(ConfirmACKPDU.class, context) :
                        context.getCommandFirstAppByte() == 0x11 ? reader.<AcceptPDU>nextPDU(AcceptPDU.class, context) :
                            reader.<AcceptAugmentPDU>nextPDU(AcceptAugmentPDU.class, context);
                }
            }
            // This is reached for any opcode not listed for the current direction, including a
            // command opcode arriving in a response.
            throw new MalformedBinaryException("Unrecognized OAP opcode: " + opcode);
        }

        @Override
        public void write(PacketWriter writer, TEPCommandResponseFormatPDU pdu) {
            // This adapter only reads. Encoding must go through the concrete subtype's adapter.
            throw new UnsupportedOperationException("TEPCommandResponseFormat cannot be serialized directly");
        }

    }

}
