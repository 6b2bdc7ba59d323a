/*
 * A TEP confirm command that carries only the ticket-confirmation bytes. Its app id comes from the
 * cipher through TEPCommandApplication, and getPDU wraps the bytes in a RequestConfirmPDU under
 * that id.
 */
package com.valvotia.dof.core.packet.tep;

import com.valvotia.dof.core.BinaryUtil;
import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.tep.RequestConfirmPDU;
import com.valvotia.dof.protocol.tep.TEPApplicationFormatPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

public class TEPConfirm extends TEPCommandApplication {
    private final CipherAlgorithm cipher;

    private final byte[] ticketConfirmation;

    public TEPConfirm(CipherAlgorithm cipher, byte[] ticketConfirmation) {
        this.cipher = cipher;
        // The array is stored and returned without copying.
        this.ticketConfirmation = ticketConfirmation;
    }

    @Override
    public CipherAlgorithm getCipher() {
        return cipher;
    }

    public byte[] getTicketConfirmation() {
        return ticketConfirmation;
    }

    @Override
    public int getOpcode() {
        return Opcodes.TEP_REQUEST_CONFIRM;
    }

    @Override
    public Permission getRequiredCommandPermission() {
        // Returns null for both directions, naming no permission for the confirm step.
        return null;
    }

    @Override
    public Permission getRequiredResponsePermission() {
        return null;
    }

    @Override
    public GeneralApplicationHeaderPDU getPDU() {
        // getAppid runs here, so an unsupported cipher surfaces as an IllegalStateException when
        // the PDU is built, not at construction.
        return new TEPApplicationFormatPDU(
                new CompressedUnsigned16BitPDU(getAppid()),
                new RequestConfirmPDU(ticketConfirmation)
        );
    }

    @Override
    public String toString() {
        return "TEPConfirm{" +
                "cipher=" + cipher +
                ", ticketConfirmation=" + BinaryUtil.bytesToHexString(ticketConfirmation) +
                '}';
    }
}
