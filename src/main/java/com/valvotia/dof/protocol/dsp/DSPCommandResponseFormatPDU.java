/*
 * Abstract base for every DSP command and response; subclasses supply an opcode and the bytes that
 * follow it. Its Adapter looks at the opcode without consuming it and uses the context to decide
 * whether the packet is a command or a response. It then delegates to the matching concrete
 * adapter, which reads and checks the opcode itself. Writing through this base adapter is refused,
 * so only concrete types serialize.
 */
package com.valvotia.dof.protocol.dsp;

import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.IllegalReadStateException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;

/**
* DSP Command or Response Format
* <p>
* Reading requires a {@link PDUContext}, which indicates whether the PDU is a
* command or a response.
*/
public abstract class DSPCommandResponseFormatPDU extends ProtocolDataUnit {

	public abstract short getOpcode();
	
	public abstract byte[] getApplicationData();

	public static class Adapter implements PDUAdapter<DSPCommandResponseFormatPDU> {
		@Override
		public DSPCommandResponseFormatPDU read(PacketReader reader, PDUContext context)
				throws DOFIOException {
			// Without a context the command and response tables cannot be told apart, so reading
			// stops with IllegalReadStateException.
			if (context == null)
				throw new IllegalReadStateException("DSPPCommandResponseFormat must have a context.");
			
			// The opcode is peeked rather than read, so the concrete adapter chosen below still
			// finds it at the reader's position and validates it.
			byte opcode = reader.peekByte();
			
			// Commands and responses reuse opcode values. For example, 0x06 maps to OpenCommandPDU
			// here but to OpenResponsePDU in the response branch.
			if (context.isCommand()) {
				switch (opcode) {
				case QueryCommandPDU.OPCODE:
					return reader.nextPDU(QueryCommandPDU.class, context);
				case ConfigurationRequestPDU.OPCODE:
					return reader.nextPDU(ConfigurationRequestPDU.class, context);
				case TerminateCommandPDU.OPCODE:
					return reader.nextPDU(TerminateCommandPDU.class, context);
				case OpenCommandPDU.OPCODE:
					return reader.nextPDU(OpenCommandPDU.class, context);
				}
			} else {
				switch (opcode) {
				case QueryResponsePDU.OPCODE:
					return reader.nextPDU(QueryResponsePDU.class, context);
				case ConfigurationAcknowledgePDU.OPCODE:
					return reader.nextPDU(ConfigurationAcknowledgePDU.class, context);
				case ConfigurationNegativeAcknowledgePDU.OPCODE:
					return reader.nextPDU(ConfigurationNegativeAcknowledgePDU.class, context);
				case ConfigurationRejectPDU.OPCODE:
					return reader.nextPDU(ConfigurationRejectPDU.class, context);
				case TerminateResponsePDU.OPCODE:
					return reader.nextPDU(TerminateResponsePDU.class, context);
				case OpenResponsePDU.OPCODE:
					return reader.nextPDU(OpenResponsePDU.class, context);
				case SecureOpenResponsePDU.OPCODE:
					return reader.nextPDU(SecureOpenResponsePDU.class, context);
				}
			}
			
			// Reached when the opcode matches no case in the selected table, including when a
			// response opcode arrives in a command context.
			throw new MalformedBinaryException("Unrecognized opcode: " + opcode);
		}
		
		@Override
		public void write(PacketWriter writer, DSPCommandResponseFormatPDU pdu) {
			//internal only
			throw new UnsupportedOperationException(
					"DSPCommandResponseFormat cannot be serialized directly");
		}	
	}
	
}
