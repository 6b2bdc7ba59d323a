package com.valvotia.dof.protocol.security;

import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.ccm.ModeInitializationLosslessTransportPDU;
import com.valvotia.dof.protocol.ccm.ModeInitializationLossyTransportPDU;

/**
 * The initial state of a security mode of operation: a CU16 length, then the mode-dependant data.
 */
public abstract class SecurityModeOfOperationInitializationPDU extends ProtocolDataUnit {
    public abstract byte[] getData();

    /**
     * Adapter will read the mode-dependant initial state; it is read without a context, so the length decides:
     * none is the (CCM) lossless transport state, which has the same bytes as the transport mode's; any other is
     * the CCM lossy transport state.<br/>
     * It cannot write => use the concrete type
     */
    public static class Adapter implements PDUAdapter<SecurityModeOfOperationInitializationPDU> {
        @Override
        public SecurityModeOfOperationInitializationPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            final SecurityModeOfOperationInitializationPDU pdu;
            if (reader.peekCompressedUnsigned16Bit().getValue() == 0) {
                pdu = reader.nextPDU(ModeInitializationLosslessTransportPDU.class, context);
            } else {
                pdu = reader.nextPDU(ModeInitializationLossyTransportPDU.class, context);
            }
            return pdu;
        }

        @Override
        public void write(PacketWriter writer, SecurityModeOfOperationInitializationPDU pdu) {
            throw new UnsupportedOperationException("SecurityModeOfOperationInitializationPDU cannot be serialized directly");
        }
    }
}
