package com.valvotia.dof.protocol.dpp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

import java.util.Arrays;

/**
 * DPPv2 trailer: the trailer fields of the security mode of operation, if
 * any. The security modes in use (CCM, transport-provided) have none (the CCM
 * MAC travels with the encrypted data), so the trailer is read as empty.
 */
public class DPPv2TrailerPDU extends GeneralDPPTrailerPDU {

	private final SecurityModeOfOperationTrailerFieldsPDU trailerFields;

	/**
	 * @param trailerFields
	 *            may be null, in which case the trailer is empty
	 */
	public DPPv2TrailerPDU(SecurityModeOfOperationTrailerFieldsPDU trailerFields) {
		this.trailerFields = trailerFields;
	}

	@Override
	public String toString() {
		return "DPPv2Trailer [trailerFields=" + trailerFields + "]";
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(this.toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null || obj instanceof DPPv2TrailerPDU == false) {
			return false;
		}
		DPPv2TrailerPDU other = (DPPv2TrailerPDU) obj;
		return Arrays.equals(this.toBytes(), other.toBytes());
	}

	public static DPPv2TrailerPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(DPPv2TrailerPDU.class);
	}

	public static class Adapter implements PDUAdapter<DPPv2TrailerPDU> {

		@Override
		public DPPv2TrailerPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			return new DPPv2TrailerPDU(null);
		}

		@Override
		public void write(PacketWriter writer, DPPv2TrailerPDU pdu) {
			if (pdu.trailerFields != null) {
				writer.putPDU(pdu.trailerFields);
			}
		}

	}

}
