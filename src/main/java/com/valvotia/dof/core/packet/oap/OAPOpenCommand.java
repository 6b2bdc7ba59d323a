/*
 * Builds the OAP open command from a binding, a session type and a session identifier attribute.
 * getPDU puts the binding's PDU, the session type and the identifier's PDU into an open command
 * PDU, wrapped in the OAP application format PDU. Both permission checks use the same binding: the
 * sender needs the session action and the responder needs the provide action. getAugmentedOID uses
 * the binding's OID and its attribute set to derive the session's object ID.
 */
package com.valvotia.dof.core.packet.oap;

import com.valvotia.dof.core.Attribute;
import com.valvotia.dof.core.Binding;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.security.permission.BindingPermission;
import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.core.security.permission.SimpleBindingPermission;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.oap.OAPApplicationFormatPDU;
import com.valvotia.dof.protocol.oap.OpenCommandPDU;
import com.valvotia.dof.protocol.type.InterfaceIdentifierPDU;

import java.util.Arrays;
import java.util.Set;

/**
 * <p>
 * An <i>OAP Open</i> request asks to open a session of the given session type
 * to the service provider identified by the binding. The session identifier
 * gets added as an attribute to the binding's OID, giving the augmented OID
 * returned by {@link #getAugmentedOID()}.
 * </p>
 */
public class OAPOpenCommand extends OAPCommandApplication {

    /**
     * All three fields are stored as given with no null checks. getPDU dereferences both binding
     * and sessionIdentifier, so a null in either fails there and not in the constructor.
     */
    private final Binding binding;
    private final InterfaceIdentifierPDU sessionType;
    private final Attribute sessionIdentifier;

    public OAPOpenCommand(Binding binding, InterfaceIdentifierPDU sessionType, Attribute sessionIdentifier) {
        this.binding = binding;
        this.sessionType = sessionType;
        this.sessionIdentifier = sessionIdentifier;
    }

    @Override
    public short getAppid() {
        return Appids.OAPv1;
    }

    @Override
    public int getOpcode() {
        return Opcodes.OAPv1_OPEN;
    }

    @Override
    public Permission getRequiredCommandPermission() {
        return SimpleBindingPermission.create(binding, BindingPermission.Action.SESSION);
    }

    @Override
    public Permission getRequiredResponsePermission() {
        return SimpleBindingPermission.create(binding, BindingPermission.Action.PROVIDE);
    }

    @Override
    public GeneralApplicationHeaderPDU getPDU() {
        return new OAPApplicationFormatPDU(new OpenCommandPDU(
                binding.getPDU(),
                sessionType,
                sessionIdentifier.getPDU()));
    }

    public InterfaceIdentifierPDU getSessionType() {
        return sessionType;
    }

    public Attribute getSessionIdentifier() {
        return sessionIdentifier;
    }

    public ObjectID getAugmentedOID()
    {
        // The result keeps the original OID's ID class and base data and differs only in its
        // attributes. Because attributes are held in a Set, an identifier that is already present
        // is not added a second time.
        ObjectID original = binding.getOid();
        Set<Attribute> originalAttributes = original.getAttributes();
        // The identifier is added directly to the set that getAttributes returned, before that set
        // is passed to ObjectID.create.
        originalAttributes.add(sessionIdentifier);
        ObjectID augmentedOID = ObjectID.create(original.getIDClass(), original.getBase().getData(), originalAttributes);
        return augmentedOID;
    }

    @Override
    public Binding getBinding() {
        return binding;
    }

    @Override
    public int hashCode() {
        // Hashes the encoded bytes from the inherited toBytes, so commands with identical
        // encodings hash alike, matching equals.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (this == obj) {
            result = true;
        } else if ((obj != null) && obj instanceof OAPOpenCommand) {
            OAPOpenCommand openCommand = (OAPOpenCommand) obj;

            // Two open commands are equal exactly when their binding, session type and identifier
            // encode to the same bytes.
            result = Arrays.equals(this.toBytes(), openCommand.toBytes());
        }
        return result;
    }

    @Override
    public String toString() {
        return ("OAPOpenCommand{" +
                "binding=" + binding +
                ", sessionType=" + sessionType +
                ", sessionIdentifier=" + sessionIdentifier +
                "}");
    }
}
