/*
 * PDU that holds only an appid. Reading consumes the appid and requires that nothing follows it,
 * and writing emits the appid alone, so the written bytes consist solely of the appid.
 */
package com.valvotia.dof.protocol.app;

import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.IllegalReadStateException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

/**
 * Application PDU that consists only of an appid and carries no application data.
 */
public class NoOpPDU extends GeneralApplicationHeaderPDU {
  private final CompressedUnsigned16BitPDU appid;
  
  public NoOpPDU(CompressedUnsigned16BitPDU appid) {
    this.appid = appid;
  }

  @Override
  public CompressedUnsigned16BitPDU getAPPID() {
    return appid;
  }

  @Override
  public byte[] getApplicationData() {
    // A fresh empty array is returned on each call, so no caller can change what later callers
    // see.
    return new byte[0];
  }
  
  public static class Adapter implements PDUAdapter<NoOpPDU> {

    @Override
    public NoOpPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
      CompressedUnsigned16BitPDU appid = reader.nextCompressedUnsigned16Bit();
      // Any byte left after the appid means this is not a NoOp, and reading fails with
      // IllegalReadStateException.
      if(reader.hasNext()) {
        throw new IllegalReadStateException("NoOp must not have application data");
      }
      return new NoOpPDU(appid);
    }

    @Override
    public void write(PacketWriter writer, NoOpPDU pdu) {
      writer.putPDU(pdu.appid);
    }
    
  }
}
