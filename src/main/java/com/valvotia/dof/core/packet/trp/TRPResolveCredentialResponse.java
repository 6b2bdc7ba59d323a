/*
 * One class covers two TRP resolve-credential response forms, and whether domainID is null picks
 * the form. The two-argument constructor produces the plain form; the three-argument one adds a
 * domain and switches both the opcode and the PDU to the discovered-credential variant. getOpcode
 * and getPDU run the same null test, so the opcode and the wire layout always agree.
 */
package com.valvotia.dof.core.packet.trp;

import com.valvotia.dof.core.DomainID;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.security.IdentityResolutionPDU;
import com.valvotia.dof.protocol.security.SecurityDomainPDU;
import com.valvotia.dof.protocol.trp.ResolveCredentialResponsePDU;
import com.valvotia.dof.protocol.trp.ResolveDiscoveredCredentialResponsePDU;
import com.valvotia.dof.protocol.trp.TRPApplicationFormatPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

/**
 * TRP resolve-credential response.
 * trp-opcode = 5 if domainID != null, 6 if domainID == null
 */
public class TRPResolveCredentialResponse extends TRPResponseApplication {

    private final CipherAlgorithm cipher;

    /**
     * Written into either PDU form without change; this class never inspects its contents.
     */
    private final IdentityResolutionPDU response;

    /**
     * only if trp-opcode = 5.
     */
    private final DomainID domainID;


    /**
     * Gives the plain form: domainID is null, so getOpcode returns TRP_RESOLVE_CREDENTIAL.
     */
    public TRPResolveCredentialResponse(CipherAlgorithm cipher, IdentityResolutionPDU response) {
        this.cipher = cipher;
        this.response = response;
        this.domainID = null;
    }

    /**
     * Passing a null domainID here has the same effect as the two-argument constructor.
     */
    public TRPResolveCredentialResponse(CipherAlgorithm cipher, IdentityResolutionPDU response, DomainID domainID) {
        this.cipher = cipher;
        this.response = response;
        this.domainID = domainID;
    }

    @Override
    public CipherAlgorithm getCipher() {
        return cipher;
    }

    public IdentityResolutionPDU getResponse() {
        return response;
    }

    public DomainID getDomainID() {
        return domainID;
    }

    @Override
    public int getOpcode() {
        return domainID != null ? Opcodes.TRP_RESOLVE_DISCOVERED_CREDENTIAL : Opcodes.TRP_RESOLVE_CREDENTIAL;
    }

    @Override
    public GeneralApplicationHeaderPDU getPDU() {
        // Only the discovered form puts a SecurityDomainPDU ahead of the response; the plain form
        // carries the response alone.
        return domainID != null ?
                new TRPApplicationFormatPDU(
                        new CompressedUnsigned16BitPDU(getAppid()),
                        new ResolveDiscoveredCredentialResponsePDU(
                                new SecurityDomainPDU(domainID.getPDU()),
                                response)
                ) :
                new TRPApplicationFormatPDU(
                        new CompressedUnsigned16BitPDU(getAppid()),
                        new ResolveCredentialResponsePDU(
                                response)
                );
    }

    @Override
    public String toString() {
        return "TRPResolveCredentialResponse{" +
                "cipher=" + cipher +
                ", response=" + response +
                ", domainID=" + domainID +
                '}';
    }
}
