/*
 * Represents a TRP request-KEK response. It holds the initiator's key grant plus an initialization
 * block: three timing bytes, an epoch, a sid, the initiator's node scope, raw security-mode bytes,
 * a state id, a permission set and two lists of validation scopes. The constructor stores every
 * value by reference. getPDU converts each part to its PDU form, turning the scope lists into
 * PermissionValidationPDUs and parsing the mode bytes, then nests the block in a
 * RequestKEKResponsePDU under the TRP appid derived from the cipher. toString shows the mode bytes
 * in hex.
 */
package com.valvotia.dof.core.packet.trp;

import com.valvotia.dof.core.BinaryUtil;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.security.SecurityScope;
import com.valvotia.dof.core.security.authentication.KeyGrant;
import com.valvotia.dof.core.security.permission.PermissionScope;
import com.valvotia.dof.core.security.permission.PermissionSet;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.security.PermissionSecurityScopePDU;
import com.valvotia.dof.protocol.security.PermissionValidationPDU;
import com.valvotia.dof.protocol.security.SecurityModeOfOperationNegotiationPDU;
import com.valvotia.dof.protocol.trp.RequestKEKInitializationBlockPDU;
import com.valvotia.dof.protocol.trp.RequestKEKResponsePDU;
import com.valvotia.dof.protocol.trp.TRPApplicationFormatPDU;
import com.valvotia.dof.protocol.type.ASAssignedPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned32BitPDU;

import java.util.ArrayList;
import java.util.List;

/**
 * RequestKEK / opcode {@code 0x01}
 *
 * Concrete Java class to represent/construct a
 * {@link RequestKEKResponsePDU} in a TRP application.
 * <p>
 * This concrete TRP response class is automatically specified to match a given
 * {@link CipherAlgorithm}.
 */
public class TRPRequestKEKResponse extends TRPResponseApplication {
    
    private final CipherAlgorithm cipher;
    private final KeyGrant initiatorTicket;
    /**
     * These three are signed Java bytes. getPDU masks THB and TMIN with 0xFF, so a stored (byte)
     * 0xC8, which reads as -56, is sent as 200.
     */
    private final byte THB;
    private final byte TMIN;
    private final byte TMAX;
    /**
     * Also masked in getPDU, with 0xFFFF, so (short) -1 is sent as 65535.
     */
    private final short epoch;
    private final ObjectID sid;
    private final SecurityScope initiatorNodeScope;
    /**
     * Kept as raw bytes. They are parsed by SecurityModeOfOperationNegotiationPDU.fromBytes only
     * when getPDU runs, not at construction.
     */
    private final byte[] securityMode;
    private final int stateID;
    private final PermissionSet permissionRequest;
    /**
     * Both lists are iterated in getPDU, so they must be non-null. An empty list yields a
     * PermissionValidationPDU built from an empty list.
     */
    private final List<PermissionScope> groupValidation;
    private final List<PermissionScope> initiatorValidation;

    /**
     * Nothing is validated or copied here. initiatorTicket, sid, initiatorNodeScope,
     * permissionRequest and both lists are dereferenced in getPDU, so a null one fails only when
     * the PDU is built.
     */
    public TRPRequestKEKResponse(
            final CipherAlgorithm cipher, final KeyGrant initiatorTicket, final byte THB, final byte TMIN,
            final byte TMAX, final short epoch, final ObjectID sid, final SecurityScope initiatorNodeScope,
            final byte[] securityMode, final int stateID, final PermissionSet permissionRequest,
            final List<PermissionScope> groupValidation, final List<PermissionScope> initiatorValidation) {
        this.cipher = cipher;
        this.initiatorTicket = initiatorTicket;
        this.THB = THB;
        this.TMIN = TMIN;
        this.TMAX = TMAX;
        this.epoch = epoch;
        this.sid = sid;
        this.initiatorNodeScope = initiatorNodeScope;
        this.securityMode = securityMode;
        this.stateID = stateID;
        this.permissionRequest = permissionRequest;
        this.groupValidation = groupValidation;
        this.initiatorValidation = initiatorValidation;
    }

    @Override
    public CipherAlgorithm getCipher() {
        return cipher;
    }

    public KeyGrant getInitiatorTicket() {
        return initiatorTicket;
    }

    public byte getTHB() {
        return THB;
    }

    public byte getTMIN() {
        return TMIN;
    }

    public byte getTMAX() {
        return TMAX;
    }

    public short getEpoch() {
        return epoch;
    }

    public ObjectID getSid() {
        return sid;
    }

    public SecurityScope getInitiatorNodeScope() {
        return initiatorNodeScope;
    }

    /**
     * Returns the stored array itself, so a caller's edits change what getPDU encodes later.
     */
    public byte[] getSecurityMode() {
        return securityMode;
    }

    public int getStateID() {
        return stateID;
    }

    public PermissionSet getPermissionRequest() {
        return permissionRequest;
    }

    public List<PermissionScope> getGroupValidation() {
        return groupValidation;
    }

    public List<PermissionScope> getInitiatorValidation() {
        return initiatorValidation;
    }

    @Override
    public int getOpcode() {
        return Opcodes.TRP_REQUEST_KEK;
    }

    @Override
    public GeneralApplicationHeaderPDU getPDU() {

        // The scopes are converted in list order, so the encoded order matches the order of each
        // list.
        final List<PermissionSecurityScopePDU> groupScopes = new ArrayList<>();
        for (final PermissionScope s : groupValidation) {
            groupScopes.add(s.getPDU());
        }

        final List<PermissionSecurityScopePDU> initiatorScopes = new ArrayList<>();
        for (final PermissionScope s : initiatorValidation) {
            initiatorScopes.add(s.getPDU());
        }

        // TMAX is passed as the signed byte without the 0xFF mask used for THB and TMIN. sid
        // reaches the PDU through its own bytes via ASAssignedPDU.fromBytes, and stateID is
        // wrapped as a compressed 32-bit value.
        return new TRPApplicationFormatPDU(
                new CompressedUnsigned16BitPDU(getAppid()),
                new RequestKEKResponsePDU(
                        initiatorTicket.getPDU(),
                        new RequestKEKInitializationBlockPDU(
                                (short) (THB & 0xFF),
                                (short) (TMIN & 0xFF),
                                TMAX,
                                epoch & 0xFFFF,
                                ASAssignedPDU.fromBytes(sid.toBytes()),
                                initiatorNodeScope.getPDU(),
                                SecurityModeOfOperationNegotiationPDU.fromBytes(securityMode),
                                new CompressedUnsigned32BitPDU(stateID),
                                permissionRequest.getPDU(),
                                new PermissionValidationPDU(groupScopes),
                                new PermissionValidationPDU(initiatorScopes)
                        )
                )
        );
    }

    @Override
    public String toString() {
        // The byte fields print as signed decimals, so a THB sent as 200 appears here as -56.
        return "TRPRequestKEKResponse{" +
                "cipher=" + cipher +
                ", initiatorTicket=" + initiatorTicket +
                ", THB=" + THB +
                ", TMIN=" + TMIN +
                ", TMAX=" + TMAX +
                ", epoch=" + epoch +
                ", sid=" + sid +
                ", initiatorNodeScope=" + initiatorNodeScope +
                ", securityMode=" + BinaryUtil.bytesToHexString(securityMode) +
                ", stateID=" + stateID +
                ", permissionRequest=" + permissionRequest +
                ", groupValidation=" + groupValidation +
                ", initiatorValidation=" + initiatorValidation +
                '}';
    }
}
