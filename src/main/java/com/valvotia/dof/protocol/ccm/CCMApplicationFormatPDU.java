/*
 * Wraps a CCM command/response PDU as the payload of a general application header, tagged with the
 * CCMv1 application id. The nested Adapter reads the compressed app id, rejects any other id, then
 * reads the inner command/response PDU. Writing emits the same two parts in the same order.
 * Equality and hashing both use the serialized bytes, so two instances match whenever they encode
 * identically.
 */
package com.valvotia.dof.protocol.ccm;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;

public class CCMApplicationFormatPDU extends GeneralApplicationHeaderPDU {
  public static final CompressedUnsigned16BitPDU APPID = new CompressedUnsigned16BitPDU(Appids.CCMv1);
  
  private final CCMCommandResponseFormatPDU commandResponse;
  
  public CCMApplicationFormatPDU(CCMCommandResponseFormatPDU commandResponse) {
    // Rejecting null here keeps getApplicationData and Adapter.write from failing later on the
    // dereference.
    if(commandResponse == null) throw new IllegalArgumentException("commandResponse == null");
    this.commandResponse = commandResponse;
  }
  
  public CCMCommandResponseFormatPDU getCommandResponse() {
    return commandResponse;
  }

  @Override
  public CompressedUnsigned16BitPDU getAPPID() {
    return APPID;
  }

  @Override
  public byte[] getApplicationData() {
    return commandResponse.toBytes();
  }

  @Override
  public int hashCode() {
    // Hashes the serialized form so it stays consistent with equals, which compares the same
    // bytes; each call serializes again.
    return Arrays.hashCode(toBytes());
  }

  @Override
  public boolean equals(Object obj) {
    boolean equal = false;
    if (this == obj) {
      equal = true;
    } else if (obj != null && obj instanceof CCMApplicationFormatPDU) {
      CCMApplicationFormatPDU other = (CCMApplicationFormatPDU) obj;
      // Byte comparison means instances built separately are equal when their encodings match.
      equal = Arrays.equals(this.toBytes(), other.toBytes());
    }
    return equal;
  }

  @Override
  public String toString() {
    return "CCMApplicationPDUFormat [commandResponse=" + commandResponse + "]";
  }
  
  public static CCMApplicationFormatPDU fromBytes(byte[] bytes, PDUContext context) throws BinaryFormatException {
    PacketReader reader = new PacketReader(bytes);
    return reader.nextPDU(CCMApplicationFormatPDU.class, context);
  }
  
  public static class Adapter implements PDUAdapter<CCMApplicationFormatPDU> {
    @Override
    public CCMApplicationFormatPDU read(PacketReader reader, PDUContext context)
        throws DOFIOException {
      CompressedUnsigned16BitPDU appid = reader.nextCompressedUnsigned16Bit();
      // The id is checked before the inner PDU is read, so data for another application is never
      // parsed as a CCM command.
      if(!appid.equals(APPID)) {
        throw new MalformedBinaryException("appid != 1");
      }
      
      CCMCommandResponseFormatPDU command = reader.nextPDU(CCMCommandResponseFormatPDU.class, context);
      return new CCMApplicationFormatPDU(command);
    }

    @Override
    public void write(PacketWriter writer, CCMApplicationFormatPDU pdu) {
      // Writes in the order read expects, app id first and then the inner PDU; changing the order
      // breaks the round trip.
      writer.putPDU(APPID);
      writer.putPDU(pdu.commandResponse);
    }
  }
}
