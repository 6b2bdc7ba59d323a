/*
 * Byte constants for the DNP and DPP version numbers, of the same byte type as PDUContext's
 * version fields.
 */
package com.valvotia.dof.protocol;

public class ProtocolVersions {
    public static final byte DNPv0 = 0;
    public static final byte DNPv1 = 1;
    public static final byte DNPv127 = 127;

    public static final byte DPPv0 = 0;
    public static final byte DPPv2 = 2;
}
