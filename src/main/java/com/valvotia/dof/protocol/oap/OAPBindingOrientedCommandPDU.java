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
            byte opcode = (byte) (reader.peekByte() & 0b00011111);

            OAPBindingOrientedCommandPDU pdu;

            switch (opcode) {

            case 28:
                pdu = reader.nextPDU(ActivateCommandPDU.class);
                break;

            case 5:
                pdu = reader.nextPDU(AdvertiseCommandPDU.class);
                break;

            case 4:
                pdu = reader.nextPDU(ConnectCommandPDU.class);
                break;

            case 6:
                pdu = reader.nextPDU(DefineCommandPDU.class);
                break;

            case 3:
                pdu = reader.nextPDU(FullConnectCommandPDU.class);
                break;

            case 14:
                pdu = reader.nextPDU(OpenCommandPDU.class);
                break;

            case 16:
                pdu = reader.nextPDU(ProvideCommandPDU.class);
                break;

            case 30:
                pdu = reader.nextPDU(WatchCommandPDU.class);
                break;

            default:
                throw new MalformedBinaryException("Unrecognized OAP opcode: " + opcode);
            }

            return pdu;
        }

        @Override
        public void write(PacketWriter writer, OAPBindingOrientedCommandPDU pdu) {
            throw new UnsupportedOperationException("OAPBindingOrientedCommand cannot be serialized directly");
        }

    }
}
