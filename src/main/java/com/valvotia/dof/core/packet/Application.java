/*
 * Base type for application payloads: subclasses supply the APPID, opcode, direction and PDU, and
 * serialization delegates to that PDU.
 */
package com.valvotia.dof.core.packet;

import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;

public abstract class Application {

	public abstract short getAppid();
	
	public abstract int getOpcode();
	
	public abstract boolean isCommand();
	
	public abstract GeneralApplicationHeaderPDU getPDU();
	
	public byte[] toBytes() {
		return getPDU().toBytes();
	}
	
}
