/*
 * Marks application payloads that are responses by fixing isCommand to false.
 */
package com.valvotia.dof.core.packet;

public abstract class ResponseApplication extends Application {

	@Override
	public boolean isCommand() {
		return false;
	}
	
}
