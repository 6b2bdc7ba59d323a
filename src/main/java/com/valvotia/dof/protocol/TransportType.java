/*
 * Holds the two transport kinds a PDUContext records; the no-argument PDUContext uses LOSSY.
 */
package com.valvotia.dof.protocol;

public enum TransportType {
    LOSSLESS,
    LOSSY
}
