/*
 * Base type for DNP headers. It declares the version, flag-byte and header-field accessors that
 * each concrete version supplies. Its Adapter looks at the version in the first byte and hands
 * decoding of the whole unit to the matching concrete adapter. Writing is possible only through
 * the concrete types.
 */
package com.valvotia.dof.protocol.dnp;

import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;

/**
 * DNP<br/>
 * General DNP header
 * <code>
 * +0-0: flags|version (version-dependant)<br/>
 * <i>+: VARIES (optionally according to flags)</i><br/>
 * </code>
 */
public abstract class GeneralDNPHeaderPDU extends ProtocolDataUnit {
	/**
	 * Empty for versions 0 and 127, and a single byte for version 1.
	 */
	public abstract byte[] getFlags();
	public abstract byte[] getHeaderFields();
	public abstract byte getVersion();
	
    /**
     * Adapter will read the version-dependant header<br/>
     * It cannot write => use the concrete type
     */
    public static class Adapter implements PDUAdapter<GeneralDNPHeaderPDU> {
        
        @Override
        public GeneralDNPHeaderPDU read(final PacketReader reader, final PDUContext context) throws DOFIOException {
            // VERSION
            final byte version = (byte) (reader.peekByte() & 0x7F);
            // CHECK
            final GeneralDNPHeaderPDU pdu;
            switch (version) {
	            // A version-0 header always decodes as a query, never as a response.
	            case DNPv0QueryPDU.VERSION:
	                pdu = reader.nextPDU(DNPv0QueryPDU.class, context);
	                break;
	            case DNPv1HeaderPDU.VERSION:
	                pdu = reader.nextPDU(DNPv1HeaderPDU.class, context);
	                break;
	            case DNPv127HeaderPDU.VERSION:
	                pdu = reader.nextPDU(DNPv127HeaderPDU.class, context);
	                break;
	            default:
	                throw new MalformedBinaryException("Unrecognized DNP version: "+version);
            }
            return pdu;
        }
        
        @Override
        public void write(final PacketWriter writer, final GeneralDNPHeaderPDU pdu) {
            // Always throws; encoding needs the concrete type's own adapter.
            throw new UnsupportedOperationException("GeneralDNPHeader cannot be serialized directly");
        }
        
    }
}
