package com.valvotia.dof.protocol.oap;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

import java.util.Arrays;

/**
 * This class represents an OAP Get-Command.
 */
public class GetCommandPDU extends OAPItemOrientedCommandPDU {

    /** The Opcode of this class <tt>(0x0A)</tt>. */
    public static final byte OPCODE = 0x0A;

    /** The item identifier. */
    private final ItemIdentifierPDU item;

    /** The command control. */
    private final CommandControlPDU commandControl;

    /** The binding. If this is not <tt>null</tt>, then {@link #alias} is 0. */
    private final BindingPDU binding;

    /**
     * The alias. If different from <tt>0</tt>, then {@link #binding} is
     * <tt>null</tt>.
     */
    private final int alias;

    /**
     * Instantiate a new GetCommandPDU.
     * 
     * @param commandControl
     *            the {@link CommandControlPDU} of the PDU to be instantiated.
     * @param item
     *            the {@link ItemIdentifierPDU} of the PDU to be instantiated.
     * @param binding
     *            the {@link BindingPDU} of the PDU to be instantiated.
     */
    public GetCommandPDU(CommandControlPDU commandControl, ItemIdentifierPDU item,
            BindingPDU binding) {
        // The item is required in both forms. commandControl may be null and is then left out of
        // the bytes.
        if (item == null) {
            throw new IllegalArgumentException("itemIdentifier == null");
        }
        if (binding == null) {
            throw new IllegalArgumentException("binding == null");
        }
        this.commandControl = commandControl;
        this.item = item;
        this.binding = binding;
        this.alias = 0;
    }

    /**
     * Instantiate a new GetCommandPDU.
     * 
     * @param commandControl
     *            the {@link CommandControlPDU} of the PDU to be instantiated.
     * @param item
     *            the {@link ItemIdentifierPDU} of the PDU to be instantiated.
     * @param alias
     *            the alias of the PDU to be instantiated.
     */
    public GetCommandPDU(CommandControlPDU commandControl, ItemIdentifierPDU item, int alias) {
        if (item == null) {
            throw new IllegalArgumentException("itemIdentifier == null");
        }
        // Alias 0 is accepted, so binding == null, not alias == 0, is what marks the alias form.
        // An alias of 0 is written as one byte.
        if (alias < 0) {
            throw new IllegalArgumentException("alias < 0");
        }

        this.commandControl = commandControl;
        this.item = item;
        this.binding = null;
        this.alias = alias;
    }

    @Override
    public byte getOpcode() {
        return OPCODE;
    }

    @Override
    public CommandControlPDU getCommandControl() {
        return this.commandControl;
    }

    @Override
    public ItemIdentifierPDU getItemIdentifier() {
        return this.item;
    }

    @Override
    public BindingPDU getBinding() {
        return this.binding;
    }

    @Override
    public int getAlias() {
        return this.alias;
    }

    /*
     * Inherited docs.
     */
    @Override
    public byte[] getData() {
        return new byte[0];
    }

    /**
     * Equality goes through toBytes. A binding form and an alias form never compare equal, since
     * their flags bytes differ in bits 7-6.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (this == obj) {
            result = true;
        } else if (obj != null && (obj instanceof GetCommandPDU)) {
            GetCommandPDU other = (GetCommandPDU) obj;
            result = Arrays.equals(toBytes(), other.toBytes());
        }
        return result;
    }

    /**
     * Instantiate a new {@link GetCommandPDU} from its byte-array
     * representation.
     * 
     * @param bytes
     *            the byte-array.
     * @return The new instance of GetCommandPDU.
     * @throws BinaryFormatException
     *             if some problem happens during the processing of the bytes
     *             that
     *             represent this PDU.
     */
    public static GetCommandPDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(GetCommandPDU.class);
    }

    public static class Adapter implements PDUAdapter<GetCommandPDU> {

        @Override
        public GetCommandPDU read(PacketReader reader, PDUContext context)
                throws DOFIOException {
            // Flags byte: bits 7-6 give the alias length code (0 means a BindingPDU follows
            // instead, 3 means 4 bytes), bit 5 marks a CommandControlPDU, and bits 4-0 must equal
            // OPCODE.
            int flags = reader.nextByte();
            int aliasLength = (flags & 0xC0) >> 6;
            if (aliasLength == 3) {
                aliasLength = 4;
            }
            boolean cFlag = (flags & 0x20) != 0;
            if ((flags & 0x1F) != OPCODE) {
                throw new MalformedBinaryException("Invalid Opcode");
            }
            CommandControlPDU control = null;
            if (cFlag) {
                control = reader.nextPDU(CommandControlPDU.class);
            }
            // The item identifier always sits between the optional command control and the binding
            // or alias. Write puts it in the same place.
            ItemIdentifierPDU item = reader.nextPDU(ItemIdentifierPDU.class);
            GetCommandPDU pdu;
            if (aliasLength == 0) {
                BindingPDU binding = reader.nextPDU(BindingPDU.class);
                pdu = new GetCommandPDU(control, item, binding);
            } else {
                int alias = (int) reader.nextValue(aliasLength);
                pdu = new GetCommandPDU(control, item, alias);
            }
            return pdu;
        }

        @Override
        public void write(PacketWriter writer, GetCommandPDU pdu) {
            // aFlag stays 0 only when a binding is set. Write later uses aFlag != 0 to choose the
            // alias branch.
            int aFlag = 0;
            int aliasLength = 0;
            if (pdu.binding == null) {
                // Uses the smallest width that holds the alias: up to 0xFF in one byte, up to
                // 0xFFFF in two, else four. Example: alias 0x1234 with no control gives flags 0x80
                // | 0x0A = 0x8A, then the item, then two alias bytes. Alias 70000 gives 0xCA and
                // four bytes.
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
            int cFlag = pdu.commandControl == null ? 0 : 0x20;
            int flags = aFlag | cFlag | OPCODE;
            writer.putByte(flags);
            if (cFlag != 0) {
                writer.putPDU(pdu.commandControl);
            }
            writer.putPDU(pdu.item);
            if (aFlag != 0) {
                writer.putValue(pdu.alias, aliasLength);
            } else {
                writer.putPDU(pdu.binding);
            }
        }

    }
}
