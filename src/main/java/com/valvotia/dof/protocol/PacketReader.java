/*
 * Reads big-endian integers, raw bytes and PDUs from a byte array through a ByteBuffer, whose
 * position is the read cursor for all reads. The next methods consume bytes and move the cursor,
 * and the peek methods read without moving it. PDU reads look up an adapter by PDU class in the
 * adapter map and pass it this reader, so adapters consume from the same cursor. Reading past the
 * end throws EndOfBinaryException.
 */
package com.valvotia.dof.protocol;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.EndOfBinaryException;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned24BitPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned32BitPDU;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PacketReader {
    private static final Logger logger = LoggerFactory.getLogger(PacketReader.class);
    private final PDUAdapterMap adapterMap;
    /**
     * Wraps the caller's array directly, so later changes to that array show through.
     */
    private final ByteBuffer buffer;

    public PacketReader(byte[] bytes) {
        this(PDUAdapterMap.DEFAULT_ADAPTER_MAP, bytes);
    }

    public PacketReader(PDUAdapterMap adapterMap, byte[] bytes) {
        this.adapterMap = adapterMap;
        buffer = ByteBuffer.wrap(bytes);
    }

    public boolean hasNext() {
        return buffer.hasRemaining();
    }

    public byte peekByte() throws BinaryFormatException {
        return peekByte(0);
    }

    /**
     * Reads at an offset from the cursor with an absolute get, so the position does not move.
     * Index 0 is the next byte.
     */
    public byte peekByte(int index) throws BinaryFormatException {
        if(index < 0)
            throw new IllegalArgumentException("index < 0");
        if(!hasRemaining(index + 1))
            throw new EndOfBinaryException("Packet does not have " + (index + 1) + " bytes remaining.");
        return buffer.get(buffer.position() + index);
    }

    /**
     * Reads forward, then steps the position back by size, which leaves the cursor where it was.
     */
    public byte[] peekBytes(int size) throws BinaryFormatException {
        if(!hasRemaining(size))
            throw new EndOfBinaryException("Packet does not have " + size + " bytes remaining.");

        byte[] bytes = new byte[size];
        buffer.get(bytes);
        buffer.position(buffer.position() - size);

        return bytes;
    }

    /**
     * Decodes from a copy of the next bytes in a separate reader, so this cursor stays put. It
     * copies two bytes when at least two remain and one otherwise; with nothing left, peekBytes(1)
     * throws.
     */
    public CompressedUnsigned16BitPDU peekCompressedUnsigned16Bit() throws BinaryFormatException {
        return hasRemaining(2) ? new PacketReader(peekBytes(2)).nextCompressedUnsigned16Bit() :
               new PacketReader(peekBytes(1)).nextCompressedUnsigned16Bit();
    }

    public CompressedUnsigned24BitPDU peekCompressedUnsigned24Bit() throws BinaryFormatException {
        return hasRemaining(3) ? new PacketReader(peekBytes(3)).nextCompressedUnsigned24Bit() :
               hasRemaining(2) ? new PacketReader(peekBytes(2)).nextCompressedUnsigned24Bit() :
               new PacketReader(peekBytes(1)).nextCompressedUnsigned24Bit();
    }

    /**
     * Takes four bytes if four remain, else two, else one, so with three bytes left it peeks only
     * two.
     */
    public CompressedUnsigned32BitPDU peekCompressedUnsigned32Bit() throws BinaryFormatException {
        return hasRemaining(4) ? new PacketReader(peekBytes(4)).nextCompressedUnsigned32Bit() :
               hasRemaining(2) ? new PacketReader(peekBytes(2)).nextCompressedUnsigned32Bit() :
               new PacketReader(peekBytes(1)).nextCompressedUnsigned32Bit();
    }

    public byte nextByte() throws BinaryFormatException {
        if(!buffer.hasRemaining())
            throw new EndOfBinaryException();
        return buffer.get();
    }

    public byte[] nextBytes(int size) throws BinaryFormatException {
        if(!hasRemaining(size))
            throw new EndOfBinaryException("Packet does not have " + size + " bytes remaining.");
        byte[] bytes = new byte[size];
        buffer.get(bytes, 0, size);
        return bytes;
    }

    public short nextUnsignedByte() throws BinaryFormatException {
        return (short)nextValue(1);
    }

    /**
     * The cast keeps the sign, so bytes 0xFF 0xFF read as -1 here but as 65535 from
     * nextUnsignedShort.
     */
    public short nextShort() throws BinaryFormatException {
        return (short)nextValue(2);
    }

    public int nextUnsignedShort() throws BinaryFormatException {
        return (int)nextValue(2);
    }

    public int nextInt() throws BinaryFormatException {
        return (int)nextValue(4);
    }

    public long nextUnsignedInt() throws BinaryFormatException {
        return nextValue(4);
    }

    /**
     * With 8 bytes, the first byte lands in bits 56 to 63, so a first byte of 0x80 or above gives
     * a negative long.
     */
    public long nextLong() throws BinaryFormatException {
        return nextValue(8);
    }

    /**
     * Builds the value most significant byte first: byte i is shifted left by (length - 1 - i) *
     * 8. For example, 0x01 0x02 with length 2 gives 0x0102 = 258. Masking with 0xFF stops a
     * negative byte from spreading sign bits before the shift.
     */
    public long nextValue(int length) throws BinaryFormatException {
        byte[] bytes = nextBytes(length);

        long value = 0;
        for(int i = 0; i < length; ++i) {
            int shift = (length - 1 - i) * 8;
            value |= ((long)(bytes[i] & 0xFF) << shift);
        }

        return value;
    }

    public CompressedUnsigned16BitPDU nextCompressedUnsigned16Bit() throws BinaryFormatException {
        // Passes a null context to the adapter, as do the two methods below.
        return adapterMap.getAdapter(CompressedUnsigned16BitPDU.class).read(this, null);
    }

    public CompressedUnsigned24BitPDU nextCompressedUnsigned24Bit() throws BinaryFormatException {
        return adapterMap.getAdapter(CompressedUnsigned24BitPDU.class).read(this, null);
    }

    public CompressedUnsigned32BitPDU nextCompressedUnsigned32Bit() throws BinaryFormatException {
        return adapterMap.getAdapter(CompressedUnsigned32BitPDU.class).read(this, null);
    }

    public <T extends ProtocolDataUnit> T nextPDU(Class<T> classOfPDU) throws BinaryFormatException {
        return nextPDU(classOfPDU, null);
    }

    public <T extends ProtocolDataUnit> T nextPDU(Class<T> classOfPDU, PDUContext context) throws BinaryFormatException {
        if(logger.isTraceEnabled())
            logger.trace("Reading PDU of type {} with context {}", classOfPDU.getName(), context);
        // Checked first, so an unregistered PDU class throws a BinaryFormatException that names
        // the class.
        if(!adapterMap.contains(classOfPDU))
            throw new BinaryFormatException("No adapter found for PDU " + classOfPDU);
        PDUAdapter<T> adapter = adapterMap.getAdapter(classOfPDU);
        return adapter.read(this, context);
    }

    /**
     * Consumes everything after the cursor, so hasNext is false afterwards.
     */
    public byte[] getRemaining() {
        int remaining = buffer.limit() - buffer.position();
        byte[] bytes = new byte[remaining];
        buffer.get(bytes);
        return bytes;
    }

    public int remaining() {
        return buffer.limit() - buffer.position();
    }

    public boolean hasRemaining(int bytes) {
        return remaining() >= bytes;
    }
}
