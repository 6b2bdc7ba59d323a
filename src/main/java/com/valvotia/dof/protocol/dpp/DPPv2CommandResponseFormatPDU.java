/*
 * Abstract base for DPPv2 command and response bodies, each exposing an opcode and its application
 * data. Its Adapter reads by peeking at the opcode byte and picks a concrete PDU class from the
 * command set or the response set, according to the context. It then lets that class's reader
 * consume the bytes.
 */
package com.valvotia.dof.protocol.dpp;

import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.IllegalReadStateException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;

public abstract class DPPv2CommandResponseFormatPDU extends ProtocolDataUnit {

	public abstract byte[] getApplicationData();
	
	public abstract short getOpcode();
	
	public static class Adapter implements PDUAdapter<DPPv2CommandResponseFormatPDU> {

		@Override
		public DPPv2CommandResponseFormatPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			// The context decides which opcode table applies, so reading cannot proceed without
			// it.
			if (context == null) {
				throw new IllegalReadStateException("DPPv2CommandResponseFormat must have a context.");
			}
			// Peeked, not consumed, so the chosen subtype reads its own opcode byte.
			byte opcode = reader.peekByte();
			if (context.isCommand()) {
				switch (opcode) {
				case NodeDownCommandPDU.OPCODE:
					return reader.nextPDU(NodeDownCommandPDU.class, context);
				case SourceLostCommandPDU.OPCODE:
					return reader.nextPDU(SourceLostCommandPDU.class, context);
				case OperationRenameCommandPDU.OPCODE:
					return reader.nextPDU(OperationRenameCommandPDU.class, context);
				case DPPPingCommandPDU.OPCODE:
					return reader.nextPDU(DPPPingCommandPDU.class, context);
				case CancelAllCommandPDU.OPCODE:
					return reader.nextPDU(CancelAllCommandPDU.class, context);
				case DPPHeartbeatCommandPDU.OPCODE:
					return reader.nextPDU(DPPHeartbeatCommandPDU.class, context);
				case SIDQueryCommandPDU.OPCODE:
					return reader.nextPDU(SIDQueryCommandPDU.class, context);
				case SourceFoundCommandPDU.OPCODE:
					return reader.nextPDU(SourceFoundCommandPDU.class, context);
				}
			} else {
				switch (opcode) {
				case DPPPingResponsePDU.OPCODE:
					return reader.nextPDU(DPPPingResponsePDU.class, context);
				case SIDQueryResponsePDU.OPCODE:
					return reader.nextPDU(SIDQueryResponsePDU.class, context);
				}
			}
			// Reached when the opcode is not in the table selected by the context, since a match
			// in either switch returns.
			throw new MalformedBinaryException("Unrecognized opcode: " + opcode);
		}

		@Override
		public void write(PacketWriter writer, DPPv2CommandResponseFormatPDU pdu) {
			// Always throws, so this base type can be read through its adapter but not written
			// through it.
			throw new UnsupportedOperationException("DPPv2CommandResponseFormat cannot be serialized directly");
		}
		
	}
	
}
