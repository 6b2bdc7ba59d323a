/*
 * Holds the send and receive sets of short identifiers from a negotiation, returning the same Set
 * instances it was given.
 */
package com.valvotia.iot.client.internal;

import java.util.Set;

public class NegotiationResult {

	private final Set<Short> send;
	private final Set<Short> receive;

	public NegotiationResult(Set<Short> send, Set<Short> receive) {
		this.send = send;
		this.receive = receive;
	}

	public Set<Short> getSend() {
		return send;
	}

	public Set<Short> getReceive() {
		return receive;
	}

}
