/*
 * The two states a subscription can report through SubscriptionListener.
 */
package com.valvotia.iot.client;

public enum SubscriptionState {
    ACTIVE, INACTIVE
}
