/*
 * Represents an OAP exception reply that reports an internal error code from a provider. getPDU
 * sends the provider ID's PDU, or null when there is none, together with the error code wrapped as
 * a compressed unsigned 16-bit value inside an InternalExceptionResponsePDU. asException turns the
 * same code into an InternalException. Equality and hashing use the bytes from the inherited
 * toBytes().
 */
package com.valvotia.dof.core.packet.oap;

import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.exception.response.InternalException;
import com.valvotia.dof.core.packet.ResponseApplication;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.oap.InternalExceptionResponsePDU;
import com.valvotia.dof.protocol.oap.OAPApplicationFormatPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;

public class OAPInternalExceptionResponse extends ResponseApplication {
	
	private final ObjectID providerID;
	private final int errorCode;
	
	public OAPInternalExceptionResponse(ObjectID providerID, int errorCode) {
		this.providerID=providerID;
		this.errorCode=errorCode;
	}

	public ObjectID getProviderID() {
		return providerID;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	
	@Override
	public short getAppid() {
		return Appids.OAPv1;
	}

	@Override
	public int getOpcode() {
		return Opcodes.OAPv1_EXCEPTION;
	}

	@Override
	public GeneralApplicationHeaderPDU getPDU() {
		return new OAPApplicationFormatPDU(new InternalExceptionResponsePDU(
			providerID == null ? null : providerID.getPDU(),
			new CompressedUnsigned16BitPDU(errorCode)
		));
	}
	
	@Override
	public String toString() {
		return "OAPInternalExceptionResponse{ providerID=" + providerID + ", errorCode=" + errorCode + "}";
	}
	
	@Override
	public int hashCode() { return Arrays.hashCode(toBytes()); }
	
	@Override
	public boolean equals(Object obj) {
		boolean val=this == obj;
		if (!val&&obj!=null&&obj instanceof OAPInternalExceptionResponse) {
			OAPInternalExceptionResponse resp=(OAPInternalExceptionResponse)obj;
			val=Arrays.equals(toBytes(), resp.toBytes());
		}
		return val;
	}

	/**
	 * Builds a new exception on each call from errorCode alone; the provider ID is not carried
	 * into it.
	 */
	public InternalException asException() {
		return new InternalException(errorCode);
	}
}
