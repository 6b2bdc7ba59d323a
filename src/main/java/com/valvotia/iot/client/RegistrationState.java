/*
 * The two states a registration can report through RegistrationListener.
 */
package com.valvotia.iot.client;

public enum RegistrationState {
    ACTIVE, INACTIVE
}
