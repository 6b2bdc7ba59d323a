/*
 * Declares storage for LocalRegisterState snapshots, addressed by an object id, interface id and
 * item id triple or by operation id. It also has queries for all snapshots, for those under one
 * Binding, and for expiring ones up to a long max.
 */
package com.valvotia.iot.client.internal.storage;

import com.valvotia.dof.core.Binding;
import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.OperationID;

import java.util.Set;

public interface LocalRegisterStorage {
    void put(final LocalRegisterState state);

    LocalRegisterState get(final ObjectID oid, final InterfaceID iid, final int itemID);
    LocalRegisterState get(final OperationID opid);

    LocalRegisterState cancel(final ObjectID oid, final InterfaceID iid, final int itemID);

    Set<LocalRegisterState> getAll(final Binding binding);
    Set<LocalRegisterState> getAll();

    Set<LocalRegisterState> getExpiring(final long max);
}
