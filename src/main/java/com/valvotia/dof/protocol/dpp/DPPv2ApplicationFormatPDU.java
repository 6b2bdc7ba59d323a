/*
 * Wraps a DPPv2 command/response PDU as application data under a fixed application ID, and
 * converts it to and from bytes. Writing emits the ID and then the wrapped PDU. Reading checks the
 * ID before it parses the wrapped PDU. Equality and hashing use the output of toBytes(), so two
 * instances match whenever their encodings are identical.
 */
package com.valvotia.dof.protocol.dpp;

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
 * DPPv2 Application Format.
 */
public class DPPv2ApplicationFormatPDU extends GeneralApplicationHeaderPDU {
	
	/**
	 * The one shared ID: getAPPID returns it, the adapter's read compares incoming IDs against it,
	 * and its write emits it.
	 */
	public static final CompressedUnsigned16BitPDU APPID = new CompressedUnsigned16BitPDU(Appids.DPPv2);

	private final DPPv2CommandResponseFormatPDU commandResponse;

	/**
	 * @param command cannot be null
	 * @throws IllegalArgumentException
	 */
	public DPPv2ApplicationFormatPDU(DPPv2CommandResponseFormatPDU command) {
		// Rejecting null here is what lets getApplicationData, toString and the adapter's write
		// use the field without checking it.
		if(command == null) {
			throw new IllegalArgumentException("command == null");
		}
		this.commandResponse = command;
	}

	/**
	 * @return the command
	 */
	public DPPv2CommandResponseFormatPDU getCommandResponse() {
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
	public String toString() {
		return "DPPv2ApplicationFormat [commandResponse=" + commandResponse + "]";
	}

	@Override
	public int hashCode() {
		// Hashing the encoded bytes keeps hashCode consistent with equals, at the cost of
		// serializing on each call.
		return Arrays.hashCode(this.toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null || obj instanceof DPPv2ApplicationFormatPDU == false) {
			return false;
		}
		DPPv2ApplicationFormatPDU other = (DPPv2ApplicationFormatPDU) obj;
		// Compares encodings rather than the field itself, so equality follows whatever the
		// wrapped PDU serializes.
		return Arrays.equals(this.toBytes(), other.toBytes());
	}



	public static DPPv2ApplicationFormatPDU fromBytes(byte[] bytes, PDUContext context) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(DPPv2ApplicationFormatPDU.class, context);
	}



	public static class Adapter implements PDUAdapter<DPPv2ApplicationFormatPDU> {

		@Override
		public DPPv2ApplicationFormatPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			CompressedUnsigned16BitPDU appid = reader.nextCompressedUnsigned16Bit();
			// A mismatched ID aborts the read before any command/response bytes are consumed.
			if(appid.equals(APPID) == false) {
				throw new MalformedBinaryException("appid != 0x7FFF");
			}
			DPPv2CommandResponseFormatPDU command = reader.nextPDU(DPPv2CommandResponseFormatPDU.class, context);
			return new DPPv2ApplicationFormatPDU(command);
		}

		@Override
		public void write(PacketWriter writer, DPPv2ApplicationFormatPDU pdu) {
			// This order must mirror read, which expects the ID first and then the
			// command/response PDU.
			writer.putPDU(APPID);
			writer.putPDU(pdu.commandResponse);
		}
		
	}

}
