/*
 * Decodes an incoming TRP application response by looking at its first byte and handing the whole
 * PDU, opcode included, to the adapter of the matching response class. The abstract base only
 * requires that every response report an opcode. Reading is done by the nested adapter, which
 * needs a non-null context and passes it on to the chosen subclass adapter. Writing through this
 * base adapter is refused, so responses are encoded with their own class's adapter.
 */
package com.valvotia.dof.protocol.trp;

import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.IllegalReadStateException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.app.Opcodes;

public abstract class TRPApplicationResponseFormatPDU extends ProtocolDataUnit {

	/**
	 * Subclasses return the single opcode byte that starts their encoding and that the dispatcher
	 * below switches on.
	 */
	public abstract byte getOpcode();

	public static class Adapter implements PDUAdapter<TRPApplicationResponseFormatPDU> {

		@Override
		public TRPApplicationResponseFormatPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			// A missing context is rejected before any byte is consumed, so the reader position is
			// unchanged when this throws.
			if (context == null) {
				throw new IllegalReadStateException("TRPApplicationResponseFormat must have a context.");
			}

			// The opcode is peeked rather than consumed because each subclass adapter, for example
			// ValidateCredentialResponsePDU's, reads the opcode itself and checks it; consuming it
			// here would make that check run against the next byte.
			byte opcode = reader.peekByte();

			TRPApplicationResponseFormatPDU pdu;
			switch (opcode) {
				case Opcodes.TRP_REJECT:
					pdu = reader.nextPDU(RejectPDU.class, context);
					break;

				case RequestKEKResponsePDU.OPCODE:
					pdu = reader.nextPDU(RequestKEKResponsePDU.class, context);
					break;

				case RequestRandomResponsePDU.OPCODE:
					pdu = reader.nextPDU(RequestRandomResponsePDU.class, context);
					break;

				case RequestSessionResponsePDU.OPCODE:
					pdu = reader.nextPDU(RequestSessionResponsePDU.class, context);
					break;

				case RequestSecurityScopesResponsePDU.OPCODE:
					pdu = reader.nextPDU(RequestSecurityScopesResponsePDU.class, context);
					break;

				case ResolveDiscoveredCredentialResponsePDU.OPCODE:
					pdu = reader.nextPDU(ResolveDiscoveredCredentialResponsePDU.class, context);
					break;

				case ResolveCredentialResponsePDU.OPCODE:
					pdu = reader.nextPDU(ResolveCredentialResponsePDU.class, context);
					break;

				case Opcodes.TRP_REQUEST_LOCAL_DOMAIN:
					pdu = reader.nextPDU(RequestLocalDomainResponsePDU.class, context);
					break;

				case RequestRemoteDomainResponsePDU.OPCODE:
					pdu = reader.nextPDU(RequestRemoteDomainResponsePDU.class, context);
					break;

				case ValidateCredentialResponsePDU.OPCODE:
					pdu = reader.nextPDU(ValidateCredentialResponsePDU.class, context);
					break;

				case RequestDiscoveredRemoteDomainResponsePDU.OPCODE:
					pdu = reader.nextPDU(RequestDiscoveredRemoteDomainResponsePDU.class, context);
					break;

				// Any first byte not listed ends decoding with a format error instead of returning
				// null.
				default:
					throw new MalformedBinaryException("Unrecognized TRP opcode: " + opcode);
			}

			return pdu;
		}

		@Override
		public void write(PacketWriter writer, TRPApplicationResponseFormatPDU pdu) {
			// Only the concrete subclasses know their layout, so serialization must go through
			// their adapters.
			throw new UnsupportedOperationException("TRPApplicationResponseFormat cannot be serialized directly");
		}
	}
}
