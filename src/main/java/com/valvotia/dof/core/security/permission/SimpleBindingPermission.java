/*
 * Grants a set of actions on one exact binding, without wildcards. The checks isAllowedBy and
 * isIntersection convert the permission to a wildcard BindingPermission and delegate to it, while
 * getComplement and normalize build new single-binding permissions. Instances cannot change after
 * construction, because the constructor copies the action set into an unmodifiable set. Factories
 * build one from an action set, from varargs or from a wire PDU, and StringAdapter writes a text
 * form.
 */
package com.valvotia.dof.core.security.permission;

import com.valvotia.dof.core.Binding;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.string.FormatStringAdapter;
import com.valvotia.dof.core.string.FormatStringReader;
import com.valvotia.dof.core.string.FormatStringWriter;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.oap.BindingPermissionWithoutWildcardsPDU;
import com.valvotia.dof.protocol.security.PermissionPDU;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class SimpleBindingPermission extends Permission {

    private final Binding binding;
    private final Set<BindingPermission.Action> actions;

    /**
     * Rejects a null binding; the action set is copied, so later changes to the caller's set have
     * no effect, and a null set fails inside the HashSet copy.
     */
    private SimpleBindingPermission(Binding binding, Set<BindingPermission.Action> actions) {
        if (binding == null) {
            throw new IllegalArgumentException("binding == null");
        }
        this.binding = binding;
        this.actions = Collections.unmodifiableSet(new HashSet<>(actions));
    }

    /**
     * The returned set is the unmodifiable copy, so callers cannot alter this permission through
     * it.
     */
    public Set<BindingPermission.Action> getActions() {
        return actions;
    }

    public boolean isRead() {
        return actions.contains(BindingPermission.Action.READ);
    }

    public boolean isWrite() {
        return actions.contains(BindingPermission.Action.WRITE);
    }

    public boolean isExecute() {
        return actions.contains(BindingPermission.Action.EXECUTE);
    }

    public boolean isProvide() {
        return actions.contains(BindingPermission.Action.PROVIDE);
    }

    public boolean isSession() {
        return actions.contains(BindingPermission.Action.SESSION);
    }

    /**
     * True when five distinct actions are held, as many as the five is* checks test; the writer
     * then prints '*' in place of the list.
     */
    public boolean isAllActions() {
        return actions.size() == 5;
    }

    public Binding getBinding() {
        return binding;
    }

    @Override
    public boolean isAllowedBy(Permission permission) {
        // Each call builds a fresh BindingPermission, so these checks cost a conversion every
        // time.
        return toBindingPermissionWithWildcards().isAllowedBy(permission);
    }

    @Override
    public boolean isAllowedBy(PermissionSet permissionSet) {
        return toBindingPermissionWithWildcards().isAllowedBy(permissionSet);
    }

    @Override
    public boolean isIntersection(Permission permission) {
        return toBindingPermissionWithWildcards().isIntersection(permission);
    }

    @Override
    public boolean isTerminal() {
        // Terminal only with exactly one action; an empty set or several actions are not terminal.
        return actions.size() == 1;
    }

    @Override
    public boolean isExplicit() {
        return false;
    }

    @Override
    public PermissionSet getComplement() {
        // Example: {READ, PROVIDE} yields PROVIDE alone plus READ, WRITE, EXECUTE and SESSION each
        // alone, all on the same binding; an empty action set yields an empty complement.
        Set<Permission> complement = new HashSet<>();
        if (isRead() || isWrite() || isExecute() || isSession()) {
            complement.add(SimpleBindingPermission.create(binding, BindingPermission.Action.PROVIDE));
        }
        if (isProvide()) {
            complement.add(SimpleBindingPermission.create(binding, BindingPermission.Action.READ));
            complement.add(SimpleBindingPermission.create(binding, BindingPermission.Action.WRITE));
            complement.add(SimpleBindingPermission.create(binding, BindingPermission.Action.EXECUTE));
            complement.add(SimpleBindingPermission.create(binding, BindingPermission.Action.SESSION));
        }
        return PermissionSet.create(complement);
    }

    @Override
    public short getPermissionType() {
        return BINDING_WITHOUT_WILDCARDS;
    }

    @Override
    public int getAppid() {
        return Appids.OAPv1;
    }

    @Override
    public PermissionPDU getPDU() {
        // Arguments go in the order session, provide, read, write, execute, then the binding PDU;
        // this must match the PDU constructor's order.
        return new BindingPermissionWithoutWildcardsPDU(
                isSession(), isProvide(), isRead(), isWrite(), isExecute(), binding.getPDU()
        );
    }

    @Override
    public PermissionSet normalize() {
        // Example: {READ, WRITE} becomes two permissions on the same binding, one holding READ and
        // one holding WRITE; an empty action set gives an empty list.
        List<Permission> normalized = new ArrayList<>();
        for (BindingPermission.Action action : actions) {
            normalized.add(SimpleBindingPermission.create(binding, action));
        }
        return PermissionSet.create(normalized);
    }

    /**
     * The object ID base and interface ID become the only listed IDs, and the object ID's
     * attributes become required attributes only when it has any.
     */
    BindingPermission toBindingPermissionWithWildcards() {
        BindingPermission.Builder builder = new BindingPermission.Builder();
        builder.setActions(actions);
        builder.addObjectID(binding.getOid().getBase());
        builder.addInterfaceID(binding.getIid());
        if (binding.getOid().hasAttributes()) {
            builder.addRequiredAttributes(binding.getOid().getAttributes());
        }
        return builder.build();
    }

    public static SimpleBindingPermission create(BindingPermissionWithoutWildcardsPDU pdu) {
        // Each true flag adds its action, so a PDU with every flag false gives a permission with
        // no actions.
        Set<BindingPermission.Action> actions = new HashSet<>();
        if (pdu.isRead()) {
            actions.add(BindingPermission.Action.READ);
        }
        if (pdu.isWrite()) {
            actions.add(BindingPermission.Action.WRITE);
        }
        if (pdu.isExecute()) {
            actions.add(BindingPermission.Action.EXECUTE);
        }
        if (pdu.isProvide()) {
            actions.add(BindingPermission.Action.PROVIDE);
        }
        if (pdu.isSession()) {
            actions.add(BindingPermission.Action.SESSION);
        }
        return create(Binding.create(pdu.getBinding()), actions);
    }

    public static SimpleBindingPermission create(Binding binding, Set<BindingPermission.Action> actions) {
        return new SimpleBindingPermission(binding, actions);
    }

    /**
     * Repeated actions collapse into one, and calling with no actions gives an empty set.
     */
    public static SimpleBindingPermission create(Binding binding, BindingPermission.Action ... actions) {
        Set<BindingPermission.Action> set = new HashSet<>();
        for (BindingPermission.Action action : actions) {
            set.add(action);
        }
        return new SimpleBindingPermission(binding, set);
    }

    public static class StringAdapter implements FormatStringAdapter<SimpleBindingPermission> {

        @Override
        public SimpleBindingPermission read(FormatStringReader reader) throws DOFIOException {
            throw new UnsupportedOperationException("SimpleBindingPermission read not yet implemented.");
        }

        @Override
        public void write(FormatStringWriter writer, SimpleBindingPermission value) {
            // Produces "<type:actions;binding>", where actions is '*' or one character per action.
            writer.putChar('<')
                    .putInt(value.getPermissionType())
                    .putChar(':');
            // Write actions
            if (value.isAllActions()) {
                writer.putChar('*');
            } else {
                // Sorting by the actions' natural order makes the output the same whatever order
                // the HashSet iterates in.
                TreeSet<BindingPermission.Action> actionsSorted = new TreeSet<>(value.getActions());
                for (BindingPermission.Action a : actionsSorted) {
                    writer.putChar(a.getChar());
                }
            }
            writer.putChar(';');
            writer.putObject(value.getBinding());
            writer.putChar('>');
        }
    }
}
