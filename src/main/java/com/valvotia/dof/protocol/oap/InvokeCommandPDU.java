/*
 * Holds an OAP invoke command aimed at one item, and converts it to and from its wire form through
 * the nested Adapter. Instances are immutable. Each one names its target either by a binding or by
 * a numeric alias, never both, and the constructor used decides how Adapter.write encodes the
 * header byte. Adapter.read and Adapter.write handle the same fields in the same order: a flags
 * byte, an optional command control, the item identifier, the binding or alias, and the value
 * list. Equality and hashing compare the serialized bytes, so two instances are equal exactly when
 * they encode identically.
 */
package com.valvotia.dof.protocol.oap;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

import java.util.Arrays;

public class InvokeCommandPDU extends OAPItemOrientedCommandPDU {

    /**
     * Fills the low five bits of the header byte. InvokeResponsePDU uses the same value, so only
     * the command/response context tells the two apart.
     */
    public static final short OPCODE = 0x0C;

    private final CommandControlPDU commandControl;
    private final ItemIdentifierPDU item;
    private final BindingPDU binding;
    private final int alias;
    private final ValueListPDU valueList;

    /**
     * Binding form: alias is fixed at 0 and the binding is written where an alias would go.
     * Command control is optional and is emitted only when non-null.
     */
    public InvokeCommandPDU(CommandControlPDU commandControl, ItemIdentifierPDU item, BindingPDU binding,
            ValueListPDU valueList) {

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
        this.valueList = valueList;
    }

    /**
     * Alias form: binding stays null, which makes write emit the alias instead. The alias must be
     * non-negative.
     */
    public InvokeCommandPDU(CommandControlPDU commandControl, ItemIdentifierPDU item, int alias, ValueListPDU valueList) {

        if (item == null) {
            throw new IllegalArgumentException("itemIdentifier == null");
        }
        if (alias < 0) {
            throw new IllegalArgumentException("alias < 0");
        }

        this.commandControl = commandControl;
        this.item = item;
        this.binding = null;
        this.alias = alias;
        this.valueList = valueList;
    }

    @Override
    public byte getOpcode() {
        return OPCODE;
    }

    @Override
    public CommandControlPDU getCommandControl() {
        return commandControl;
    }

    @Override
    public ItemIdentifierPDU getItemIdentifier() {
        return item;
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
        // The command payload is just the encoded value list, without header, item or binding.
        return valueList.toBytes();
    }

    public ValueListPDU getValueList() {
        return valueList;
    }

    @Override
    public int hashCode() {
        // The hash comes from the full encoding, so it agrees with equals, which also compares
        // encodings.
        return Arrays.hashCode(this.toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean same = false;
        if (this == obj) {
            same = true;
        }
        else if (obj != null && obj instanceof InvokeCommandPDU) {
            InvokeCommandPDU other = (InvokeCommandPDU) obj;
            same = Arrays.equals(this.toBytes(), other.toBytes());
        }
        return same;
    }

    public static InvokeCommandPDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(InvokeCommandPDU.class);
    }

    public static class Adapter implements PDUAdapter<InvokeCommandPDU> {

        @Override
        public InvokeCommandPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // Header byte layout: bits 7-6 give the alias width code, bit 5 marks a command
            // control, and bits 4-0 hold the opcode. Example: 0x6C splits into code 01 (1-byte
            // alias), control present, and opcode 0x0C.
            int flags = reader.nextByte();

            // Codes 1 and 2 are byte counts as they stand, but code 3 means 4 bytes, not 3. Code 0
            // means there is no alias and a binding follows.
            int aliasLength = (flags & 0b11000000) >> 6;
            if (aliasLength == 0b11)
                aliasLength = 4;

            boolean cFlag = (flags & 0b00100000) != 0;

            if ((flags & 0b00011111) != OPCODE)
                throw new MalformedBinaryException("Invalid Opcode");

            CommandControlPDU control = null;
            if (cFlag) {
                control = reader.nextPDU(CommandControlPDU.class);
            }
            ItemIdentifierPDU item = reader.nextPDU(ItemIdentifierPDU.class);
            BindingPDU binding = null;
            int alias = 0;

            // Binding and alias are mutually exclusive on the wire, matching the two constructors.
            if (aliasLength == 0) {
                binding = reader.nextPDU(BindingPDU.class);
            }
            else {
                alias = (int) reader.nextValue(aliasLength);
            }

            ValueListPDU valueList = reader.nextPDU(ValueListPDU.class);

            // The constructor follows the alias code, so the binding-or-alias choice survives a
            // round trip. The width may not: alias 5 read from a 2-byte field is written back with
            // 1 byte.
            return aliasLength == 0 ? new InvokeCommandPDU(control, item, binding, valueList)
                    : new InvokeCommandPDU(control, item, alias, valueList);
        }

        @Override
        public void write(PacketWriter writer, InvokeCommandPDU pdu) {
            // Picks the smallest width of 1, 2 or 4 bytes that holds the alias. Alias 200 gives
            // code 01 and 1 byte, 300 gives code 10 and 2 bytes, and 70000 gives code 11 and 4
            // bytes. With a binding, aFlag stays 0, so code 00 is written.
            int aFlag = 0;
            int aliasLength = 0;
            if (pdu.binding == null) {
                if (pdu.alias <= 0b11111111) {
                    aFlag = 0b01000000;
                    aliasLength = 1;
                }
                else if (pdu.alias <= 0b1111111111111111) {
                    aFlag = 0b10000000;
                    aliasLength = 2;
                }
                else {
                    aFlag = 0b11000000;
                    aliasLength = 4;
                }
            }
            int cFlag = pdu.commandControl == null ? 0 : 0b00100000;

            int flags = aFlag | cFlag | OPCODE;
            writer.putByte(flags);

            if (cFlag != 0) {
                writer.putPDU(pdu.commandControl);
            }

            writer.putPDU(pdu.item);

            // aFlag is nonzero exactly when there is no binding, so this branch chooses alias or
            // binding without checking the field again.
            if (aFlag != 0) {
                writer.putValue(pdu.alias, aliasLength);
            }
            else {
                writer.putPDU(pdu.binding);
            }

            writer.putPDU(pdu.valueList);
        }
    }
}
