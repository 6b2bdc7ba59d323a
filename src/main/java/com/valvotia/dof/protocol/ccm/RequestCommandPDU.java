/*
 * Encodes the CCM request command as one opcode byte, 0x02, and nothing else. Write emits only
 * that byte, and read fails with MalformedBinaryException on any other value. With no fields,
 * every instance has the same serialized form, so all instances are equal and hash alike.
 */
package com.valvotia.dof.protocol.ccm;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

import java.util.Arrays;

public class RequestCommandPDU extends CCMCommandResponseFormatPDU {

    public static final byte OPCODE = 0x02;

    @Override
    public byte getOpcode() {
        return OPCODE;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (this == obj) {
            result = true;
        } else if (obj != null && obj instanceof RequestCommandPDU) {
            RequestCommandPDU other = (RequestCommandPDU) obj;
            result = Arrays.equals(toBytes(), other.toBytes());
        }
        return result;
    }

    public static RequestCommandPDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(RequestCommandPDU.class);
    }

    public static class Adapter implements PDUAdapter<RequestCommandPDU> {

        @Override
        public RequestCommandPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // Reading consumes the opcode byte itself, so the reader has to sit on the opcode when
            // read is called.
            if (reader.nextByte() != OPCODE) {
                throw new MalformedBinaryException("Invalid Opcode.");
            }

            return new RequestCommandPDU();
        }

        @Override
        public void write(PacketWriter writer, RequestCommandPDU pdu) {
            writer.putByte(OPCODE);
        }

    }
}
