/*
 * Acts as the last inbound handler: it passes each decoded PDU to the State's listener unless
 * State reports destroyed, reports channel removal as closed(), and closes the channel on any
 * exception.
 */
package com.valvotia.iot.client.internal.tcp;

import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.iot.client.internal.State;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TCPInboundHandler extends ChannelInboundHandlerAdapter {
  private final Logger logger = LoggerFactory.getLogger(getClass());

  private final State state;

  public TCPInboundHandler(State state) {
    this.state = state;
  }

  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
    if (!state.isDestroyed()) {
      // The cast assumes everything reaching this handler was produced by TCPPDUDecoder.
      ProtocolDataUnit pdu = (ProtocolDataUnit) msg;
      state.getListener().received(pdu);
    }
  }

  @Override
  public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
    // Runs when the channel leaves its event loop after closing, whichever way the close was
    // triggered.
    state.getListener().closed();
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
    logger.warn("Uncaught exception", cause);
    // Closing here in turn leads to channelUnregistered and the closed() notification.
    ctx.close();
  }
}
