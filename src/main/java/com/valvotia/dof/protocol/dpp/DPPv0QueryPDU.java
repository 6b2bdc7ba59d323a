/*
 * Represents the version-0 DPP query header, which has no flags and no header fields, so the
 * nested Adapter encodes it as the single byte 0x00. Reading splits that first byte into a high
 * flag bit (0x80) and a 7-bit version, and rejects a set flag bit or any version other than 0 with
 * MalformedBinaryException. Equality and hashing compare the bytes from toBytes().
 */
package com.valvotia.dof.protocol.dpp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

import java.util.Arrays;

/**
 * Version 0 special case DPP Header, the DPP Query, which has no flags.
 */
public class DPPv0QueryPDU extends GeneralDPPHeaderPDU {
	public static final byte VERSION = 0x00;

	@Override
	public byte getVersion() {
		return VERSION;
	}

	@Override
	public byte[] getFlags() {
		// Both this and getDPPHeaderFields return null rather than an empty array, so callers of
		// these getters must handle null.
		return null;
	}

	@Override
	public byte[] getDPPHeaderFields() {
		// no header fields
		return null;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(this.toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null || obj instanceof DPPv0QueryPDU == false) {
			return false;
		}
		DPPv0QueryPDU other = (DPPv0QueryPDU) obj;
		return Arrays.equals(this.toBytes(), other.toBytes());
	}

	public static DPPv0QueryPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(DPPv0QueryPDU.class);
	}

	public static class Adapter implements PDUAdapter<DPPv0QueryPDU> {

		@Override
		public DPPv0QueryPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			// Even if the byte arrives sign-extended, masking with 0x80 isolates its top bit: 0x85
			// gives 0x80 (flags present), while 0x00 gives 0.
			int flags = reader.nextByte();
			boolean hasFlags = (flags & 0x80) != 0;
			if (hasFlags) {
				throw new MalformedBinaryException("DPPv0Query does not have flags.");
			}
			// The low 7 bits hold the version; for example 0x01 gives version 1, which is rejected
			// here.
			byte version = (byte) (flags & 0x7F);
			if (version != VERSION) {
				throw new MalformedBinaryException("Invalid Version");
			}
			return new DPPv0QueryPDU();
		}

		@Override
		public void write(PacketWriter writer, DPPv0QueryPDU pdu) {
			// Writing VERSION alone yields 0x00, with the flag bit clear and version 0, exactly
			// what read accepts.
			writer.putByte(VERSION);
		}

	}

}
