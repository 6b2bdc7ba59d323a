/*
 * Holds an interface definition as the reply to an OAP define command, under the same define
 * opcode. getPDU wraps the definition in a DefineResponsePDU inside an OAPApplicationFormatPDU and
 * builds a fresh PDU on each call. Equality and hashing use the bytes from the inherited
 * toBytes(), so replies with equal encoded definitions compare equal.
 */
package com.valvotia.dof.core.packet.oap;

import com.valvotia.dof.core.packet.ResponseApplication;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.oap.DefineResponsePDU;
import com.valvotia.dof.protocol.oap.InterfaceDefinitionPDU;
import com.valvotia.dof.protocol.oap.OAPApplicationFormatPDU;

import java.util.Arrays;

public class OAPDefineResponse extends ResponseApplication {

	private final InterfaceDefinitionPDU interfaceDefinition;

	public OAPDefineResponse(InterfaceDefinitionPDU interfaceDefinition) {
		this.interfaceDefinition = interfaceDefinition;
	}

	@Override
	public short getAppid() {
		return Appids.OAPv1;
	}

	@Override
	public int getOpcode() {
		// Reuses the define opcode of OAPDefineCommand, so the opcode alone does not separate the
		// request from its reply.
		return Opcodes.OAPv1_DEFINE;
	}

	@Override
	public GeneralApplicationHeaderPDU getPDU() {
		DefineResponsePDU define=new DefineResponsePDU(interfaceDefinition);
		return new OAPApplicationFormatPDU(define);
	}

	@Override
	public int hashCode() { return Arrays.hashCode(toBytes()); }
	
	@Override
	public boolean equals(Object obj) {
		boolean val=this == obj;
		if (!val&&obj!=null&&obj instanceof OAPDefineResponse) {
			OAPDefineResponse resp=(OAPDefineResponse)obj;
			val=Arrays.equals(toBytes(), resp.toBytes());
		}
		return val;
	}

	@Override
	public String toString() {
		return "OAPDefineResponse{" +
			"interfaceDefinition=" + interfaceDefinition +
		'}';
	}

}
