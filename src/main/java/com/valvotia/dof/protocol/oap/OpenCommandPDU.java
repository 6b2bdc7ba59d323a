/*
 * Models an OAP open command that names a session interface type and a session object identifier.
 * It is addressed either by a full binding or by a numeric alias. Each constructor sets one
 * addressing form: the binding constructor leaves alias at 0, the alias constructor leaves binding
 * null, and the adapter uses binding == null to tell them apart. The header byte packs the alias
 * length in bits 7–6, a command-control bit 5 that must be clear, and the opcode in bits 4–0.
 * getData carries only the session type and identifier, and equality and hashing compare the bytes
 * from toBytes.
 */
package com.valvotia.dof.protocol.oap;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.type.InterfaceIdentifierPDU;
import com.valvotia.dof.protocol.type.ObjectIdentifierAttributePDU;

import java.util.Arrays;

public class OpenCommandPDU extends OAPBindingOrientedCommandPDU {

    /**
     * Must equal the low five bits of the header byte; read rejects anything else.
     */
    public static final byte OPCODE = 0x0E;

    private final BindingPDU binding;
    private final int alias;
    private final InterfaceIdentifierPDU sessionType;
    private final ObjectIdentifierAttributePDU sessionIdentifier;

    public OpenCommandPDU(BindingPDU binding, InterfaceIdentifierPDU sessionType, ObjectIdentifierAttributePDU sessionIdentifier) {
        if (binding == null) throw new IllegalArgumentException("binding == null");
        if (sessionType == null) throw new IllegalArgumentException("sessionType == null");
        if (sessionIdentifier == null) throw new IllegalArgumentException("sessionIdentifier == null");

        this.binding = binding;
        this.alias = 0;
        this.sessionType = sessionType;
        this.sessionIdentifier = sessionIdentifier;
    }

    /**
     * The alias must be non-negative; write picks a 1-, 2- or 4-byte encoding from its size.
     */
    public OpenCommandPDU(int alias, InterfaceIdentifierPDU sessionType, ObjectIdentifierAttributePDU sessionIdentifier) {
        if (alias < 0) throw new IllegalArgumentException("alias < 0");
        if (sessionType == null) throw new IllegalArgumentException("sessionType == null");
        if (sessionIdentifier == null) throw new IllegalArgumentException("sessionIdentifier == null");

        this.binding = null;
        this.alias = alias;
        this.sessionType = sessionType;
        this.sessionIdentifier = sessionIdentifier;
    }

    public InterfaceIdentifierPDU getSessionType() {
        return sessionType;
    }

    public ObjectIdentifierAttributePDU getSessionIdentifier() {
        return sessionIdentifier;
    }

    @Override
    public byte getOpcode() {
        return OPCODE;
    }

    @Override
    public CommandControlPDU getCommandControl() {
        // An open command never carries command control: read rejects a header with bit 0x20 set,
        // and write never sets it.
        return null;
    }

    @Override
    public BindingPDU getBinding() {
        return binding;
    }

    @Override
    public int getAlias() {
        return alias;
    }

    @Override
    public byte[] getData() {
        PacketWriter pb = new PacketWriter();
        pb.putPDU(sessionType);
        pb.putPDU(sessionIdentifier);
        return pb.getBytes();
    }

    @Override
    public int hashCode() {
        // The hash comes from the serialized bytes, so it agrees with equals, which compares the
        // same bytes.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (this == obj) {
            result = true;
        } else if (obj != null && obj instanceof OpenCommandPDU) {
            OpenCommandPDU other = (OpenCommandPDU) obj;
            result = Arrays.equals(toBytes(), other.toBytes());
        }
        return result;
    }

    public static OpenCommandPDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(OpenCommandPDU.class);
    }

    public static class Adapter implements PDUAdapter<OpenCommandPDU> {
        @Override
        public OpenCommandPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            int flags = reader.nextByte();

            // Bits 7–6 give the addressing form: 0 means a binding follows, 1 and 2 are the alias
            // byte count, and 3 stands for a 4-byte alias. For example, header 0x8E gives (0x80 >>
            // 6) = 2, a two-byte alias, and opcode 0x0E.
            int aliasLength = (flags & 0xC0) >> 6;
            if (aliasLength == 0x03) {
                aliasLength = 4;
            }

            if ((flags & 0x20) != 0) {
                throw new MalformedBinaryException("Open command cannot contain command control.");
            }
            if ((flags & 0x1F) != OPCODE) {
                throw new MalformedBinaryException("Invalid Opcode");
            }

            BindingPDU binding = null;
            int alias = 0;

            if (aliasLength == 0) {
                binding = reader.nextPDU(BindingPDU.class);
            } else {
                alias = (int) reader.nextValue(aliasLength);
            }

            InterfaceIdentifierPDU sessionType = reader.nextPDU(InterfaceIdentifierPDU.class);
            ObjectIdentifierAttributePDU sessionIdentifier = reader.nextPDU(ObjectIdentifierAttributePDU.class);
            // The constructor is chosen by aliasLength, so the decoded object keeps the same
            // addressing form as the wire.
            return aliasLength == 0 ?
                    new OpenCommandPDU(binding, sessionType, sessionIdentifier) :
                    new OpenCommandPDU(alias, sessionType, sessionIdentifier);
        }

        @Override
        public void write(PacketWriter writer, OpenCommandPDU pdu) {

            int aFlag = 0;
            int aliasLength = 0;
            // The alias form is used when binding is null, and the smallest width that holds the
            // alias is chosen. For example, alias 300 exceeds 0xFF but fits 0xFFFF, so aFlag is
            // 0x80, two bytes follow, and the header byte is 0x8E.
            if (pdu.binding == null) {
                if (pdu.alias <= 0xFF) {
                    aFlag = 0x40;
                    aliasLength = 1;
                } else if (pdu.alias <= 0xFFFF) {
                    aFlag = 0x80;
                    aliasLength = 2;
                } else {
                    aFlag = 0xC0;
                    aliasLength = 4;
                }
            }
            int flags = aFlag | OPCODE;

            writer.putByte(flags);
            // aFlag is nonzero exactly when binding is null, so this repeats the addressing choice
            // made above.
            if (aFlag != 0) {
                writer.putValue(pdu.alias, aliasLength);
            } else {
                writer.putPDU(pdu.binding);
            }

            // This order must mirror read: session type first, then session identifier.
            writer.putPDU(pdu.sessionType);
            writer.putPDU(pdu.sessionIdentifier);
        }
    }
}
