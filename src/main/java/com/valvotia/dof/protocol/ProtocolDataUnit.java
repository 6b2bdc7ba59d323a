/*
 * Lets any PDU encode itself through a new default PacketWriter and that writer's adapter map.
 */
package com.valvotia.dof.protocol;

public abstract class ProtocolDataUnit {

    public byte[] toBytes() {
        return new PacketWriter().putPDU(this).getBytes();
    }
}
