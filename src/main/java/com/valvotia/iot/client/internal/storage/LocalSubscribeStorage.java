/*
 * Declares storage for LocalSubscribeState snapshots, with the same shape as the register storage.
 * It offers lookups by object, interface and item id or by operation id, and cancellation by that
 * triple. It also has queries for all entries, for per-Binding entries and for expiring entries.
 */
package com.valvotia.iot.client.internal.storage;

import com.valvotia.dof.core.Binding;
import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.OperationID;

import java.util.Set;

public interface LocalSubscribeStorage {
    void put(final LocalSubscribeState state);
    LocalSubscribeState get(final ObjectID oid, final InterfaceID iid, final int itemID);
    LocalSubscribeState get(final OperationID opid);
    LocalSubscribeState cancel(final ObjectID oid, final InterfaceID iid, final int itemID);
    Set<LocalSubscribeState> getAll(final Binding binding);
    Set<LocalSubscribeState> getAll();
    Set<LocalSubscribeState> getExpiring(final long max);
}
