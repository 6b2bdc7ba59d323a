/*
 * Base for security modes of operation that are negotiated as DSP attribute-value pairs. The
 * Adapter peeks the first byte as the attribute code and accepts only the CCM mode's code, which
 * it hands to CCMModeOfOperationAttributePDU's adapter. Any other code fails with
 * MalformedBinaryException. Writing has to go through a concrete subclass, because this adapter's
 * write always throws.
 */
package com.valvotia.dof.protocol.security;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ccm.CCMModeOfOperationAttributePDU;
import com.valvotia.dof.protocol.dsp.AttributeValuePairPDU;

/**
 * A security mode of operation, negotiated as a DSP attribute value pair; the attribute code selects the mode.
 */
public abstract class SecurityModeOfOperationNegotiationPDU extends AttributeValuePairPDU {

    /**
     * Passes the attribute code, application id and data unchanged to AttributeValuePairPDU.
     */
    public SecurityModeOfOperationNegotiationPDU(short attributeCode, int appid, byte[] data) {
        super(attributeCode, appid, data);
    }

    /**
     * Wraps the bytes in a PacketReader and decodes one mode through this type's adapter, so only
     * the CCM mode can come back.
     */
    public static SecurityModeOfOperationNegotiationPDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(SecurityModeOfOperationNegotiationPDU.class);
    }

    /**
     * Adapter will read the mode-dependant attribute<br/>
     * It cannot write => use the concrete type
     */
    public static class Adapter implements PDUAdapter<SecurityModeOfOperationNegotiationPDU> {
        @Override
        public SecurityModeOfOperationNegotiationPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // Peeking leaves the byte in place for the CCM adapter to read. Masking with 0xFF
            // turns it into 0-255 before the comparison.
            final int attributeCode = reader.peekByte() & 0xFF;
            // Any code other than the CCM one stops decoding here, with the code shown in the
            // message.
            if (attributeCode != CCMModeOfOperationAttributePDU.ATTRIBUTE_CODE) {
                throw new MalformedBinaryException("Unsupported security mode of operation: " + attributeCode);
            }
            return reader.nextPDU(CCMModeOfOperationAttributePDU.class, context);
        }

        @Override
        public void write(PacketWriter writer, SecurityModeOfOperationNegotiationPDU pdu) {
            // Always throws UnsupportedOperationException; write the concrete mode object instead.
            throw new UnsupportedOperationException("SecurityModeOfOperationNegotiationPDU cannot be serialized directly");
        }
    }
}
