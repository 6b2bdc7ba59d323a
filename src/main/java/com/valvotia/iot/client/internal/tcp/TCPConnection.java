/*
 * Opens one Netty TCP client channel to the configured host and port, optionally under TLS, and
 * exposes connect, send, close and destroy as IoTFuture-based operations. The constructor builds a
 * single Bootstrap and event loop group that every later connect reuses. Each new channel gets a
 * pipeline made of an optional SSL handler, the framing decoder, the PDU decoder, the inbound
 * handler and the PDU encoder, all sharing the same State. The current channel lives in an
 * AtomicReference that is set when a connect attempt finishes and is read by send, isConnected and
 * close.
 */
package com.valvotia.iot.client.internal.tcp;

import com.valvotia.dof.core.exception.IoTException;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.iot.client.IoTClientConfig;
import com.valvotia.iot.client.IoTFuture;
import com.valvotia.iot.client.exception.ConnectFailedException;
import com.valvotia.iot.client.internal.Connection;
import com.valvotia.iot.client.internal.State;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPConnection implements Connection {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * Holds the channel from the most recently finished connect attempt, whether it succeeded or
   * failed. It is empty until then. It is set on a Netty thread and read from caller threads.
   */
  private AtomicReference<Channel> channel = new AtomicReference<>();
  private final String name;
  private final String host;
  private final int port;
  private final boolean isTLS;

  private final State state;

  private final EventLoopGroup workerGroup;

  private final Bootstrap bootstrap;

  public TCPConnection(IoTClientConfig config, State state, int timeout) {
    name = config.getName();
    // With this format, threads are named from the config name plus a counter, such as
    // "<name>-netty0".
    ThreadFactory threadFactory =
        new ThreadFactoryBuilder().setNameFormat(config.getName() + "-netty%d").build();
    host = config.getHost();
    port = config.getPort();
    isTLS = config.isTLS();

    this.state = state;

    // Passing 0 threads lets Netty pick its default thread count.
    workerGroup = new NioEventLoopGroup(0, threadFactory);

    bootstrap = new Bootstrap();
    bootstrap.group(workerGroup);
    bootstrap.channel(NioSocketChannel.class);
    bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
    bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, timeout);
    // initChannel runs once for each new channel, so each connection gets fresh handler instances,
    // including decoders that buffer partial input per channel.
    bootstrap.handler(new ChannelInitializer<SocketChannel>() {
      @Override
      public void initChannel(SocketChannel ch) throws Exception {
        if (isTLS) {
          SSLContext ctx = SSLContext.getInstance("TLS");
          // Null arguments make JSSE use its default key managers, trust managers and random
          // source.
          ctx.init(null, null, null);

          // Passing host and port gives the engine the peer name that the HTTPS endpoint
          // identification set below checks against.
          SSLEngine sslEngine = ctx.createSSLEngine(host, port);
          sslEngine.setUseClientMode(true);
          SSLParameters sslParameters = sslEngine.getSSLParameters();
          sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
          sslEngine.setSSLParameters(sslParameters);
          SslHandler sslHandler = new SslHandler(sslEngine);

          // Added first, so inbound bytes are decrypted before framing and encoded outbound bytes
          // are encrypted last.
          ch.pipeline().addLast("ssl", sslHandler);
        }
        // Inbound order is: split the stream into frames, turn each frame into a PDU, then hand it
        // to the listener. The encoder only handles outbound writes from send.
        ch.pipeline().addLast(new TCPFramingDecoder());
        ch.pipeline().addLast(new TCPPDUDecoder(TCPConnection.this.state));
        ch.pipeline().addLast(new TCPInboundHandler(TCPConnection.this.state));
        ch.pipeline().addLast(new TCPPDUEncoder(TCPConnection.this.state));
      }
    });
  }

  @Override
  public IoTFuture<Void> connect() {
    if (logger.isTraceEnabled()) {
      logger.trace("connect()");
    }
    IoTFuture<Void> result;
    // Only an open channel short-circuits. A connect still in progress does not count, so a second
    // call made meanwhile starts another connect.
    if (isConnected()) {
      if (logger.isTraceEnabled()) {
        logger.trace("Already connected");
      }
      result = IoTFuture.completedFuture(null);
    } else {
      result = new IoTFuture<>();
      final ChannelFuture connectFuture = bootstrap.connect(host, port);
      final IoTFuture<Void> completion = result;
      connectFuture.addListener(new GenericFutureListener<Future<? super Void>>() {
        @Override
        public void operationComplete(Future<? super Void> future) throws Exception {
          // The channel is stored even when the connect failed. isConnected stays false in that
          // case because the channel is not open.
          channel.set(connectFuture.channel());
          if (connectFuture.isSuccess()) {
            completion.complete(null);
          } else {
            completion.completeExceptionally(new ConnectFailedException(connectFuture.cause()));
          }

        }
      });
    }
    return result;
  }

  @Override
  public IoTFuture<Void> send(ProtocolDataUnit pdu) {
    if (logger.isTraceEnabled()) {
      logger.trace("send({})", pdu);
    }
    // The channel is read once, so the open check and the write use the same channel even if a
    // concurrent connect replaces the reference.
    final Channel activeChannel = channel.get();

    final IoTFuture<Void> sendFuture = new IoTFuture<>();

    if (activeChannel == null || !activeChannel.isOpen()) {
      sendFuture.completeExceptionally(new IoTException("Connection is not up"));
    } else {
      // The write passes through TCPPDUEncoder (and the SSL handler if present). The listener
      // completes sendFuture on a Netty thread once the write finishes.
      activeChannel.writeAndFlush(pdu).addListener(new GenericFutureListener<Future<? super Void>>() {
        @Override
        public void operationComplete(Future<? super Void> future) throws Exception {
          if (future.isSuccess()) {
            sendFuture.complete(null, null);
          } else {
            sendFuture.complete(null, new IoTException(future.cause()));
          }
        }
      });
    }

    return sendFuture;
  }

  @Override
  public boolean isConnected() {
    final Channel activeChannel = channel.get();
    return (activeChannel != null && activeChannel.isOpen());
  }

  @Override
  public void close() {
    final Channel activeChannel = channel.get();
    // Closing unregisters the channel, which makes TCPInboundHandler.channelUnregistered notify
    // the listener with closed().
    if (activeChannel != null && activeChannel.isOpen()) {
      activeChannel.close();
    }
  }

  @Override
  public void destroy() {
    // Uses a zero quiet period and a 5-second timeout. The call returns at once, and completion is
    // only traced asynchronously through terminationFuture.
    workerGroup.shutdownGracefully(0, 5, TimeUnit.SECONDS);
    workerGroup.terminationFuture().addListener(new GenericFutureListener<Future<Object>>() {

      @Override
      public void operationComplete(Future<Object> future) throws Exception {
        logger.trace("Shutdown complete: " + name);
      }
    });
  }
}
