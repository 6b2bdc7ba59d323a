/*
 * Base type for DNP trailers whose layout depends on the DNP version. A trailer carries no version
 * of its own, so its Adapter takes the version from the PDUContext the caller supplies. Only
 * version 1 has a trailer type, DNPv1TrailerPDU, which does the actual reading.
 */
package com.valvotia.dof.protocol.dnp;

import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.IllegalReadStateException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;

/**
 * DNP<br/>
 * General DNP trailer, version-dependant
 */
public abstract class GeneralDNPTrailerPDU extends ProtocolDataUnit {
	public abstract byte[] getTrailer();
	
    /**
     * Adapter will read the version-dependant trailer, the DNP version comes from the context<br/>
     * It cannot write => use the concrete type
     */
    public static class Adapter implements PDUAdapter<GeneralDNPTrailerPDU> {
        
        @Override
        public GeneralDNPTrailerPDU read(final PacketReader reader, final PDUContext context) throws DOFIOException {
            // CHECK CONTEXT
            if (context == null) {
                // Without a context the version is unknown, so reading stops here.
                throw new IllegalReadStateException("GeneralDNPTrailer must have a context.");
            }
            final byte dnpVersion = context.getDNPVersion();
            // CHECK
            if (dnpVersion != DNPv1HeaderPDU.VERSION) {
                // Any context version other than 1 is rejected here, for example 0 or 127.
                throw new MalformedBinaryException("Unrecognized DNP version: "+dnpVersion);
            }
            // READ
            return reader.nextPDU(DNPv1TrailerPDU.class, context);
        }
        
        @Override
        public void write(final PacketWriter writer, final GeneralDNPTrailerPDU pdu) {
            // Always throws; encoding goes through the concrete trailer type.
            throw new UnsupportedOperationException("GeneralDNPTrailer cannot be serialized directly");
        }
        
    }
}
