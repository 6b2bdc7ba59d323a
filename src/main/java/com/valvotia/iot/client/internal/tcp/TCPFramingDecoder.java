/*
 * Splits the raw TCP byte stream into whole frames for TCPPDUDecoder. If the first byte's high bit
 * is clear, the frame is a fixed 2-byte negotiation frame. If it is set, the low 7 bits give a
 * version, and only version 1 is accepted: the next byte's low 2 bits give how many big-endian
 * length bytes follow (0 to 3), and those bytes give the length of the rest. Incomplete frames are
 * left unread, and ByteToMessageDecoder keeps them and calls decode again when more bytes arrive.
 */
package com.valvotia.iot.client.internal.tcp;

import com.valvotia.dof.core.BinaryUtil;
import com.valvotia.iot.client.internal.FatalReceiveException;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPFramingDecoder extends ByteToMessageDecoder {
  public static final int FLAGS_MASK = 0x80;
  public static final int VERSION_MASK = 0x7F;
  public static final int DNP_LENGTH_MASK = 0x03;
  public static final int NEGOTIATION_LEN = 2;
  public static final int VERSION_LEN = 1;
  public static final int FLAG_POS = 1;
  public static final int DNP_VERSION_1 = 1;
  public static final int DNP_FLAG_LEN = 1;

  private final Logger logger = LoggerFactory.getLogger(getClass());

  @Override
  protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
    // The label lets the nested switch leave the whole loop when data is incomplete, leaving the
    // bytes for the next call.
    decodeLoop:
    while (in.readableBytes() > 0) {
      if (logger.isTraceEnabled()) {
        logger.trace("bytes=" + in.readableBytes() + " reader index=" + in.readerIndex() + " writer index=" + in.writerIndex());
      }
      // This copy is used only for the trace line below. getByte leaves the reader index
      // unchanged.
      byte[] bytes = new byte[in.readableBytes()];

      int index = 0;
      for (int i = in.readerIndex(); i < in.writerIndex(); i++) {
        bytes[index] = in.getByte(i);
        index++;
      }

      if (logger.isTraceEnabled()) {
        logger.trace ("Received: " + BinaryUtil.bytesToHexString(bytes));
      }


      // Peeks at the first byte without consuming it.
      boolean flagsPresent = (in.getByte(in.readerIndex()) & FLAGS_MASK) == FLAGS_MASK;

      if (!flagsPresent) {
        if (in.readableBytes()>= NEGOTIATION_LEN) {
          if (logger.isTraceEnabled()) {
            logger.trace("ADDING " + NEGOTIATION_LEN + " bytes to OUT");
          }
          // readBytes returns a new buffer holding these two bytes and advances the reader index
          // past them.
          out.add(in.readBytes(NEGOTIATION_LEN));
        } else {
          break;
        }
      } else {
        int offset = in.readerIndex();
        int length = in.readableBytes();

        // offset and length track position without consuming anything, so nothing is read until a
        // whole frame is present.
        int version = in.getByte(offset) & VERSION_MASK;
        offset++;
        length--;

        switch (version) {
          case DNP_VERSION_1:
            // Only the version byte has arrived so far, so wait for more.
            if (length == 0) {
              break decodeLoop;
            }
            // For example, a second byte of 0x02 means two length bytes follow.
            int len_bytes = in.getByte(offset) & DNP_LENGTH_MASK;
            offset++;
            length--;
            if (length < len_bytes) {
              if (logger.isTraceEnabled()) {
                logger.trace ("Not enough bytes for a full packet");
              }
              break decodeLoop;
            }

            // Big-endian accumulation: length bytes 0x01 0x2C give 1*256 + 44 = 300.
            int packet_length = 0;
            for (int i = 0; i < len_bytes; i++) {
              packet_length *= 256;
              packet_length += in.getByte(offset) & 0xFF;
              offset++;
            }
            // The length counts only the bytes after the length field, so 300 + 1 + 1 + 2 = 304
            // bytes are consumed.
            int full_length = packet_length + VERSION_LEN + DNP_FLAG_LEN + len_bytes;
            if (logger.isTraceEnabled()) {
              logger.trace("Adding packet of " + full_length + " reader index=" + in.readerIndex());
            }
            if (in.readableBytes() >= full_length) {
              out.add(in.readBytes(full_length));
            } else {
              break decodeLoop;
            }
            break;

          default:
            // This is always true here, because the loop required a readable byte and nothing has
            // been consumed since. An unknown version therefore always throws, and the exception
            // reaches TCPInboundHandler.exceptionCaught, which closes the channel.
            if (in.readableBytes() > 0) {
              throw new FatalReceiveException("Unknown DNP version");
            } else {
              break;
            }
        }

      }
    }
  }
}
