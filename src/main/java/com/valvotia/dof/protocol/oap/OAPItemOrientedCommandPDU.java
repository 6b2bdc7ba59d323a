/*
 * Declares the accessors shared by OAP commands that target an item, such as InvokeCommandPDU, and
 * dispatches their decoding. The nested Adapter peeks at the header byte, takes its low five bits
 * as the opcode, and passes the reader untouched to the concrete command's adapter, which reads
 * and checks the header again. Serializing through this adapter is refused, so the concrete
 * adapters do the writing.
 */
package com.valvotia.dof.protocol.oap;

import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

public abstract class OAPItemOrientedCommandPDU extends OAPCommandResponseFormatPDU {

    @Override
    public abstract byte getOpcode();

    public abstract CommandControlPDU getCommandControl();

    public abstract ItemIdentifierPDU getItemIdentifier();

    /**
     * In InvokeCommandPDU the alias is 0 whenever a binding is set, and the binding is null
     * whenever an alias is used.
     */
    public abstract int getAlias();

    public abstract BindingPDU getBinding();

    public abstract byte[] getData();

    public static class Adapter implements PDUAdapter<OAPItemOrientedCommandPDU> {

        @Override
        public OAPItemOrientedCommandPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // Peeking keeps the header byte in the stream for the concrete adapter. With header
            // 0x2C the opcode is 0x0C, and InvokeCommandPDU's adapter runs.
            byte opcode = (byte) (reader.peekByte() & 0b00011111);

            OAPItemOrientedCommandPDU pdu;

            switch (opcode) {

            case ChangeCommandPDU.OPCODE:
                pdu = reader.nextPDU(ChangeCommandPDU.class);
                break;

            case GetCommandPDU.OPCODE:
                pdu = reader.nextPDU(GetCommandPDU.class);
                break;

            case InvokeCommandPDU.OPCODE:
                pdu = reader.nextPDU(InvokeCommandPDU.class);
                break;

            case SetCommandPDU.OPCODE:
                pdu = reader.nextPDU(SetCommandPDU.class);
                break;

            case SignalCommandPDU.OPCODE:
                pdu = reader.nextPDU(SignalCommandPDU.class);
                break;

            case SubscribeCommandPDU.OPCODE:
                pdu = reader.nextPDU(SubscribeCommandPDU.class);
                break;

            case RegisterCommandPDU.OPCODE:
                pdu = reader.nextPDU(RegisterCommandPDU.class);
                break;

            // Seven opcodes are accepted here, the same set OAPCommandResponseFormatPDU routes to
            // this adapter, and any other value is a format error.
            default:
                throw new MalformedBinaryException("Unrecognized OAP opcode: " + opcode);
            }

            return pdu;

        }

        @Override
        public void write(PacketWriter writer, OAPItemOrientedCommandPDU pdu) {
            // Always throws, so callers must write the concrete command instead.
            throw new UnsupportedOperationException("OAPBindingOrientedCommand cannot be serialized directly");
        }

    }
}
