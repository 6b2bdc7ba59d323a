/*
 * Forms the common base of OAP commands and responses, and decodes one of them from a reader. The
 * same opcode can stand for both a command and a response, so the nested Adapter first asks the
 * context which kind the message is. For commands it peeks at the opcode to pick the
 * binding-oriented or the item-oriented family adapter, and for responses it defers to
 * OAPResponsePDU's adapter. It never consumes bytes itself.
 */
package com.valvotia.dof.protocol.oap;

import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.IllegalReadStateException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;

public abstract class OAPCommandResponseFormatPDU extends ProtocolDataUnit {

    public abstract byte getOpcode();

    public static class Adapter implements PDUAdapter<OAPCommandResponseFormatPDU> {

        @Override
        public OAPCommandResponseFormatPDU read(PacketReader reader, PDUContext context) throws DOFIOException {

            // Without a context the command/response choice cannot be made, so a null context is
            // reported as a read-state error rather than a format error.
            if (context == null) {
                throw new IllegalReadStateException("OAPCommandResponseFormat must have a context.");
            }

            byte opcode = (byte) (reader.peekByte() & 0b00011111);

            OAPCommandResponseFormatPDU pdu;

            // Example: opcode 0x0C becomes InvokeCommandPDU when isCommand is true, and goes to
            // the response adapter otherwise, since InvokeResponsePDU shares that opcode.
            if (context.isCommand()) {
                switch (opcode) {

                // binding-oriented commands
                case ActivateCommandPDU.OPCODE:
                case AdvertiseCommandPDU.OPCODE:
                case ConnectCommandPDU.OPCODE:
                case DefineCommandPDU.OPCODE:
                case FullConnectCommandPDU.OPCODE:
                case OpenCommandPDU.OPCODE:
                case ProvideCommandPDU.OPCODE:
                case WatchCommandPDU.OPCODE:
                    pdu = reader.nextPDU(OAPBindingOrientedCommandPDU.class, context);
                    break;

                // item-oriented commands
                case ChangeCommandPDU.OPCODE:
                case GetCommandPDU.OPCODE:
                case InvokeCommandPDU.OPCODE:
                case SetCommandPDU.OPCODE:
                case SignalCommandPDU.OPCODE:
                case SubscribeCommandPDU.OPCODE:
                case RegisterCommandPDU.OPCODE:
                    pdu = reader.nextPDU(OAPItemOrientedCommandPDU.class, context);
                    break;

                // Only the command branch checks the opcode here. Responses skip this check and
                // are handled by OAPResponsePDU's adapter.
                default:
                    throw new MalformedBinaryException("Unrecognized OAP opcode: " + opcode);
                }
            }
            else {
                pdu = reader.nextPDU(OAPResponsePDU.class, context);
            }

            return pdu;
        }

        @Override
        public void write(PacketWriter writer, OAPCommandResponseFormatPDU pdu) {
            // Always throws, so a concrete command or response must be written instead.
            throw new UnsupportedOperationException("OAPCommandResponseFormat cannot be serialized directly");
        }
    }

}
