/*
 * Holds a stack packet whose DNP and DPP headers are parsed while every byte after them is kept as
 * an opaque payload. The Adapter reads the two headers with the same version-layered context as
 * the full stack reader, then takes all bytes remaining in the reader as the payload. Writing
 * emits the two headers followed by the payload as-is. The payload array is copied on construction
 * and on every get, so callers cannot change the stored bytes. Equality and hashing compare
 * serialized bytes.
 */
package com.valvotia.dof.protocol.dps;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.IllegalReadStateException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.dnp.GeneralDNPHeaderPDU;
import com.valvotia.dof.protocol.dpp.DPPv2ResponseHeaderPDU;
import com.valvotia.dof.protocol.dpp.GeneralDPPHeaderPDU;

import java.util.Arrays;

/**
 * Protocol stack PDU whose content after the DPP header is kept as
 * encrypted bytes.
 */

public class EncryptedDOFProtocolStackPDU extends ProtocolDataUnit {
	
	private final GeneralDNPHeaderPDU dnpHeader;
	private final GeneralDPPHeaderPDU dppHeader;
	private final byte[] encryptedData;
	
	public EncryptedDOFProtocolStackPDU(
			GeneralDNPHeaderPDU dnpHeader,
			GeneralDPPHeaderPDU dppHeader,
			byte[] encryptedData) {
		this.dnpHeader = dnpHeader;
		this.dppHeader = dppHeader;
		// Reading encryptedData.length means a null array throws NullPointerException here instead
		// of being stored.
		this.encryptedData = Arrays.copyOf(encryptedData, encryptedData.length);
	}

	public GeneralDNPHeaderPDU getDNPHeader() {
		return dnpHeader;
	}

	public GeneralDPPHeaderPDU getDPPHeader() {
		return dppHeader;
	}

	public byte[] getEncryptedData() {
		return Arrays.copyOf(encryptedData, encryptedData.length);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(this.toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (this == obj) {
			result = true;
		} else if (obj != null && obj instanceof EncryptedDOFProtocolStackPDU) {
			EncryptedDOFProtocolStackPDU other = (EncryptedDOFProtocolStackPDU) obj;
			result = Arrays.equals(this.toBytes(), other.toBytes());
		}
		return result;
	}

	@Override
	public String toString() {
		// Only the payload length is printed, for example "encryptedData=16 bytes", never its
		// contents.
		return "DOFProtocolStack [dnpHeader=" + dnpHeader + ", dppHeader=" + dppHeader
				+ ", encryptedData=" + encryptedData.length + " bytes]";
	}
	
	public static EncryptedDOFProtocolStackPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(EncryptedDOFProtocolStackPDU.class);
	}
	
	/*
	 * Adapter class for EncryptedDOFProtocolStackPDU
	 * Reads pdu up to GeneralDPPHeaderPDU, then copies the rest
	 * of the bytes into the encryptedData member.
	 */
	
	public static class Adapter implements PDUAdapter<EncryptedDOFProtocolStackPDU> {

		@Override
		public EncryptedDOFProtocolStackPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			if (context == null) {
				throw new IllegalReadStateException("DOFProtocolStack requires a context.");
			}
			
			// The header reads match the full stack adapter step for step, so both readers agree
			// on where the payload begins.
			GeneralDNPHeaderPDU dnpHeader = reader.nextPDU(GeneralDNPHeaderPDU.class, context);
			context = context.withDNPVersion(dnpHeader.getVersion());
			
			GeneralDPPHeaderPDU dppHeader = reader.nextPDU(GeneralDPPHeaderPDU.class, context);
			context = context.withDPPVersion(dppHeader.getVersion());
			
			// Response detection uses the same rule as the full stack adapter: only a
			// DPPv2ResponseHeaderPDU counts as a response.
			boolean isCommand = true;
			if (dppHeader instanceof DPPv2ResponseHeaderPDU) {
				isCommand = false;
			}
						
			context.withCommand(isCommand);
			// Everything left in the reader becomes the payload, including any trailer bytes,
			// because there is no length field; anything after this PDU in the buffer would be
			// absorbed into the payload.
			byte[] encryptedData = reader.getRemaining();
			return new EncryptedDOFProtocolStackPDU(dnpHeader, dppHeader, encryptedData);
		}

		@Override
		public void write(PacketWriter writer, EncryptedDOFProtocolStackPDU pdu) {
			writer.putPDU(pdu.dnpHeader);
			writer.putPDU(pdu.dppHeader);
			// No length prefix is written, so a reader finds the end of the payload only from the
			// end of the buffer.
			writer.putBytes(pdu.encryptedData); 
		}
		
	}

}
