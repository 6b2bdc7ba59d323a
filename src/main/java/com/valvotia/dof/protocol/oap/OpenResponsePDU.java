/*
 * Represents the OAP open response, which carries nothing beyond its header byte: no provider and
 * an empty data payload. Read accepts only a byte whose top two bits and provider bit are clear
 * and whose low five bits equal the opcode. Write emits exactly that single byte. equals and
 * hashCode compare toBytes output, and the class has no fields that could differ.
 */
package com.valvotia.dof.protocol.oap;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.type.ObjectIdentifierPDU;

import java.util.Arrays;

public class OpenResponsePDU extends OAPResponsePDU {

    public static final byte OPCODE = 0x0E;

    @Override
    public byte getOpcode() {
        return OPCODE;
    }

    @Override
    public ObjectIdentifierPDU getProvider() {
        // The class has no provider field, and read rejects a header that has the provider bit
        // 0x20 set.
        return null;
    }

    @Override
    public byte[] getData() {
        return new byte[0];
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
        } else if (obj != null && obj instanceof OpenResponsePDU) {
            OpenResponsePDU other = (OpenResponsePDU) obj;
            result = Arrays.equals(toBytes(), other.toBytes());
        }
        return result;
    }

    public static OpenResponsePDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(OpenResponsePDU.class);
    }

    public static class Adapter implements PDUAdapter<OpenResponsePDU> {
        @Override
        public OpenResponsePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            int flags = reader.nextByte();
            // The top two bits must be clear for this response.
            if ((flags & 0xC0) != 0) {
                throw new MalformedBinaryException("Invalid Header");
            }

            if ((flags & 0x20) != 0) {
                throw new MalformedBinaryException("Open Response cannot have provider.");
            }

            if ((flags & 0x1F) != OPCODE) {
                throw new MalformedBinaryException("Invalid Opcode");
            }

            return new OpenResponsePDU();
        }

        @Override
        public void write(PacketWriter writer, OpenResponsePDU pdu) {
            // Writes the bare opcode with all flag bits clear, which is exactly the one header
            // form read accepts.
            writer.putByte(OPCODE);
        }
    }
}
