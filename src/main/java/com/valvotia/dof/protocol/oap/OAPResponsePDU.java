package com.valvotia.dof.protocol.oap;

import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.type.ObjectIdentifierPDU;

public abstract class OAPResponsePDU extends OAPCommandResponseFormatPDU {

    @Override
    public abstract byte getOpcode();

    public abstract ObjectIdentifierPDU getProvider();

    public abstract byte[] getData();

    public static class Adapter implements PDUAdapter<OAPResponsePDU> {

        @Override
        public OAPResponsePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            byte firstByte = reader.peekByte();
            byte opcode = (byte) (firstByte & 0x1F);

            OAPResponsePDU pdu;
            switch (opcode) {
                case 6:
                    pdu = reader.nextPDU(DefineResponsePDU.class);
                    break;
                case 10:
                    pdu = reader.nextPDU(GetResponsePDU.class);
                    break;
                case 20:
                    pdu = reader.nextPDU(SetResponsePDU.class);
                    break;
                case 12:
                    pdu = reader.nextPDU(InvokeResponsePDU.class);
                    break;
                case OpenResponsePDU.OPCODE:
                    pdu = reader.nextPDU(OpenResponsePDU.class);
                    break;
                case 24:
                    pdu = reader.nextPDU(SubscribeResponsePDU.class);
                    break;
                case 25:
                    pdu = reader.nextPDU(RegisterResponsePDU.class);
                    break;
                case 9: {
                    // Exception responses share one opcode; the top two bits select the kind
                    int errorType = (firstByte & 0xC0) >> 6;
                    if (errorType == 0x01) {
                        pdu = reader.nextPDU(ProviderExceptionResponsePDU.class);
                    } else if (errorType == 0x03) {
                        pdu = reader.nextPDU(InternalExceptionResponsePDU.class);
                    } else {
                        throw new MalformedBinaryException("Unrecognized Exception response.");
                    }
                    break;
                }
                default:
                    throw new MalformedBinaryException("Unrecognized OAP opcode: " + opcode);
            }
            return pdu;
        }

        @Override
        public void write(PacketWriter writer, OAPResponsePDU pdu) {
            throw new UnsupportedOperationException("OAPResponse cannot be serialized directly");
        }
    }
}
