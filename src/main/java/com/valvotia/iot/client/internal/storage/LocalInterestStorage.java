/*
 * Declares storage for LocalInterestState records, looked up by opid or by object, interface and
 * interest level; cancel takes the same triple and returns a LocalInterestState.
 */
package com.valvotia.iot.client.internal.storage;

import com.valvotia.dof.core.InterestLevel;
import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.OperationID;

import java.util.Set;

public interface LocalInterestStorage {
    void put(LocalInterestState state);

    LocalInterestState get(OperationID opid);

    LocalInterestState get(ObjectID oid, InterfaceID iid, InterestLevel level);

    LocalInterestState cancel(ObjectID oid, InterfaceID iid, InterestLevel level);

    Set<LocalInterestState> getAll();

    Set<LocalInterestState> getExpiring(int time);
}
