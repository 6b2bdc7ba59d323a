/*
 * Serialises outgoing PDUs into bytes. Stack PDUs are sealed with State's SecurityMode once the
 * send state is finalized. All other PDUs, and stack PDUs sent before finalization, are written as
 * their plain bytes. touchSend follows each successful write into the buffer.
 */
package com.valvotia.iot.client.internal.tcp;

import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.dps.DOFProtocolStackPDU;
import com.valvotia.dof.protocol.dps.EncryptedDOFProtocolStackPDU;
import com.valvotia.iot.client.internal.SecurityMode;
import com.valvotia.iot.client.internal.SendFailedException;
import com.valvotia.iot.client.internal.State;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPPDUEncoder extends MessageToByteEncoder<ProtocolDataUnit> {
  private final Logger logger = LoggerFactory.getLogger(getClass());

  private final State state;

  public TCPPDUEncoder(State state) {
    this.state = state;
  }

  @Override
  protected void encode(ChannelHandlerContext ctx, ProtocolDataUnit pdu, ByteBuf out)
      throws Exception {
    if (pdu instanceof DOFProtocolStackPDU) {
      DOFProtocolStackPDU dps = (DOFProtocolStackPDU) pdu;
      // The send state is checked on every PDU, so sealing starts with the first write after
      // finalization.
      if (state.isTEPSendStateFinalized()) {
        SecurityMode mode = state.getSecurityMode();
        try {
          EncryptedDOFProtocolStackPDU encrypted = mode.seal(dps);
          out.writeBytes(encrypted.toBytes());
          state.touchSend();
        } catch (SendFailedException e) {
          if (logger.isTraceEnabled()) {
            logger.trace("Received send failed exception on while sealing", e);
          }
        } catch (Exception e) {
          if (logger.isTraceEnabled()) {
            logger.error("Internal error while sealing", e);
          } else if (logger.isErrorEnabled()) {
            logger.error("Internal error while sealing {}", e.toString());
          }
        }
      } else {
        out.writeBytes(dps.toBytes());
        state.touchSend();
      }
    } else {
      out.writeBytes(pdu.toBytes());
      state.touchSend();
    }
  }
}
