/*
 * Holds the granted duration, node security scope and permission validation answering a Request
 * Security Scopes exchange, and encodes them as one duration byte followed by the two nested PDUs.
 * The duration is kept whole as an int but travels in units of 8, so Adapter.write divides by 8
 * through getGrantedDurationField and Adapter.read multiplies back; equality and hashing both work
 * on the encoded bytes.
 */
package com.valvotia.dof.protocol.trp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.security.PermissionValidationPDU;
import com.valvotia.dof.protocol.security.SecurityScopePDU;

import java.util.Arrays;

/**
 * Request Security Scopes Initialization Block
 */
public class RequestSecurityScopesInitializationBlockPDU extends ProtocolDataUnit {

	/**
	 * Only this value divided by 8 reaches the wire, so 100 is sent as 12 and read back as 96.
	 */
	private final int grantedDuration;
	private final SecurityScopePDU nodeSecurityScope;
	private final PermissionValidationPDU validation;

	/**
	 * Both nested PDUs are required and throw IllegalArgumentException when null; grantedDuration
	 * is not range-checked here.
	 */
	public RequestSecurityScopesInitializationBlockPDU(int grantedDuration, SecurityScopePDU nodeSecurityScope, PermissionValidationPDU validation) {
		super();
		if (nodeSecurityScope == null) throw new IllegalArgumentException("nodeSecurityScope == null");
		if (validation == null) throw new IllegalArgumentException("validation == null");
		
		this.grantedDuration = grantedDuration;
		this.nodeSecurityScope = nodeSecurityScope;
		this.validation = validation;
	}

	/**
	 * Gets the granted duration
	 * @return	the granted duration
	 */
	public int getGrantedDuration() {
		return this.grantedDuration;
	}
	
	/**
	 * Integer division, then a cast to byte: 2040 gives 255, which is -1 as a signed byte but is
	 * read back unsigned as 255, then 2040; 2048 gives 256, which the cast wraps to 0.
	 */
	public byte getGrantedDurationField() {
		return (byte) (this.grantedDuration / 8);
	}

	/**
	 * Gets the node's SecurityScope(s)
	 * @return	the node's security scopes
	 */
	public SecurityScopePDU getNodeSecurityScope() {
		return this.nodeSecurityScope;
	}

	/**
	 * Gets the permission validation
	 * @return	the permission validation
	 */
	public PermissionValidationPDU getValidation() {
		return this.validation;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(this.toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean eq = false;
		if (this == obj) {
			eq = true;
		} else if ((obj != null) && (obj instanceof RequestSecurityScopesInitializationBlockPDU)) {
			RequestSecurityScopesInitializationBlockPDU other = (RequestSecurityScopesInitializationBlockPDU) obj;
			// Compares encoded bytes rather than fields, so with the duration field as
			// Adapter.write encodes it, blocks holding 96 and 100 both give 12.
			eq = Arrays.equals(this.toBytes(), other.toBytes());
		}
		return eq;
	}

	/**
	 * Converts bytes to a PDU
	 * @param bytes	the bytes to convert
	 * @return	the PDU
	 * @throws BinaryFormatException	if the binary is malformed
	 */
	public static RequestSecurityScopesInitializationBlockPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(RequestSecurityScopesInitializationBlockPDU.class);
	}

	/**
	 * Adapter for reading and writing this PDU from the network 
	 */
	public static class Adapter implements PDUAdapter<RequestSecurityScopesInitializationBlockPDU>{

		@Override
		public RequestSecurityScopesInitializationBlockPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			// The byte is read unsigned, so a decoded duration is a multiple of 8 from 0 to 255 ×
			// 8 = 2040.
			int duration = reader.nextUnsignedByte() * 8;
			SecurityScopePDU nodeSecurityScope = reader.nextPDU(SecurityScopePDU.class);
			PermissionValidationPDU validation = reader.nextPDU(PermissionValidationPDU.class);
			
			return new RequestSecurityScopesInitializationBlockPDU(duration, nodeSecurityScope, validation);
		}

		@Override
		public void write(PacketWriter writer, RequestSecurityScopesInitializationBlockPDU pdu) {
			// Field order must match read: duration byte, scope, then validation.
			writer.putByte(pdu.getGrantedDurationField());
			writer.putPDU(pdu.nodeSecurityScope);
			writer.putPDU(pdu.validation);
		}

	}

}
