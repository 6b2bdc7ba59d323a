package com.valvotia.dof.protocol.dsp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * After an external loop connection assigns a session to an application service, that appid is returned in this command response.
 * 
 * @see SecureOpenCommandPDU
 */
public class SecureOpenResponsePDU extends DSPCommandResponseFormatPDU {
	
	/**
	 * Opcode 0x7 is written as a single unsigned byte ahead of the appid list.
	 */
	public static final short OPCODE = 0x7;

	private final List<CompressedUnsigned16BitPDU> appidList;

	/**
	 * @param appidList If {@code null} or empty, no application data will be added to this PDU.
	 */
	public SecureOpenResponsePDU(List<CompressedUnsigned16BitPDU> appidList) {
		super();
		// Null is turned into an empty list, so the PDU then encodes as the opcode byte alone.
		if (appidList == null) {
			appidList = new ArrayList<CompressedUnsigned16BitPDU>();
		}
		// Copied so later changes to the caller's list do not alter this PDU; unlike
		// QueryResponsePDU, no appid value is checked.
		this.appidList = new ArrayList<CompressedUnsigned16BitPDU>(appidList);
	}

	@Override
	public short getOpcode() {
		return OPCODE;
	}

	@Override
	public byte[] getApplicationData() {
		PacketWriter writer = new PacketWriter();
		// Appids are written back to back with no count prefix.
		for (CompressedUnsigned16BitPDU appid : appidList) {
			writer.putPDU(appid);
		}
		return writer.getBytes();
	}

	/**
	 * @return A copy of the list containing all appids.
	 */
	public List<CompressedUnsigned16BitPDU> getAppidList() {
		return new ArrayList<CompressedUnsigned16BitPDU>(this.appidList);
	}

	@Override
	public int hashCode() {
		// Hashing the serialized form keeps hashCode consistent with the byte-based equals.
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (this == obj) {
			result = true;
		} else if (obj != null && obj instanceof SecureOpenResponsePDU) {
			SecureOpenResponsePDU other = (SecureOpenResponsePDU) obj;
			// Equal only when encodings match exactly, so appid order matters.
			result = Arrays.equals(this.toBytes(), other.toBytes());
		}
		return result;
	}

	/**
	 * @return A {@link SecureOpenResponsePDU} object, NEVER {@code null}.
	 * @throws BinaryFormatException {@code bytes} does not have a valid {@link SecureOpenResponsePDU} representation.
	 */
	public static SecureOpenResponsePDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(SecureOpenResponsePDU.class);
	}

	public static class Adapter implements PDUAdapter<SecureOpenResponsePDU> {

		@Override
		public SecureOpenResponsePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			short opCode = reader.nextUnsignedByte();
			if (opCode != OPCODE) {
				throw new MalformedBinaryException("opCode != OPCODE");
			}

			List<CompressedUnsigned16BitPDU> appidList = new ArrayList<CompressedUnsigned16BitPDU>();
			// Reads appids until the reader is exhausted; an opcode-only input gives an empty list
			// and is accepted.
			while (reader.hasNext()) {
				appidList.add(reader.nextCompressedUnsigned16Bit());
			}
			return new SecureOpenResponsePDU(appidList);
		}

		@Override
		public void write(PacketWriter writer, SecureOpenResponsePDU pdu) {
			writer.putByte(OPCODE);
			for (CompressedUnsigned16BitPDU appid : pdu.appidList) {
				writer.putPDU(appid);
			}
		}

	}

}
