/*
 * Models the alternate form of the TRP request-security-scopes command as an immutable holder of a
 * cipher, a target domain and an initiator request block. getPDU wraps the domain in a
 * SecurityDomainPDU and pairs it with the initiator block inside a command PDU, which is prefixed
 * by the compressed application id from getAppid. The constructor only stores its arguments and
 * checks none of them, so any problem with a null value appears later, when the object is
 * serialized.
 */
package com.valvotia.dof.core.packet.trp;

import com.valvotia.dof.core.DomainID;
import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.security.SecurityDomainPDU;
import com.valvotia.dof.protocol.trp.RequestSecurityScopesCommandAlternatePDU;
import com.valvotia.dof.protocol.trp.RequestSecurityScopesRequestBlockAlternatePDU;
import com.valvotia.dof.protocol.trp.TRPApplicationFormatPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

/**
 * TRP request-security-scopes command (alternate form).
 * trp-opcode = 11
 */
public class TRPRequestSecurityScopesCommandAlternate extends TRPCommandApplication {

    /**
     * Kept only so getCipher can report it; it is not written into the command PDU built here.
     */
    private final CipherAlgorithm cipher;

    /**
     * Dereferenced by getPDU, so a null domain passes the constructor and then fails there with a
     * NullPointerException.
     */
    private final DomainID domainID;

    /**
     * Written into the PDU exactly as given, with no decoding or validation in this class.
     */
    private final RequestSecurityScopesRequestBlockAlternatePDU initiatorBlock;


    public TRPRequestSecurityScopesCommandAlternate(CipherAlgorithm cipher, DomainID domainID, RequestSecurityScopesRequestBlockAlternatePDU initiatorBlock) {
        this.cipher = cipher;
        this.domainID = domainID;
        this.initiatorBlock = initiatorBlock;
    }

    @Override
    public CipherAlgorithm getCipher() {
        return cipher;
    }

    @Override
    public DomainID getDomainID() {
        return domainID;
    }

    @Override
    public int getOpcode() {
        return Opcodes.TRP_REQUEST_SECURITY_SCOPES_ALT;
    }

    @Override
    public Permission getRequiredCommandPermission() {
        return null;
    }

    @Override
    public Permission getRequiredResponsePermission() {
        return null;
    }

    @Override
    public GeneralApplicationHeaderPDU getPDU() {
        // The domain goes before the initiator block inside
        // RequestSecurityScopesCommandAlternatePDU, matching that PDU constructor's parameter
        // order.
        return new TRPApplicationFormatPDU(
                new CompressedUnsigned16BitPDU(getAppid()),
                new RequestSecurityScopesCommandAlternatePDU(
                        new SecurityDomainPDU(domainID.getPDU()),
                        initiatorBlock)
        );
    }

    @Override
    public String toString() {
        return "TRPRequestSecurityScopesCommandAlternate{" +
                "cipher=" + cipher +
                ", domainID=" + domainID +
                ", initiatorBlock=" + initiatorBlock +
                '}';
    }
}
