/*
 * Wraps a DSP command/response PDU as the application payload of a general application PDU tagged
 * with the DSP application id. The Adapter reads a compressed 16-bit application id, rejects any
 * other id, then reads the nested command/response PDU. Its write emits the same two fields in the
 * same order, so read and write must change together. Equality and hashing work on serialized
 * bytes rather than on fields.
 */
package com.valvotia.dof.protocol.dsp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;

/**
* DSP Application Format
* <p>
* This specifies how DSP PDUs are encapsulated in GeneralApplication PDUs
*/
public class DSPApplicationFormatPDU extends GeneralApplicationHeaderPDU {

	public static final CompressedUnsigned16BitPDU APPID = new CompressedUnsigned16BitPDU(Appids.DSP); //DSP

	/**
	 * Never null, because the constructor rejects null, so getApplicationData and the Adapter's
	 * write can serialize it without checks.
	 */
	private final DSPCommandResponseFormatPDU commandResponse;

	public DSPApplicationFormatPDU(DSPCommandResponseFormatPDU commandResponse) {
		if (commandResponse == null)
			throw new IllegalArgumentException("commandResponse == null");
		this.commandResponse = commandResponse;
	}	
	
	public DSPCommandResponseFormatPDU getCommandResponse() {
		return commandResponse;
	}

	@Override
	public CompressedUnsigned16BitPDU getAPPID() {
		return APPID;
	}

	@Override
	public byte[] getApplicationData() {
		return commandResponse.toBytes();
	}

	@Override
	public int hashCode() {
		// Hashes the serialized form so the result stays consistent with equals, which compares
		// the byte arrays from toBytes.
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean equal;
		if (this == obj)
			equal = true;
		else if (obj == null || !(obj instanceof DSPApplicationFormatPDU))
			equal = false;
		else {
			DSPApplicationFormatPDU other = (DSPApplicationFormatPDU) obj;
			equal = Arrays.equals(this.toBytes(), other.toBytes());
		}
		return equal;
	}
	
	@Override
	public String toString() {
		return "DSPApplicationFormat [commandResponse=" + commandResponse + "]";
	}
	
	public static DSPApplicationFormatPDU fromBytes(byte[] bytes, PDUContext context)
			throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(DSPApplicationFormatPDU.class, context);
	}
	
	public static class Adapter implements PDUAdapter<DSPApplicationFormatPDU> {
		@Override
		public DSPApplicationFormatPDU read(PacketReader reader, PDUContext context)
				throws DOFIOException {
			CompressedUnsigned16BitPDU appid = reader.nextCompressedUnsigned16Bit();
			// A PDU carrying any other application's id is refused with MalformedBinaryException
			// before any of the payload is read.
			if (!appid.equals(APPID))
				throw new MalformedBinaryException("appid != 0");
			DSPCommandResponseFormatPDU commandResponse = reader.nextPDU(DSPCommandResponseFormatPDU.class, context);
			return new DSPApplicationFormatPDU(commandResponse);
		}
		
		@Override
		public void write(PacketWriter writer, DSPApplicationFormatPDU pdu) {
			// The id is written before the payload, matching the order in which read consumes
			// them.
			writer.putPDU(APPID);
			writer.putPDU(pdu.commandResponse);
		}
	}
	
}
