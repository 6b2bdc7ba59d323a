/*
 * Declares storage for LocalProvideState snapshots, looked up by an object id and interface id
 * pair or by operation id. It also has queries for every snapshot matching a Binding and a
 * getExpiring query that takes an int max.
 */
package com.valvotia.iot.client.internal.storage;

import com.valvotia.dof.core.Binding;
import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.OperationID;

import java.util.Set;

public interface LocalProvideStorage {
    void put(final LocalProvideState state);
    LocalProvideState get(final ObjectID oid, final InterfaceID iid);
    LocalProvideState get(final OperationID opid);
    LocalProvideState cancel(final ObjectID oid, final InterfaceID iid);

    Set<LocalProvideState> getMatching(final Binding binding);

    Set<LocalProvideState> getExpiring(final int max);
}
