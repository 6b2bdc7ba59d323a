/*
 * Identifies an interface by a registry number and a 32-bit identifier, with value equality,
 * ordering, and conversion to and from the binary InterfaceIdentifierPDU and text. Text reading
 * goes through StringAdapter, which chooses between a bracketed registry:identifier form and a hex
 * field holding the binary encoding. Writing always uses the bracketed form. isWildcard tests for
 * the all-zero pair.
 */
package com.valvotia.dof.core;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedStringException;
import com.valvotia.dof.core.string.FormatStringAdapter;
import com.valvotia.dof.core.string.FormatStringReader;
import com.valvotia.dof.core.string.FormatStringWriter;
import com.valvotia.dof.core.string.HexFieldStringAdapter;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.type.InterfaceIdentifierPDU;

public class InterfaceID extends Value implements Comparable<InterfaceID> {

    /**
     * These bounds are enforced only when parsing the bracketed text form; create(byte, long)
     * takes its values as given.
     */
    public static final long MAX_IDENTIFIER = 0xFFFFFFFFL;
    public static final byte MAX_REGISTRY = 0x3F;
    public static final InterfaceID WILDCARD = InterfaceID.create(InterfaceIdentifierPDU.WILDCARD);

    private final byte registry;
    private final long identifier;

    protected InterfaceID(byte registry, long identifier) {
        this.registry = registry;
        this.identifier = identifier;
    }

    public byte getRegistry() {
        return registry;
    }

    public long getIdentifier() {
        return identifier;
    }

    public boolean isWildcard() {
        return registry == 0 && identifier == 0;
    }

    @Override
    public InterfaceIdentifierPDU getPDU() {
        return new InterfaceIdentifierPDU(registry, identifier);
    }

    public byte[] toBytes() {
        return getPDU().toBytes();
    }

    @Override
    public String toString() {
        return new FormatStringWriter().putObject(this).toString();
    }

    /**
     * Folds the 64-bit identifier into an int by XOR-ing its halves, then mixes in the registry,
     * using the same two fields equals compares.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (identifier ^ (identifier >>> 32));
        result = prime * result + registry;
        return result;
    }

    /**
     * The getClass comparison means a subclass instance never equals an InterfaceID with the same
     * fields.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        InterfaceID other = (InterfaceID) obj;
        if (identifier != other.identifier)
            return false;
        if (registry != other.registry)
            return false;
        return true;
    }

    public static InterfaceID create(InterfaceIdentifierPDU pdu) {
        return new InterfaceID(pdu.getRegistry(), pdu.getIdentifier());
    }

    /**
     * Rejects null before parsing; other malformed text is reported while reading.
     */
    public static InterfaceID create(String standardFormat) {
        if (standardFormat == null) {
            throw new IllegalArgumentException("standardFormat == null");
        }

        return new FormatStringReader(standardFormat).nextObject(InterfaceID.class);
    }

    public static InterfaceID create(byte[] bytes) throws BinaryFormatException {
        return create(new PacketReader(bytes));
    }

    public static InterfaceID create(PacketReader reader) throws BinaryFormatException {
        return create(reader.nextPDU(InterfaceIdentifierPDU.class));
    }

    public static InterfaceID create(byte registry, long identifier) {
        return new InterfaceID(registry, identifier);
    }

    /**
     * Orders by registry first, then identifier, and a null argument sorts before this. Example:
     * comparing registry 1, identifier 5 against registry 2, identifier 0 gives -1, because the
     * registry decides before the identifier is looked at.
     */
    @Override
    public int compareTo(InterfaceID o) {
        if (o == null) return 1;
        if (this.registry < o.registry)
            return -1;
        else if (this.registry > o.registry)
            return 1;
        else if (this.identifier < o.identifier)
            return -1;
        else if (this.identifier > o.identifier)
            return 1;
        else
            return 0;
    }

    /**
     * Handles the form [registry:identifier]. Reading throws MalformedStringException on a missing
     * bracket or colon and on any value out of range.
     */
    private static class FormatIIDStringAdapter implements FormatStringAdapter<InterfaceID> {

        @Override
        public InterfaceID read(FormatStringReader reader) throws DOFIOException {
            if (reader.nextChar() != '[') {
                throw new MalformedStringException("Format IID must begin with [");
            }
            long registry = reader.nextObject(Long.class);
            if (registry < 0 || registry > MAX_REGISTRY) {
                throw new MalformedStringException("Registry must be between 0 and 0x3F");
            }
            if (reader.nextChar() != ':') {
                throw new MalformedStringException("Format IID must be delimited with a :");
            }
            long identifier = reader.nextObject(Long.class);
            if (identifier < 0 || identifier > MAX_IDENTIFIER) {
                throw new MalformedStringException("Identifier must be between 0 and 0xFFFFFFFF");
            }
            if (reader.nextChar() != ']') {
                throw new MalformedStringException("Format IID must end with ]");
            }
            // The registry fits a byte after the 0..0x3F check above.
            return InterfaceID.create((byte) registry, identifier);
        }

        @Override
        public void write(FormatStringWriter writer, InterfaceID object) {
            writer.putChar('[');
            writer.putObject(new Long(object.getRegistry()));
            writer.putChar(':');
            // The identifier is written as whole hex bytes, so odd-length hex gets a leading zero.
            // For example, 0x123 becomes "0123" and then bytes 0x01 0x23, and 0 becomes the single
            // byte 0x00.
            String s = Long.toHexString(object.getIdentifier());
            if (s.length() % 2 == 1) {
                s = "0" + s;
            }
            final byte[] hex = BinaryUtil.hexStringToBytes(s);
            writer.putObject(hex);
            writer.putChar(']');
        }
    }

    /**
     * Handles a hex field holding the binary PDU bytes, decoded through the same packet reader as
     * binary input.
     */
    private static class HexIIDStringAdapter implements FormatStringAdapter<InterfaceID> {

        private final HexFieldStringAdapter hexFieldAdapter = new HexFieldStringAdapter();

        @Override
        public InterfaceID read(FormatStringReader reader) throws DOFIOException {
            byte[] bytes = reader.nextObject(byte[].class, hexFieldAdapter);
            return InterfaceID.create(bytes);
        }

        @Override
        public void write(FormatStringWriter writer, InterfaceID object) {
            byte[] bytes = object.toBytes();
            writer.putObject(bytes, hexFieldAdapter);
        }

    }

    public static class StringAdapter implements FormatStringAdapter<InterfaceID> {

        private final HexIIDStringAdapter hexIIDAdapter = new HexIIDStringAdapter();
        private final FormatIIDStringAdapter formatIIDAdapter = new FormatIIDStringAdapter();

        @Override
        public InterfaceID read(FormatStringReader reader) throws DOFIOException {
            // A leading '{' selects the hex field form; anything else is read as the bracketed
            // form.
            return reader.peekChar() == '{' ? reader.nextObject(InterfaceID.class, hexIIDAdapter) : reader.nextObject(InterfaceID.class, formatIIDAdapter);
        }

        @Override
        public void write(FormatStringWriter writer, InterfaceID object) {
            // Always writes the bracketed form, even for an ID that was read from hex.
            writer.putObject(object, formatIIDAdapter);
        }

    }

}
