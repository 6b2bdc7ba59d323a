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

            if (context == null) {
                throw new IllegalReadStateException("OAPCommandResponseFormat must have a context.");
            }

            byte opcode = (byte) (reader.peekByte() & 0b00011111);

            OAPCommandResponseFormatPDU pdu;

            if (context.isCommand()) {
                switch (opcode) {

                // binding-oriented commands
                case 28:
                case 5:
                case 4:
                case 6:
                case 3:
                case 14:
                case 16:
                case 30:
                    pdu = reader.nextPDU(OAPBindingOrientedCommandPDU.class, context);
                    break;

                // item-oriented commands
                case 2:
                case 10:
                case 12:
                case 20:
                case 22:
                case 24:
                case 25:
                    pdu = reader.nextPDU(OAPItemOrientedCommandPDU.class, context);
                    break;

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
            throw new UnsupportedOperationException("OAPCommandResponseFormat cannot be serialized directly");
        }
    }

}
