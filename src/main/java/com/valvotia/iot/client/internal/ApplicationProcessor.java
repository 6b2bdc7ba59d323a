package com.valvotia.iot.client.internal;

import com.valvotia.dof.core.packet.Packet;

/**
 *
 * Process packet from the wire on the application side.
 * 
 */
public interface ApplicationProcessor {
	/**
	 * Handle a packet received from the wire
	 * 
	 * @param packet the received packet
	 * @throws Exception if the packet cannot be handled
	 */
	public void recv(Packet packet) throws Exception;
}
