/*
 * Builds the OAP provide command, which carries a binding, an alias and two hop counts. Instances
 * are immutable: each with method returns a new command with one value replaced and the rest
 * copied over. getPDU chooses between the aliased and the plain provide PDU form, and getDistance
 * folds both hop counts into one int. Sending the command needs the provide action on the binding,
 * and no response permission is set.
 */
package com.valvotia.dof.core.packet.oap;

import com.valvotia.dof.core.Binding;
import com.valvotia.dof.core.security.permission.BindingPermission;
import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.core.security.permission.SimpleBindingPermission;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.oap.CommandControlPDU;
import com.valvotia.dof.protocol.oap.OAPApplicationFormatPDU;
import com.valvotia.dof.protocol.oap.OAPCommandResponseFormatPDU;
import com.valvotia.dof.protocol.oap.ProvideCommandPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;

/**
 * <p>
 * Announces that the sender provides the service identified by the binding,
 * together with its lossless and lossy hop counts.
 * </p>
 */
public class OAPProvideCommand extends OAPCommandApplication {

    private final CommandControlPDU commandControl;
    private final Binding binding;
    /**
     * Boxed, but the constructor takes an int, so a constructed command always holds a non-null
     * alias. Any value of 0 or less selects the plain PDU form in getPDU.
     */
    private final Integer alias;
    private final int losslessHopCount;
    private final int lossyHopCount;

    public OAPProvideCommand(CommandControlPDU commandControl, Binding binding, int alias, int losslessHopCount, int lossyHopCount) {
        this.commandControl = commandControl;
        this.binding = binding;
        this.alias = alias;
        this.losslessHopCount = losslessHopCount;
        this.lossyHopCount = lossyHopCount;
    }



    @Override
    public short getAppid() {
        return Appids.OAPv1;
    }

    @Override
    public int getOpcode() {
        return Opcodes.OAPv1_PROVIDE;
    }

    @Override
    public Permission getRequiredCommandPermission() {
        return SimpleBindingPermission.create(binding, BindingPermission.Action.PROVIDE);
    }

    @Override
    public Permission getRequiredResponsePermission() {
        return null;
    }

    @Override
    public GeneralApplicationHeaderPDU getPDU() {
        OAPCommandResponseFormatPDU command;

        // A positive alias is sent in place of the full binding form
        if (alias != null && alias > 0)
            command = new ProvideCommandPDU(alias, binding.getPDU(), new CompressedUnsigned16BitPDU(losslessHopCount), new CompressedUnsigned16BitPDU(lossyHopCount));
        else
            command = new ProvideCommandPDU(binding.getPDU(), new CompressedUnsigned16BitPDU(losslessHopCount), new CompressedUnsigned16BitPDU(lossyHopCount));

        // Both branches produce the same wrapper, so only the inner provide PDU differs.
        return new OAPApplicationFormatPDU(command);
    }

    public CommandControlPDU getCommandControl() {
        return commandControl;
    }

    public int getLosslessHopCount() {
        return losslessHopCount;
    }

    public int getLossyHopCount() {
        return lossyHopCount;
    }

    /**
     * Lossless hops in the low 15 bits, lossy hops weighted above them.
     */
    public int getDistance() {
        // Example: lossless 3 and lossy 2 give 3 + (2 << 15) = 3 + 65536 = 65539, so one lossy hop
        // outweighs up to 32767 lossless hops. The two counts stay in separate bit ranges only
        // while the lossless count is below 32768.
        return losslessHopCount + (lossyHopCount << 15);
    }

    public Integer getAlias() {
        return alias;
    }

    public OAPProvideCommand withAlias(Integer alias) {
        // A null alias is stored as 0, which getPDU treats as no alias.
        return new OAPProvideCommand(commandControl, binding, alias == null ? 0 : alias, losslessHopCount, lossyHopCount);
    }

    public OAPProvideCommand withLosslessHopCount(int losslessHopCount)
    {
        // The parameter shadows the field, so the new lossless count is used while the other
        // values are copied from this command.
        return new OAPProvideCommand(commandControl, binding, alias, losslessHopCount, lossyHopCount);
    }

    public OAPProvideCommand withLossyHopCount(int lossyHopCount)
    {
        // Likewise, the parameter shadows the field, so only the lossy count changes in the new
        // command.
        return new OAPProvideCommand(commandControl, binding, alias, losslessHopCount, lossyHopCount);
    }

    @Override
    public String toString() {
        return "OAPProvideCommand [commandControl=" + commandControl + ", binding=" + binding + ", alias=" + alias
                + ", losslessHopCount=" + losslessHopCount + ", lossyHopCount=" + lossyHopCount + "]";
    }

    @Override
    public Binding getBinding() {
        return binding;
    }

    @Override
    public int hashCode() {
        // Hash and equality both use the encoded bytes from toBytes. Two commands that differ only
        // in values not written into the PDU therefore compare equal.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (this == obj) {
            result = true;
        } else if ((obj != null) && obj instanceof OAPProvideCommand) {
            OAPProvideCommand provideCommand = (OAPProvideCommand) obj;

            result = Arrays.equals(this.toBytes(), provideCommand.toBytes());
        }
        return result;
    }
}
