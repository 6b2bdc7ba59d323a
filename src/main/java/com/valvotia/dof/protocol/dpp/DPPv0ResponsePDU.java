/*
 * Represents the version-0 DPP response, encoded as a first byte with the flag bit clear and
 * version 0, followed by one byte per listed version. The single-byte constructor wraps one
 * version in a new list, while the list constructor rejects null or empty lists and keeps the list
 * it is given. getDPPHeaderFields and the Adapter's write both emit the version bytes in list
 * order, and read collects every remaining byte in the packet as a version. Equality and hashing
 * compare the bytes from toBytes().
 */
package com.valvotia.dof.protocol.dpp;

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
 * The DPP Version 0 Response, listing the supported versions (no way to
 * set/get flags)
 */
public class DPPv0ResponsePDU extends GeneralDPPHeaderPDU {
	public static final byte VERSION = 0x00;

	/**
	 * The list constructor stores the caller's list itself, so changing that list afterwards
	 * changes this PDU's encoding, hash and equality.
	 */
	private final List<Byte> versionList;

	public DPPv0ResponsePDU(byte version) {
		versionList = new ArrayList<Byte>();
		versionList.add(version);
	}

	/**
	 * @param versionList
	 *            a list of versions supported, cannot be null, empty, or
	 *            contain null elements
	 * @throws IllegalArgumentException
	 */
	public DPPv0ResponsePDU(List<Byte> versionList) {
		if (versionList == null || versionList.isEmpty()) {
			throw new IllegalArgumentException("versionList == null || versionList.isEmpty()");
		}
		this.versionList = versionList;
	}

	@Override
	public byte getVersion() {
		return VERSION;
	}

	@Override
	public byte[] getFlags() {
		return null;
	}

	@Override
	public byte[] getDPPHeaderFields() {
		PacketWriter writer = new PacketWriter();
		for (Byte b : versionList) {
			// Each Byte is unboxed to one output byte, in list order; for versions [0, 2] the
			// fields are 00 02.
			writer.putByte(b);
		}
		return writer.getBytes();
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(this.toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null || obj instanceof DPPv0ResponsePDU == false) {
			return false;
		}
		DPPv0ResponsePDU other = (DPPv0ResponsePDU) obj;
		return Arrays.equals(this.toBytes(), other.toBytes());
	}

	public static DPPv0ResponsePDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(DPPv0ResponsePDU.class);
	}

	public static class Adapter implements PDUAdapter<DPPv0ResponsePDU> {

		@Override
		public DPPv0ResponsePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			int flags = reader.nextByte();
			boolean hasFlags = (flags & 0x80) != 0;
			// Same check as the query: the top bit of the first byte must be clear.
			if (hasFlags) {
				throw new MalformedBinaryException("DPPv0Query does not have flags.");
			}
			byte version = (byte) (flags & 0x7F);
			if (version != VERSION) {
				throw new MalformedBinaryException("Invalid Version");
			}
			// Every byte left in the packet is taken as a version, so this PDU must end its
			// packet; for example, bytes 00 02 03 give versions [2, 3]. If nothing remains, the
			// list is empty and the constructor throws IllegalArgumentException rather than
			// MalformedBinaryException.
			byte[] versionArray = reader.getRemaining();
			List<Byte> versionList = new ArrayList<Byte>();
			for (byte b : versionArray) {
				versionList.add(b);
			}
			return new DPPv0ResponsePDU(versionList);
		}

		@Override
		public void write(PacketWriter writer, DPPv0ResponsePDU pdu) {
			// Mirrors read: the 0x00 header byte, then the versions in the same order
			// getDPPHeaderFields uses.
			writer.putByte(VERSION);
			for (Byte b : pdu.versionList) {
				writer.putByte(b);
			}
		}

	}

}
