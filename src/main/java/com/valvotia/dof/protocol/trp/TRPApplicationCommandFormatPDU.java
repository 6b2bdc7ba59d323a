/*
 * Decodes any TRP application command by looking at its first byte and handing the whole body,
 * opcode included, to the matching concrete command type. peekByte leaves the opcode unread, so
 * each concrete adapter consumes and re-checks it itself. A context is required before anything is
 * read, and it is passed on to the chosen adapter. Writing is not supported at this level; only
 * the concrete subtypes encode themselves.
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

/**
 * Base of the TRP application commands; the adapter dispatches on the leading opcode.
 */
public abstract class TRPApplicationCommandFormatPDU extends ProtocolDataUnit {

    /**
     * Each subclass returns the byte that its adapter writes first and that the dispatcher
     * switches on.
     */
    public abstract byte getOpcode();

    public static class Adapter implements PDUAdapter<TRPApplicationCommandFormatPDU> {

        @Override
        public TRPApplicationCommandFormatPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // Checked before peeking, so a missing context leaves the reader position unchanged.
            if (context == null) {
                throw new IllegalReadStateException("TRPApplicationCommandFormat must have a context.");
            }

            TRPApplicationCommandFormatPDU pdu;
            byte opcode = reader.peekByte();
            // For example, a peeked 0x06 selects ResolveCredentialCommandPDU. Its adapter then
            // reads the 0x06 again and parses the domain and the request.
            switch (opcode) {
                case RequestKEKCommandPDU.OPCODE:
                    pdu = reader.nextPDU(RequestKEKCommandPDU.class, context);
                    break;
                case RequestRandomCommandPDU.OPCODE:
                    pdu = reader.nextPDU(RequestRandomCommandPDU.class, context);
                    break;
                case RequestSessionCommandPDU.OPCODE:
                    pdu = reader.nextPDU(RequestSessionCommandPDU.class, context);
                    break;
                case RequestSecurityScopesCommandPDU.OPCODE:
                    pdu = reader.nextPDU(RequestSecurityScopesCommandPDU.class, context);
                    break;
                case ResolveCredentialCommandPDU.OPCODE:
                    pdu = reader.nextPDU(ResolveCredentialCommandPDU.class, context);
                    break;
                case Opcodes.TRP_REQUEST_LOCAL_DOMAIN:
                    pdu = reader.nextPDU(RequestLocalDomainCommandPDU.class, context);
                    break;
                case RequestRemoteDomainCommandPDU.OPCODE:
                    pdu = reader.nextPDU(RequestRemoteDomainCommandPDU.class, context);
                    break;
                case ValidateCredentialCommandPDU.OPCODE:
                    pdu = reader.nextPDU(ValidateCredentialCommandPDU.class, context);
                    break;
                case RequestSecurityScopesCommandAlternatePDU.OPCODE:
                    pdu = reader.nextPDU(RequestSecurityScopesCommandAlternatePDU.class, context);
                    break;
                default:
                    // Concatenating a byte prints its signed value, so an opcode 0x90 would appear
                    // as -112.
                    throw new MalformedBinaryException("Unrecognized TRP opcode: " + opcode);
            }
            return pdu;
        }

        @Override
        public void write(PacketWriter writer, TRPApplicationCommandFormatPDU pdu) {
            // Always throws, so callers must encode the concrete command instead.
            throw new UnsupportedOperationException("TRPApplicationCommandFormat cannot be serialized directly");
        }
    }
}
