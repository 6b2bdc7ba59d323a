/*
 * Base type for an application PDU that starts with a compressed appid and then carries
 * application data, with an adapter that picks the concrete PDU type from that appid. Reading
 * peeks at the appid without consuming it, so the chosen subtype's adapter reads the appid again
 * as part of its own format. Writing is not supported at this level.
 */
package com.valvotia.dof.protocol.app;

import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.dpp.DPPv2ApplicationFormatPDU;
import com.valvotia.dof.protocol.dsp.DSPApplicationFormatPDU;
import com.valvotia.dof.protocol.oap.OAPApplicationFormatPDU;
import com.valvotia.dof.protocol.tep.TEPApplicationFormatPDU;
import com.valvotia.dof.protocol.trp.TRPApplicationFormatPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

public abstract class GeneralApplicationHeaderPDU extends ProtocolDataUnit {
  public abstract CompressedUnsigned16BitPDU getAPPID();
  public abstract byte[] getApplicationData();

  public static class Adapter implements PDUAdapter<GeneralApplicationHeaderPDU> {
    @Override
    public GeneralApplicationHeaderPDU read(PacketReader reader, PDUContext context)
        throws DOFIOException {
      GeneralApplicationHeaderPDU pdu;
      
      // The appid is peeked rather than consumed, so the reader still stands at the appid when the
      // subtype adapter takes over.
      CompressedUnsigned16BitPDU appid = reader.peekCompressedUnsigned16Bit();
      
      if(reader.remaining() == appid.toBytes().length) {
        // An appid with no application data after it is read as a NoOp
        pdu = reader.nextPDU(NoOpPDU.class);
      } else {
        // Appids in the same family but with different ciphers go to the same format; for example
        // 133 and 136 both read as TRPApplicationFormatPDU. Any appid not listed here throws
        // MalformedBinaryException.
        switch(appid.getValue()) {
          case Appids.DSP:
            pdu = reader.nextPDU(DSPApplicationFormatPDU.class, context);
            break;
          case Appids.DPPv2:
            pdu = reader.nextPDU(DPPv2ApplicationFormatPDU.class, context);
            break;
          case Appids.OAPv1:
            pdu = reader.nextPDU(OAPApplicationFormatPDU.class, context);
            break;
          case Appids.TRPv1:
          case Appids.TRPv1_TWOFISH_SHA:
          case Appids.TRPv1_SMS4_SHA:
            pdu = reader.nextPDU(TRPApplicationFormatPDU.class, context);
            break;
          case Appids.TEPv1:
          case Appids.TEPv1_TWOFISH_SHA:
          case Appids.TEPv1_SMS4_SHA:
            pdu = reader.nextPDU(TEPApplicationFormatPDU.class, context);
            break;
          default:
            throw new MalformedBinaryException("Unrecognized appid: " + appid.getValue());
        }
      }
      
      return pdu;
    }

    @Override
    public void write(PacketWriter writer, GeneralApplicationHeaderPDU pdu) {
      // Always throws, because this abstract base has no byte layout of its own to write.
      throw new UnsupportedOperationException("GeneralApplicationCommandHeader cannot be serialized directly");
    }
  }
}
