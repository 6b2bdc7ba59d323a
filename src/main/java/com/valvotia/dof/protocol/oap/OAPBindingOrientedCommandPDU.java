/*
 * Declares the accessors that binding-oriented OAP commands share, and dispatches their decoding.
 * The nested Adapter peeks at the header byte without consuming it and masks out the low five bits
 * as the opcode. It then hands the reader to the adapter of the matching concrete command, which
 * reads that header itself. Writing through this adapter always throws, so encoding goes through
 * the concrete command's own adapter.
 */
package com.valvotia.dof.protocol.oap;

import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

public abstract class OAPBindingOrientedCommandPDU extends OAPCommandResponseFormatPDU {

    @Override
    public abstract byte getOpcode();

    public abstract CommandControlPDU getCommandControl();

    public abstract int getAlias();

    public abstract BindingPDU getBinding();

    public abstract byte[] getData();

    public static class Adapter implements PDUAdapter<OAPBindingOrientedCommandPDU> {

        @Override
        public OAPBindingOrientedCommandPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // Peeks rather than reads, so the concrete adapter still sees the full header byte and
            // can check its flags and opcode. Example: header 0x6C masks to 0x0C.
            byte opcode = (byte) (reader.peekByte() & 0b00011111);

            OAPBindingOrientedCommandPDU pdu;

            switch (opcode) {

            case ActivateCommandPDU.OPCODE:
                pdu = reader.nextPDU(ActivateCommandPDU.class);
                break;

            case AdvertiseCommandPDU.OPCODE:
                pdu = reader.nextPDU(AdvertiseCommandPDU.class);
                break;

            case ConnectCommandPDU.OPCODE:
                pdu = reader.nextPDU(ConnectCommandPDU.class);
                break;

            case DefineCommandPDU.OPCODE:
                pdu = reader.nextPDU(DefineCommandPDU.class);
                break;

            case FullConnectCommandPDU.OPCODE:
                pdu = reader.nextPDU(FullConnectCommandPDU.class);
                break;

            case OpenCommandPDU.OPCODE:
                pdu = reader.nextPDU(OpenCommandPDU.class);
                break;

            case ProvideCommandPDU.OPCODE:
                pdu = reader.nextPDU(ProvideCommandPDU.class);
                break;

            case WatchCommandPDU.OPCODE:
                pdu = reader.nextPDU(WatchCommandPDU.class);
                break;

            // Opcodes outside the eight binding-oriented commands fail here instead of being
            // parsed as the wrong type.
            default:
                throw new MalformedBinaryException("Unrecognized OAP opcode: " + opcode);
            }

            return pdu;
        }

        @Override
        public void write(PacketWriter writer, OAPBindingOrientedCommandPDU pdu) {
            // Always throws, so callers must serialize the concrete command.
            throw new UnsupportedOperationException("OAPBindingOrientedCommand cannot be serialized directly");
        }

    }
}
