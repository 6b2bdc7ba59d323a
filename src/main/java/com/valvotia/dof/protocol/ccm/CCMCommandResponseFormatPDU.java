/*
 * Abstract CCM command or response body. Its adapter picks a concrete PDU from the context's
 * command flag and the opcode in the first byte. The opcode is peeked, not consumed, so the
 * concrete adapter reads the whole first byte itself. Writing is not supported at this level.
 */
package com.valvotia.dof.protocol.ccm;

import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.IllegalReadStateException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.app.Opcodes;

public abstract class CCMCommandResponseFormatPDU extends ProtocolDataUnit {
  public abstract byte getOpcode();

  public static class Adapter implements PDUAdapter<CCMCommandResponseFormatPDU> {
    @Override
    public CCMCommandResponseFormatPDU read(PacketReader reader, PDUContext context)
        throws DOFIOException {
      // A context is required because commands and responses share opcode values, and only
      // context.isCommand() tells them apart.
      if(context == null) {
        throw new IllegalReadStateException("OAPCommandResponseFormat must have a context.");
      }
      
      // The opcode is held in the low five bits of the first byte
      byte opcode = (byte) (reader.peekByte() & 0x1F);
      // For example, a first byte of 0x22 masks to 2, which gives RequestCommandPDU for a command
      // and RequestResponsePDU for a response.
      if(context.isCommand()) {
        switch(opcode) {
        case Opcodes.CCM_QUERY:
          return reader.nextPDU(QueryCommandPDU.class, context);
        case Opcodes.CCM_REQUEST:
          return reader.nextPDU(RequestCommandPDU.class, context);
        default:
          break;
        }
      } else {
        // Responses accept only CCM_REQUEST; a query opcode in a response falls through to the
        // exception below.
        switch(opcode) {
        case Opcodes.CCM_REQUEST:
          return reader.nextPDU(RequestResponsePDU.class, context);
        default:
          break;
        }
      }
      throw new MalformedBinaryException("Unrecognized CCM opcode: " + opcode);
    }

    @Override
    public void write(PacketWriter writer, CCMCommandResponseFormatPDU pdu) {
      throw new UnsupportedOperationException("CCMCommandResponseFormat cannot be serialized directly");
    }
  }
}
