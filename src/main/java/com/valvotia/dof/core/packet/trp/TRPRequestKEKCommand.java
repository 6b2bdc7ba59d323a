/*
 * Represents a TRP request-KEK command that names a domain, a key request and a group identity.
 * The constructor only stores these values. getPDU nests the domain in a SecurityDomainPDU and the
 * key request with the group in a RequestKEKRequestBlockPDU, under the TRP appid derived from the
 * cipher. equals and hashCode compare the bytes from toBytes, so equality follows the encoded form
 * rather than object identity of the fields.
 */
package com.valvotia.dof.core.packet.trp;

import com.valvotia.dof.core.AuthenticationID;
import com.valvotia.dof.core.DomainID;
import com.valvotia.dof.core.security.authentication.KeyRequest;
import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.security.SecurityDomainPDU;
import com.valvotia.dof.protocol.security.SecurityNodeIdentifierPDU;
import com.valvotia.dof.protocol.trp.RequestKEKCommandPDU;
import com.valvotia.dof.protocol.trp.RequestKEKRequestBlockPDU;
import com.valvotia.dof.protocol.trp.TRPApplicationFormatPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;

/**
 * RequestKEK / opcode {@code 0x01}
 * 
 * Concrete Java class to represent/construct a
 * {@link RequestKEKCommandPDU} in a TRP application.
 * <p>
 * This concrete TRP command class is automatically specified to match a given
 * {@link CipherAlgorithm}.
 */
public class TRPRequestKEKCommand extends TRPCommandApplication {
    
    private final CipherAlgorithm cipher;
    private final DomainID domainID;
    private final KeyRequest keyRequest;
    private final AuthenticationID groupID;
    
    /**
     * Nothing is checked here. domainID, keyRequest and groupID are all dereferenced in getPDU, so
     * a null one fails only when the PDU is built, for example inside hashCode or equals.
     */
    public TRPRequestKEKCommand(final CipherAlgorithm cipher, final DomainID domainID, final KeyRequest keyRequest, final AuthenticationID groupID) {
        this.cipher = cipher;
        this.domainID = domainID;
        this.keyRequest = keyRequest;
        this.groupID = groupID;
    }

    @Override
    public CipherAlgorithm getCipher() {
        return this.cipher;
    }

    public KeyRequest getKeyRequest() {
        return this.keyRequest;
    }

    public AuthenticationID getGroupID() {
        return this.groupID;
    }

    /**
     * Meets the TRPCommandApplication requirement; the same value is wrapped into the
     * SecurityDomainPDU in getPDU.
     */
    @Override
    public DomainID getDomainID() {
        return domainID;
    }

    @Override
    public int getOpcode() {
        return Opcodes.TRP_REQUEST_KEK;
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
        // The domain is mandatory here, with no null branch. The group identifier becomes a
        // SecurityNodeIdentifierPDU that sits beside the key request's own PDU inside the request
        // block.
        return new TRPApplicationFormatPDU(
                new CompressedUnsigned16BitPDU(getAppid()),
                new RequestKEKCommandPDU(
                        new SecurityDomainPDU(domainID.getPDU()),
                        new RequestKEKRequestBlockPDU(keyRequest.getPDU(),
                                new SecurityNodeIdentifierPDU(groupID.getPDU()))
                )
        );
    }

    @Override
    public int hashCode() {
        // hashCode re-serializes on every call, which keeps it consistent with equals.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (this == obj) {
            equal = true;
        } else if (obj != null && obj instanceof TRPRequestKEKCommand other) {
            // Two commands whose fields are distinct objects but encode identically compare equal.
            equal = Arrays.equals(toBytes(), other.toBytes());
        }
        return equal;
    }

    @Override
    public String toString() {
        return "TRPRequestKEKCommand{" +
                "cipher=" + cipher +
                ", domainID=" + domainID +
                ", keyRequest=" + keyRequest +
                ", groupID=" + groupID +
                '}';
    }

}
