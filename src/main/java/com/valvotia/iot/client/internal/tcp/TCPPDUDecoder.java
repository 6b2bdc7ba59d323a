/*
 * Turns each frame from TCPFramingDecoder into a PDU. Every call reads all readable bytes, so each
 * frame is handled on its own. A 2-byte frame becomes a negotiation PDU. Once State's receive
 * state is finalized, frames are parsed as encrypted PDUs and unsealed with State's SecurityMode;
 * before that, they are parsed as plain stack PDUs. The PDUContext is rebuilt from State on every
 * call, so changes to the security state apply from the next frame.
 */
package com.valvotia.iot.client.internal.tcp;

import com.valvotia.dof.core.packet.DPSWrapper;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.TransportType;
import com.valvotia.dof.protocol.dps.DOFProtocolStackPDU;
import com.valvotia.dof.protocol.dps.DPSNegotiationPDU;
import com.valvotia.dof.protocol.dps.EncryptedDOFProtocolStackPDU;
import com.valvotia.iot.client.internal.DropReceiveException;
import com.valvotia.iot.client.internal.FatalReceiveException;
import com.valvotia.iot.client.internal.Limits;
import com.valvotia.iot.client.internal.SecurityMode;
import com.valvotia.iot.client.internal.State;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPPDUDecoder extends ByteToMessageDecoder {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  private final State state;

  public TCPPDUDecoder(State state) {
    this.state = state;
  }

  /**
   * Frames above MAX_PACKET_SIZE always exceed the limit. Between MAX_FLOODED_COMMAND_SIZE and
   * MAX_PACKET_SIZE, only a command whose header sequence is greater than 0 exceeds it. Anything
   * smaller always passes.
   */
  private boolean isMaxSizeExceeded(int length, DOFProtocolStackPDU pdu) {
    boolean exceeded;
    if (length > Limits.MAX_PACKET_SIZE) {
      exceeded = true;
    } else if (length > Limits.MAX_FLOODED_COMMAND_SIZE) {
      DPSWrapper wrapper = new DPSWrapper(pdu);
      if (wrapper.isCommand() && wrapper.getDPPCommandHeader().getSequence() > 0) {
        exceeded = true;
      } else {
        exceeded = false;
      }
    } else {
      exceeded = false;
    }

    return exceeded;
  }

  @Override
  protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
    // Oversize is fatal: the exception reaches TCPInboundHandler, which closes the channel.
    if (in.readableBytes() > Limits.MAX_PACKET_SIZE) {
      if (logger.isWarnEnabled()) {
        logger.warn("Received packet that exceeded maximum packet size");
      }
      throw new FatalReceiveException("Maximum packet size exceeded");
    }

    byte[] buf = new byte[in.readableBytes()];
    in.readBytes(buf);
    // An empty buffer produces no output.
    if (buf.length != 0) {
      PDUContext pduContext = new PDUContext()
          .withTransportType(TransportType.LOSSLESS)
          .withSecure(state.isTEPReceiveStateFinalized())
          .withSecurityModeAppid(state.getCCMAppid())
          .withCommandFirstAppByte(state.getCommandAppFirstByte());

      PacketReader reader = new PacketReader(buf);
      // The length check comes before the security check, so a 2-byte frame is always read as
      // negotiation, even after finalization.
      if (buf.length == TCPFramingDecoder.NEGOTIATION_LEN) {

        DPSNegotiationPDU negotiation = reader.nextPDU(DPSNegotiationPDU.class, pduContext);
        out.add(negotiation);

        state.touchReceived();

      } else if (state.isTEPReceiveStateFinalized()) {
        EncryptedDOFProtocolStackPDU encrypted = reader
            .nextPDU(EncryptedDOFProtocolStackPDU.class, pduContext);

        SecurityMode mode = state.getSecurityMode();
        try {
          DOFProtocolStackPDU decrypted = mode.unseal(encrypted);
          // The receive is touched before the size check, so a frame dropped below for size still
          // counts as received. In the plain branch, the touch happens only after the PDU is
          // added.
          state.touchReceived();
          if (isMaxSizeExceeded(buf.length, decrypted)) {
            if (logger.isWarnEnabled()) {
              logger.warn("Received packet that exceeded maximum flooded command size");
            }
            // This is caught by the DropReceiveException handler below, so the frame is discarded
            // and the channel stays open.
            throw new DropReceiveException("Maximum flooded command size exceeded");
          }
          out.add(decrypted);
        } catch (DropReceiveException e) {
          if (logger.isTraceEnabled()) {
            logger.trace("Drop exception received while unsealing", e);
          }

        } catch (FatalReceiveException e) {
          if (logger.isTraceEnabled()) {
            logger.warn("Fatal exception received while unsealing", e);
          } else if (logger.isWarnEnabled()) {
            logger.warn("Fatal exception received while unsealing {}", e.toString());
          }
          // Rethrown, so the channel is closed by TCPInboundHandler.
          throw e;
        } catch (Exception e) {
          if (logger.isTraceEnabled()) {
            logger.error("Internal error on unseal", e);
          } else if (logger.isErrorEnabled()) {
            logger.error("Internal error on unseal {}", e.toString());
          }
          // Any other unseal error is also rethrown and closes the channel.
          throw e;
        }
      } else {
        try {
          DOFProtocolStackPDU pdu = reader.nextPDU(DOFProtocolStackPDU.class, pduContext);
          if (logger.isTraceEnabled()) {
            logger.trace("Received PDU: {}", pdu);
          }
          if (isMaxSizeExceeded(buf.length, pdu)) {
            if (logger.isWarnEnabled()) {
              logger.warn("Exceeded maximum flooded command size");
            }
            throw new DropReceiveException("Maximum flooded command size exceeded");
          }
          out.add(pdu);
          state.touchReceived();
        } catch (Exception e) {
          logger.error("Failed to read packet", e);
        }
      }
    }
  }
}
