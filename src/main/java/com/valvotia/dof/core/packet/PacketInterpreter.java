/*
 * Converts raw bytes or parsed PDUs into application payloads and packets. The byte-array forms
 * can fail with DOFIOException, while the PDU forms declare no checked exception.
 */
package com.valvotia.dof.core.packet;

import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.dps.DOFProtocolStackPDU;

public interface PacketInterpreter {
	
	CommandApplication toApplicationCommand(GeneralApplicationHeaderPDU appPDU);
	CommandApplication toApplicationCommand(byte[] bytes) throws DOFIOException;
	ResponseApplication toApplicationResponse(GeneralApplicationHeaderPDU appPDU);
	ResponseApplication toApplicationResponse(byte[] bytes) throws DOFIOException;
	
	Packet toPacket(DOFProtocolStackPDU stack);
	Packet toPacket(byte[] bytes) throws DOFIOException;

}
