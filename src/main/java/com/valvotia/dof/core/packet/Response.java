/*
 * Immutable response packet holding an operation ID, an intermediate/final flag, a security scope
 * and a response payload. APPID and opcode come from the payload. getDPPHeaderPDU turns the
 * metadata into a DPPv2 response header, which the base class combines with the payload when it
 * builds the stack. Equality and hashing compare that built stack, and the with* methods return
 * new instances, which keeps the base class caches consistent.
 */
package com.valvotia.dof.core.packet;

import com.valvotia.dof.core.OperationID;
import com.valvotia.dof.core.security.SecurityScope;
import com.valvotia.dof.protocol.dpp.DPPv2ResponseHeaderPDU;
import com.valvotia.dof.protocol.dpp.DPPv2SecurityHeaderPDU;
import com.valvotia.dof.protocol.dpp.GeneralDPPHeaderPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned32BitPDU;
import com.valvotia.dof.protocol.type.SourceIdentifierPDU;

/**
 * The payload and metadata of a DOF response message.
 */
public class Response extends Packet {

	private final OperationID opid;
	private final boolean isIntermediate;
	private final SecurityScope scope;
	private final ResponseApplication app;
	
	/**
	 * @param opid the operation ID of the response (same OPID as the responding command)
	 * @param isIntermediate whether the response is an intermediate one or a final one
	 * @param app the application payload
	 */
	public Response(
			OperationID opid,
			boolean isIntermediate,
			SecurityScope scope,
			ResponseApplication app) {
		this.opid = opid;
		this.scope = scope;
		this.isIntermediate = isIntermediate;
		this.app = app;
	}
	
	@Override
	public short getAppid() {
		return app.getAppid();
	}
	
	@Override
	public int getOpcode() {
		return app.getOpcode();
	}
	
	@Override
	public boolean isCommand() {
		return false;
	}
	
	@Override
	public OperationID getOpid() {
		return opid;
	}
	
	@Override
	public ResponseApplication getApplication() {
		return app;
	}
	
	@Override
	public SecurityScope getScope() {
		return scope;
	}

	@Override
	public Response withApplication(Application app) {
		return new Response(opid, isIntermediate, scope,
				(ResponseApplication)app);
	}
	
	@Override
	public Response withScope(SecurityScope scope) {
		return new Response(opid, isIntermediate, scope, app);
	}
	
	@Override
	public Response withOPID(OperationID opid) {
		return new Response(opid, isIntermediate, scope, app);
	}
	
	@Override
	public GeneralDPPHeaderPDU getDPPHeaderPDU() {
		// A null opid, or one with no source ID, leaves the SID field out of the header.
		SourceIdentifierPDU sidPDU;
		if (opid == null)
			sidPDU = null;
		else if (opid.getSourceID() == null)
			sidPDU = null;
		else
			sidPDU = opid.getSourceID().getSourceIdentifierPDU();

		// Implicit SID is set only when an opid exists without a source ID. For example, an opid
		// with count 5 and a null source gives implicit SID with op count 5, while a null opid
		// gives no SID, no count and no implicit flag.
		boolean isImplicitSid = false;
		if (opid != null) {
			if (opid.getSourceID() == null)
				isImplicitSid = true;
		}
		
		CompressedUnsigned32BitPDU opcntPDU;
		if (opid == null)
			opcntPDU = null;
		else
			opcntPDU = new CompressedUnsigned32BitPDU(opid.getCount());
		
		DPPv2SecurityHeaderPDU pdu;
		// A null scope omits the security header; otherwise only the scope field of that header is
		// filled.
		if (scope == null)
			pdu = null;
		else
			pdu = new DPPv2SecurityHeaderPDU(
					false, null, null, null, scope.getPDU(), null);
		
		return new DPPv2ResponseHeaderPDU(
			isIntermediate,
			sidPDU,
			isImplicitSid,
			opcntPDU,
			pdu
		);
	}
	
	public boolean isIntermediate() {
		return isIntermediate;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Response(appid=")
			.append(getAppid())
			.append(",opcode=")
			.append(getOpcode())
			.append(")[");
		sb.append("opid=").append(opid);
		sb.append(", scope=").append(scope);
		sb.append(", isIntermediate=").append(isIntermediate);
		sb.append(", app=").append(app);
		sb.append("]");
		return sb.toString();
	}
	
	@Override
	public int hashCode() {
		// Hashing builds and caches the stack PDU on first use, so it agrees with equals, which
		// compares those stacks.
		return getPDU().hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean eq;
		if (this == obj)
			eq = true;
		else if (obj == null || !(obj instanceof Response))
			eq = false;
		else {
			Response other = (Response)(obj);
			eq = this.getPDU().equals(other.getPDU());
		}
		return eq;
	}
	
}
