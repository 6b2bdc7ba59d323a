package com.valvotia.dof.protocol.dpp;

import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;

/**
 * General DPP header.
 * <code>
 * +0-0: F|version<br/>
 * <i>+: VARIES (version-dependant: flags and header fields)</i><br/>
 * </code>
 */
public abstract class GeneralDPPHeaderPDU extends ProtocolDataUnit {

	public abstract byte getVersion();

	public abstract byte[] getFlags();

	public abstract byte[] getDPPHeaderFields();

	/**
	 * Adapter will read the version-dependant header. A DPPv2 header is a
	 * response when its flags are present (F) and have V set.<br/>
	 * It cannot write => use the concrete type
	 */
	public static class Adapter implements PDUAdapter<GeneralDPPHeaderPDU> {

		@Override
		public GeneralDPPHeaderPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			byte firstByte = reader.peekByte();
			byte version = (byte) (firstByte & 0x7F);
			switch (version) {
			case DPPv0QueryPDU.VERSION:
				return reader.nextPDU(DPPv0QueryPDU.class, context);
			case DPPv2CommandHeaderPDU.VERSION:
				boolean isF = (firstByte & 0x80) != 0;
				if (isF && (reader.peekByte(1) & 0x10) != 0) {
					return reader.nextPDU(DPPv2ResponseHeaderPDU.class, context);
				}
				return reader.nextPDU(DPPv2CommandHeaderPDU.class, context);
			default:
				throw new MalformedBinaryException("Unrecognized DPP version: " + version);
			}
		}

		@Override
		public void write(PacketWriter writer, GeneralDPPHeaderPDU pdu) {
			throw new UnsupportedOperationException("GeneralDPPHeader cannot be serialized directly");
		}

	}

}
