/*
 * Declares storage for remote operations, split into provide, interest, register and subscribe
 * tables, each with put, remove and lookup by operation id. Provides can also be found by Binding,
 * as a primary or best match, or by SourceID. Registers and subscribes can be found by object,
 * interface and item id. Further methods clear everything, cancel by operation id or SourceID,
 * replace a stored register or subscribe state, and mark an operation's source as lost.
 */
package com.valvotia.iot.client.internal.storage;

import com.valvotia.dof.core.Binding;
import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.OperationID;
import com.valvotia.dof.core.SourceID;

import java.util.Set;

public interface RemoteOperationStorage {
    /* Provide tables */
    void putProvide(final ProvideState state);
    void removeProvide(final ProvideState state);

    ProvideState getProvide(final OperationID opid);
    ProvideState getPrimaryProvide(final Binding binding);
    ProvideState getBestProvide(final Binding binding);
    Set<ProvideState> getProvidesBySid(final SourceID sourceID);
    Set<ProvideState> getProvides();
    Set<ProvideState> getExpiredProvides();

    /* Interest table */
    void putInterest(final InterestState state);
    void removeInterest(final InterestState state);

    InterestState getInterest(final OperationID opid);
    Set<InterestState> getInterests();
    Set<InterestState> getExpiredInterests();

    /* Register */
    void putRegister(final RegisterState state);
    void removeRegister(final RegisterState state);
    RegisterState getRegister(final OperationID opid);
    Set<RegisterState> getRegisters(final ObjectID oid, final InterfaceID iid, final int itemID);

    /* Subscribe */
    void putSubscribe(final SubscribeState state);
    void removeSubscribe(final SubscribeState state);
    SubscribeState getSubscribe(final OperationID opid);
    Set<SubscribeState> getSubscribes(final ObjectID oid, final InterfaceID iid, final int itemID);

    /* Predicates */
    boolean isInterest(final Binding binding);
    boolean isSubscribe(final ObjectID oid, final InterfaceID iid, final int itemID);

    /* Clear */
    void clear();
    void cancel(final OperationID opid);
    void cancelAll(final SourceID sid);
    void changeRegisterState(final RegisterState state);
    void changeSubscribeState(final SubscribeState state);
    void sourceLost(final OperationID opid);

}
