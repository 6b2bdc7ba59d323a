/*
 * Base type for permissions whose concrete class is chosen by a leading compressed 16-bit type
 * code. The Adapter only peeks that code, so the stream still starts at it when the matching
 * subclass's adapter is invoked to read the whole permission. Codes not listed in the switch fall
 * back to DefaultPermissionPDU. Serialization has to go through a concrete subclass, because this
 * adapter's write always throws.
 */
package com.valvotia.dof.protocol.security;

import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.dpp.ACTASPermissionPDU;
import com.valvotia.dof.protocol.dpp.IAMPermissionPDU;
import com.valvotia.dof.protocol.dpp.TunnelDomainPermissionPDU;
import com.valvotia.dof.protocol.oap.BindingPermissionWithWildcardsPDU;
import com.valvotia.dof.protocol.oap.BindingPermissionWithoutWildcardsPDU;
import com.valvotia.dof.protocol.oap.DefinePermissionPDU;
import com.valvotia.dof.protocol.oap.ProviderPermissionPDU;
import com.valvotia.dof.protocol.oap.RequestorPermissionPDU;

/**
 * A permission: a CU16 permission type, then type-dependant data
 * (odd permission types carry a length-prefixed data block).
 */
public abstract class PermissionPDU extends ProtocolDataUnit {
    /**
     * The type code that selects the concrete subclass when reading.
     */
    public abstract short getPermissionType();

    /**
     * The type-dependent payload bytes of the permission.
     */
    public abstract byte[] getData();

    /**
     * Adapter will read the type-dependant permission<br/>
     * It cannot write => use the concrete type
     */
    public static class Adapter implements PDUAdapter<PermissionPDU> {
        @Override
        public PermissionPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // Peeking leaves the reader positioned at the type code, so the chosen adapter decodes
            // the permission from its first byte; consuming the code here would shift everything
            // that follows.
            final short permissionType = reader.peekCompressedUnsigned16Bit().getValue();
            final PermissionPDU pdu;
            // Each case label is a compile-time constant of a subclass, so two subclasses sharing
            // a code would fail to compile rather than silently shadow each other.
            switch (permissionType) {
                case BindingPermissionWithWildcardsPDU.PERMISSION_TYPE:
                    pdu = reader.nextPDU(BindingPermissionWithWildcardsPDU.class, context);
                    break;
                case IAMPermissionPDU.PERMISSION_TYPE:
                    pdu = reader.nextPDU(IAMPermissionPDU.class, context);
                    break;
                case ACTASPermissionPDU.PERMISSION_TYPE:
                    pdu = reader.nextPDU(ACTASPermissionPDU.class, context);
                    break;
                case BindingPermissionWithoutWildcardsPDU.PERMISSION_TYPE:
                    pdu = reader.nextPDU(BindingPermissionWithoutWildcardsPDU.class, context);
                    break;
                case RequestorPermissionPDU.PERMISSION_TYPE:
                    pdu = reader.nextPDU(RequestorPermissionPDU.class, context);
                    break;
                case ProviderPermissionPDU.PERMISSION_TYPE:
                    pdu = reader.nextPDU(ProviderPermissionPDU.class, context);
                    break;
                case DefinePermissionPDU.PERMISSION_TYPE:
                    pdu = reader.nextPDU(DefinePermissionPDU.class, context);
                    break;
                case TunnelDomainPermissionPDU.PERMISSION_TYPE:
                    pdu = reader.nextPDU(TunnelDomainPermissionPDU.class, context);
                    break;
                // Any code not matched above is read by DefaultPermissionPDU instead of raising an
                // error here.
                default:
                    pdu = reader.nextPDU(DefaultPermissionPDU.class, context);
                    break;
            }
            return pdu;
        }

        @Override
        public void write(PacketWriter writer, PermissionPDU pdu) {
            // Always throws UnsupportedOperationException; write the concrete permission object
            // through its own type instead.
            throw new UnsupportedOperationException("PermissionPDU cannot be serialized directly");
        }
    }
}
