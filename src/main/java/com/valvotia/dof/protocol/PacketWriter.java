/*
 * Builds a byte array by appending big-endian integers, raw bytes and adapter-encoded PDUs to a
 * growable ByteBuffer, whose position marks the end of the written data. Each put returns the
 * writer for chaining and first grows the buffer when the bytes would not fit. getBytes copies out
 * only what was written.
 */
package com.valvotia.dof.protocol;

import java.nio.ByteBuffer;

public class PacketWriter {
    public static final int DEFAULT_INITIAL_CAPACITY = 1024;
    private final PDUAdapterMap adapterMap;
    private final int initialCapacity;
    private ByteBuffer buffer;

    public PacketWriter() {
        this(PDUAdapterMap.DEFAULT_ADAPTER_MAP, DEFAULT_INITIAL_CAPACITY);
    }

    public PacketWriter(int initialCapacity) {
        this(PDUAdapterMap.DEFAULT_ADAPTER_MAP, initialCapacity);
    }

    public PacketWriter(PDUAdapterMap adapterMap, int initialCapacity) {
        if(adapterMap == null)
            throw new IllegalArgumentException("adapterMap == null");
        if(initialCapacity <= 0)
            throw new IllegalArgumentException("initialCapacity <= 0");
        this.adapterMap = adapterMap;
        this.initialCapacity = initialCapacity;
        buffer = ByteBuffer.allocate(initialCapacity);
    }

    public PacketWriter putByte(byte b) {
        if(buffer.position() + 1 > buffer.capacity())
            expand(1);
        buffer.put(b);
        return this;
    }

    public PacketWriter putBytes(byte[] bytes) {
        // expand adds at least bytes.length, so one pass always makes room. For example, at
        // capacity 1024 and position 1020, putting 10 bytes grows the buffer to 2048.
        while(buffer.position() + bytes.length > buffer.capacity())
            expand(bytes.length);
        buffer.put(bytes);
        return this;
    }

    public PacketWriter putByte(int value) {
        return putValue(value, 1);
    }

    public PacketWriter putShort(short value) {
        return putValue(value, 2);
    }

    public PacketWriter putShort(int value) {
        return putValue(value, 2);
    }

    public PacketWriter putInt(int value) {
        return putValue(value, 4);
    }

    public PacketWriter putInt(long value) {
        return putValue(value, 4);
    }

    public PacketWriter putLong(long value) {
        return putValue(value, 8);
    }

    /**
     * Writes the low length bytes of value, most significant first, and drops the higher bytes, so
     * putShort(0x12345) writes 0x23 0x45.
     */
    public PacketWriter putValue(long value, int length) {
        byte[] bytes = new byte[length];
        for(int i = 0; i < length; ++i) {
            int shift = (length - 1 - i) * 8;
            bytes[i] = (byte)((value >> shift) & 0xFF);
        }
        return putBytes(bytes);
    }

    @SuppressWarnings("unchecked")
    public <T extends ProtocolDataUnit> PacketWriter putPDU(T pdu) {
        if(pdu == null)
            throw new IllegalArgumentException("pdu == null");
        // Unlike PacketReader, this path throws a plain RuntimeException when the adapter is
        // missing.
        if(!adapterMap.contains(pdu.getClass()))
            throw new RuntimeException("No adapter found for PDU " + pdu.getClass());
        PDUAdapter<T> adapter = adapterMap.getAdapter((Class<T>) pdu.getClass());
        adapter.write(this, pdu);
        return this;
    }

    public byte[] getBytes() {
        byte[] result = new byte[buffer.position()];
        byte[] array = buffer.array();

        System.arraycopy(array, 0, result, 0, buffer.position());

        return result;
    }

    /**
     * Grows by the larger of minExpansion and initialCapacity and copies the whole old backing
     * array. It then restores the position so writing resumes after the last written byte.
     */
    private void expand(int minExpansion) {
        int expansion = Math.max(minExpansion, initialCapacity);

        ByteBuffer newBuffer = ByteBuffer.allocate(buffer.capacity() + expansion);
        newBuffer.put(buffer.array());
        newBuffer.position(buffer.position());
        buffer = newBuffer;
    }
}
