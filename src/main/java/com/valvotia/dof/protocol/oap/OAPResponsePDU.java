/*
 * Defines the base type for OAP response units and the decoder that picks the concrete response
 * class from the header byte. Each subclass supplies its opcode, an optional provider identifier
 * and a data payload. Reading peeks at the first byte and takes its low five bits as the opcode.
 * It then hands the whole unit, header included, to that subclass's adapter through the reader.
 * Exception responses share one opcode and are further split by the header's top two bits.
 * Encoding is not done here: this adapter's write refuses, so callers must write through the
 * concrete subclass.
 */
package com.valvotia.dof.protocol.oap;

import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.type.ObjectIdentifierPDU;

public abstract class OAPResponsePDU extends OAPCommandResponseFormatPDU {

    @Override
    public abstract byte getOpcode();

    public abstract ObjectIdentifierPDU getProvider();

    public abstract byte[] getData();

    public static class Adapter implements PDUAdapter<OAPResponsePDU> {

        @Override
        public OAPResponsePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // The byte is peeked, not consumed, so it stays in the stream for the concrete
            // adapter, which reads and checks the header again.
            byte firstByte = reader.peekByte();
            // The low five bits hold the opcode; the upper three bits carry per-type flags that
            // the concrete adapters interpret.
            byte opcode = (byte) (firstByte & 0x1F);

            OAPResponsePDU pdu;
            switch (opcode) {
                case DefineResponsePDU.OPCODE:
                    pdu = reader.nextPDU(DefineResponsePDU.class);
                    break;
                case GetResponsePDU.OPCODE:
                    pdu = reader.nextPDU(GetResponsePDU.class);
                    break;
                case SetResponsePDU.OPCODE:
                    pdu = reader.nextPDU(SetResponsePDU.class);
                    break;
                case InvokeResponsePDU.OPCODE:
                    pdu = reader.nextPDU(InvokeResponsePDU.class);
                    break;
                case OpenResponsePDU.OPCODE:
                    pdu = reader.nextPDU(OpenResponsePDU.class);
                    break;
                case SubscribeResponsePDU.OPCODE:
                    pdu = reader.nextPDU(SubscribeResponsePDU.class);
                    break;
                case RegisterResponsePDU.OPCODE:
                    pdu = reader.nextPDU(RegisterResponsePDU.class);
                    break;
                case Opcodes.OAPv1_EXCEPTION: {
                    // Exception responses share one opcode; the top two bits select the kind
                    int errorType = (firstByte & 0xC0) >> 6;
                    if (errorType == 0x01) {
                        pdu = reader.nextPDU(ProviderExceptionResponsePDU.class);
                    } else if (errorType == 0x03) {
                        pdu = reader.nextPDU(InternalExceptionResponsePDU.class);
                    } else {
                        // Top-bit values 0 and 2 have no matching exception class here and are
                        // rejected.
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
            // Encoding must go through the concrete subclass's adapter; this adapter only decodes.
            throw new UnsupportedOperationException("OAPResponse cannot be serialized directly");
        }
    }
}
