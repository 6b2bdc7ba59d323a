/*
 * Models a DSP attribute-value pair with attribute code 0 that carries only an application id and
 * an empty value. Its Adapter writes and reads exactly four octets: the code, the id as two bytes,
 * and a zero length.
 */
package com.valvotia.dof.protocol.tep;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.dsp.AttributeValuePairPDU;

public class DSPAuthenticationAttributePDU extends AttributeValuePairPDU {
    public static final short ATTRIBUTE_CODE = 0x00;

    private final int appid;

    public DSPAuthenticationAttributePDU(final short appid) {
        // The base pair gets an empty value array, matching the zero length that write emits.
        super(ATTRIBUTE_CODE, appid, new byte[0]);
        this.appid = appid;
    }

    public int getAppid() {
        return appid;
    }

    public static DSPAuthenticationAttributePDU fromBytes(final byte[] bytes)
            throws BinaryFormatException {
        final PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(DSPAuthenticationAttributePDU.class);
    }

    public static class Adapter implements PDUAdapter<DSPAuthenticationAttributePDU> {
        @Override
        public DSPAuthenticationAttributePDU read(final PacketReader reader, final PDUContext ctx)
                throws DOFIOException {
            // Read as unsigned so the comparison with 0 sees the octet's real value.
            final short attributeCode = reader.nextUnsignedByte();
            if (attributeCode != ATTRIBUTE_CODE) {
                throw new MalformedBinaryException("attributeCode != 0");
            }

            // Read unsigned, then narrowed to short for the constructor; write narrows it again,
            // so exactly the same 16 bits go back out.
            final int appid = reader.nextUnsignedShort();

            // The length must be exactly zero; a non-empty value is refused instead of being
            // skipped.
            final byte length = reader.nextByte();
            if (length != 0) {
                throw new MalformedBinaryException("length != 0");
            }

            return new DSPAuthenticationAttributePDU((short) appid);
        }

        @Override
        public void write(final PacketWriter writer, final DSPAuthenticationAttributePDU pdu) {
            writer.putByte(ATTRIBUTE_CODE);
            // Cast back to short so exactly two bytes are written, mirroring nextUnsignedShort in
            // read.
            writer.putShort((short) pdu.getAppid());
            writer.putByte(0x00);
        }
    }
}
