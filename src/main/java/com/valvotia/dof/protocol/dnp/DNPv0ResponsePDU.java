/*
 * Models a DNP version 0 response: a version byte of 0, a list of version bytes, then optional
 * zero padding. The constructors copy the list and reject an empty or null list or a negative
 * padding length. getHeaderFields and the Adapter's write both emit the version list followed by
 * the padding zeros, and write puts the version byte in front. The Adapter's read checks the first
 * byte, collects bytes up to a zero byte or the end of data, then consumes its own fixed padding
 * count. Equality and hashing compare the bytes returned by toBytes.
 */
package com.valvotia.dof.protocol.dnp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DNP v0
 * <code>
 * +0-0: 0 (Version)<br/>
 * +1-: {VARIES} (Version list, read until a 0 byte or the end of the data)<br/>
 * +: {0} (unused)<br/>
 * </code>
 */
public class DNPv0ResponsePDU extends GeneralDNPHeaderPDU {
    public static final byte VERSION = 0;

	@Override
	public byte getVersion() {
		return VERSION;
	}
	
	@Override
	public byte[] getFlags() {
		return new byte[] {};
	}
    
    private final List<Byte> versionList;
    
    private final int paddingLength;
    
    /**
     * Wraps the single byte in a one-element list with no padding, so the empty-list check is not
     * needed here.
     */
    public DNPv0ResponsePDU(final byte version) {
        versionList = new ArrayList<Byte>();
        versionList.add(version);
        paddingLength = 0;
    }
    
    public DNPv0ResponsePDU(final List<Byte> versionList) {
        this(versionList, 0);
    }
    
    public DNPv0ResponsePDU(final List<Byte> versionList, final int paddingLength) {
        if (versionList == null || versionList.isEmpty()) {
            throw new IllegalArgumentException("versionList == null || versionList.isEmpty()");
        }
        if (paddingLength < 0) {
            throw new IllegalArgumentException("paddingLength < 0");
        }
        // Copying means later changes to the caller's list do not reach this PDU.
        this.versionList = new ArrayList<Byte>(versionList);
        this.paddingLength = paddingLength;
    }

	/**
	 * @return The version list
	 */
    public List<Byte> getVersionList() {
        // Returns the internal list itself, so changes made through it alter what is serialized
        // and compared.
        return versionList;
    }
    
    @Override
    public byte[] getHeaderFields() {
        final PacketWriter writer = new PacketWriter();
        for (Byte b : versionList) {
            writer.putByte(b);
        }
        // For example, list [1, 2] with paddingLength 2 yields the bytes 1, 2, 0, 0.
        final byte[] padding = new byte[paddingLength];
        Arrays.fill(padding, (byte) 0);
        writer.putBytes(padding);
        return writer.getBytes();
    }
    
    @Override
    public int hashCode() {
        // NOT OPTIMAL
        return Arrays.hashCode(toBytes());
    }
    
    @Override
    public boolean equals(final Object obj) {
        // NOT OPTIMAL
        final boolean result;
        if (this == obj) {
            result = true;
        } else if (obj == null || !(obj instanceof DNPv0ResponsePDU)) {
            result = false;
        } else {
            final DNPv0ResponsePDU other = (DNPv0ResponsePDU) obj;
            // Two PDUs are equal only when their serialized bytes match, which covers both the
            // version list and the padding length.
            result = Arrays.equals(toBytes(), other.toBytes());
        }
        return result;
    }
    
    public static DNPv0ResponsePDU fromBytes(final byte[] bytes) throws BinaryFormatException {
        final PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(DNPv0ResponsePDU.class);
    }
    
    /**
     * Adapter
     */
    public static class Adapter implements PDUAdapter<DNPv0ResponsePDU> {
        /**
         * Number of bytes read after the version list; it is also stored as the padding length of
         * each PDU this adapter reads.
         */
        private final int padding;
        
        public Adapter() {
            this(0);
        }
        
        public Adapter(final int padding) {
            this.padding = padding;
        }
        
        @Override
        public DNPv0ResponsePDU read(final PacketReader reader, final PDUContext context) throws DOFIOException {
            // VERSION
            final byte firstByte = reader.nextByte(); 
            // The top bit of the first byte is a flag that must be clear, so 0x80 is rejected even
            // though its low seven bits give version 0.
            if ((firstByte & 0x80) != 0) {
                throw new MalformedBinaryException("Flag != 0");
            }
            final byte version = (byte) (firstByte & 0x7F);
            if (version != VERSION) {
                throw new MalformedBinaryException("Version != 0");
            }
            // VERSION LIST
            final List<Byte> versionList = new ArrayList<Byte>();
            // The loop stops before the first zero byte and leaves it unread, so a parsed list
            // never contains 0. If no non-zero byte follows the version byte, the list is empty
            // and the constructor throws IllegalArgumentException instead of
            // MalformedBinaryException.
            while (reader.hasNext() && reader.peekByte() != 0x00) {
                versionList.add(reader.nextByte());
            }
            // PADDING
            reader.nextBytes(padding);
            // The padding count comes from the adapter, not from the data. With Adapter(0), the
            // input 0, 1, 2, 0 leaves the trailing 0 unread.
            return new DNPv0ResponsePDU(versionList, padding);
        }
        
        @Override
        public void write(final PacketWriter writer, final DNPv0ResponsePDU pdu) {
            // VERSION
            writer.putByte(VERSION);
            // VERSION LIST
            for (Byte b : pdu.versionList) {
                // Versions are written in list order, mirroring read.
                writer.putByte(b);
            }
            // PADDING
            final byte[] padding = new byte[pdu.paddingLength];
            Arrays.fill(padding, (byte) 0);
            writer.putBytes(padding);
        }
        
    }
}
