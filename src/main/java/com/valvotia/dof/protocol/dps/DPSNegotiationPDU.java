/*
 * Carries a pair of version bytes, DNP first and DPP second, encoded as exactly two raw bytes with
 * no opcode or length. The nested Adapter reads and writes them in that fixed order and does not
 * use the context. Equality and hashing compare this two-byte encoding.
 */
package com.valvotia.dof.protocol.dps;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;

import java.util.Arrays;

public class DPSNegotiationPDU extends ProtocolDataUnit {

	/**
	 * Stored as signed bytes, so a version above 127 comes back negative from the getter; for
	 * example, 0x80 reads as -128.
	 */
	private final byte dnpVersion;
	private final byte dppVersion;
	
	public DPSNegotiationPDU(byte dnpVersion, byte dppVersion) {
		this.dnpVersion = dnpVersion;
		this.dppVersion = dppVersion;
	}

	public byte getDNPVersion() {
		return dnpVersion;
	}

	public byte getDPPVersion() {
		return dppVersion;
	}

	@Override
	public int hashCode() {
		// The hash covers only the two encoded version bytes, matching what equals compares.
		return Arrays.hashCode(this.toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (this == obj) {
			result = true;
		} else if (obj != null && obj instanceof DPSNegotiationPDU) {
			DPSNegotiationPDU other = (DPSNegotiationPDU) obj;
			result = Arrays.equals(this.toBytes(), other.toBytes());
		}
		return result;
	}

	@Override
	public String toString() {
		return "DPSNegotiation [dnpVersion=" + dnpVersion
				+ ", dppVersion=" + dppVersion + "]";
	}
	
	public static DPSNegotiationPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(DPSNegotiationPDU.class);
	}
	
	public static class Adapter implements PDUAdapter<DPSNegotiationPDU> {

		@Override
		public DPSNegotiationPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			// The order is fixed: the first byte is the DNP version and the second is the DPP
			// version, the same order write uses.
			byte dnpVersion = reader.nextByte();
			byte dppVersion = reader.nextByte();
			return new DPSNegotiationPDU(dnpVersion, dppVersion);
		}

		@Override
		public void write(PacketWriter writer, DPSNegotiationPDU pdu) {
			writer.putByte(pdu.dnpVersion);
			writer.putByte(pdu.dppVersion);
		}
	}

}
