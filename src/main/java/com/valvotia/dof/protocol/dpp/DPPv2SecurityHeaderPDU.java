/*
 * Holds a parsed DPPv2 security header and converts it to and from bytes through the nested
 * Adapter. The first byte has one flag per optional field: 0x80 for the A bit, 0x40 for the
 * security state identifier, 0x20 for the remote domain identifier, 0x10 for the remote operation
 * scope and 0x08 for the operation scope. Each field that is present follows in that same order.
 * The security mode header fields come last and have no flag; the reader takes them only when its
 * context is secure. Equality and hashing both compare the serialized bytes, so they agree.
 */
package com.valvotia.dof.protocol.dpp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.security.SecurityScopePDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned32BitPDU;

import java.util.Arrays;

/**
 * The DPPv2 security header, present in a DPPv2 command or response header
 * when its S flag is set.
 * <code>
 * +0-0: A|S|D|R|P|000 (flags)<br/>
 * <i>+: security state identifier (if S, Compressed32Bit)</i><br/>
 * <i>+: remote domain identifier (if D, Compressed32Bit)</i><br/>
 * <i>+: remote operation security scope (if R)</i><br/>
 * <i>+: operation security scope (if P, else implicit)</i><br/>
 * <i>+: security mode of operation header fields (in a secure context, per the security mode appid)</i><br/>
 * </code>
 */
public class DPPv2SecurityHeaderPDU extends ProtocolDataUnit {

	/**
	 * Carries the A flag (0x80), which has no data of its own after the flag byte.
	 */
	private final boolean isASAssigned;

	/**
	 * Null when the S flag (0x40) is clear.
	 */
	private final CompressedUnsigned32BitPDU securityStateIdentifier;

	/**
	 * Null when the D flag (0x20) is clear.
	 */
	private final CompressedUnsigned32BitPDU remoteDomainIdentifier;

	/**
	 * Null when the R flag (0x10) is clear.
	 */
	private final SecurityScopePDU remoteOperationSecurityScope;

	//If null, the operation security scope is implicit.
	private final SecurityScopePDU operationSecurityScope;

	//Present only once the security mode of operation is in use.
	private final SecurityModeOfOperationHeaderFieldsPDU securityModeOfOperationHeaderFields;

	/**
	 * Takes every field as given, without checks; write derives the flag byte from which fields
	 * are null, so a null here means that field is absent from the encoding.
	 */
	public DPPv2SecurityHeaderPDU(boolean isASAssigned,
			CompressedUnsigned32BitPDU securityStateIdentifier,
			CompressedUnsigned32BitPDU remoteDomainIdentifier,
			SecurityScopePDU remoteOperationSecurityScope,
			SecurityScopePDU operationSecurityScope,
			SecurityModeOfOperationHeaderFieldsPDU securityModeOfOperationHeaderFields) {
		this.isASAssigned = isASAssigned;
		this.securityStateIdentifier = securityStateIdentifier;
		this.remoteDomainIdentifier = remoteDomainIdentifier;
		this.remoteOperationSecurityScope = remoteOperationSecurityScope;
		this.operationSecurityScope = operationSecurityScope;
		this.securityModeOfOperationHeaderFields = securityModeOfOperationHeaderFields;
	}

	public boolean isASAssigned() {
		return isASAssigned;
	}

	public CompressedUnsigned32BitPDU getSecurityStateIdentifier() {
		return securityStateIdentifier;
	}

	public CompressedUnsigned32BitPDU getRemoteDomainIdentifier() {
		return remoteDomainIdentifier;
	}

	public SecurityScopePDU getRemoteOperationSecurityScope() {
		return remoteOperationSecurityScope;
	}

	public SecurityScopePDU getOperationSecurityScope() {
		return operationSecurityScope;
	}

	public SecurityModeOfOperationHeaderFieldsPDU getSecurityModeOfOperationHeaderFields() {
		return securityModeOfOperationHeaderFields;
	}

	@Override
	public String toString() {
		return "DPPv2SecurityHeader [isASAssigned=" + isASAssigned + ", securityStateIdentifier="
				+ securityStateIdentifier + ", remoteDomainIdentifier=" + remoteDomainIdentifier
				+ ", remoteOperationSecurityScope=" + remoteOperationSecurityScope + ", operationSecurityScope="
				+ operationSecurityScope + ", securityModeOfOperationHeaderFields="
				+ securityModeOfOperationHeaderFields + "]";
	}

	/**
	 * Hashes the serialized bytes, matching equals, so two headers built from the same fields hash
	 * alike.
	 */
	@Override
	public int hashCode() {
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (this == obj) {
			result = true;
		} else if (obj != null && obj instanceof DPPv2SecurityHeaderPDU) {
			DPPv2SecurityHeaderPDU other = (DPPv2SecurityHeaderPDU)obj;
			// Compares encodings rather than fields, so equality follows exactly what write emits.
			result = Arrays.equals(toBytes(), other.toBytes());
		}
		return result;
	}

	/**
	 * Parses with a reader over the given bytes; no PDUContext is passed here.
	 */
	public static DPPv2SecurityHeaderPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(DPPv2SecurityHeaderPDU.class);
	}

	public static class Adapter implements PDUAdapter<DPPv2SecurityHeaderPDU> {

		@Override
		public DPPv2SecurityHeaderPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			// Example: flags 0xC8 set A (0x80), S (0x40) and P (0x08), so the security state
			// identifier is read and then the operation scope, while the D and R fields stay null.
			// The low three bits are never examined.
			byte flags = reader.nextByte();
			boolean isA = (flags & 0x80) > 0;
			CompressedUnsigned32BitPDU securityStateIdentifier = null;
			if ((flags & 0x40) > 0) {
				securityStateIdentifier = reader.nextCompressedUnsigned32Bit();
			}
			CompressedUnsigned32BitPDU remoteDomainIdentifier = null;
			if ((flags & 0x20) > 0) {
				remoteDomainIdentifier = reader.nextCompressedUnsigned32Bit();
			}
			SecurityScopePDU remoteOperationSecurityScope = null;
			if ((flags & 0x10) > 0) {
				remoteOperationSecurityScope = reader.nextPDU(SecurityScopePDU.class);
			}
			SecurityScopePDU operationSecurityScope = null;
			if ((flags & 0x08) > 0) {
				operationSecurityScope = reader.nextPDU(SecurityScopePDU.class);
			}
			// No flag marks these fields, so a null or non-secure context means they are treated
			// as absent and no more bytes are consumed.
			SecurityModeOfOperationHeaderFieldsPDU headerFields = null;
			if (context != null && context.isSecure()) {
				headerFields = reader.nextPDU(SecurityModeOfOperationHeaderFieldsPDU.class, context);
			}
			return new DPPv2SecurityHeaderPDU(isA, securityStateIdentifier, remoteDomainIdentifier,
					remoteOperationSecurityScope, operationSecurityScope, headerFields);
		}

		@Override
		public void write(PacketWriter writer, DPPv2SecurityHeaderPDU pdu) {
			// Builds the flag byte from which fields are non-null, so read, testing the same bits,
			// finds the same fields.
			int flags = 0;
			if (pdu.isASAssigned) {
				flags |= 0x80;
			}
			if (pdu.securityStateIdentifier != null) {
				flags |= 0x40;
			}
			if (pdu.remoteDomainIdentifier != null) {
				flags |= 0x20;
			}
			if (pdu.remoteOperationSecurityScope != null) {
				flags |= 0x10;
			}
			if (pdu.operationSecurityScope != null) {
				flags |= 0x08;
			}
			// Fields must follow the flag byte in this order, the order in which read consumes
			// them.
			writer.putByte(flags);
			if (pdu.securityStateIdentifier != null) {
				writer.putPDU(pdu.securityStateIdentifier);
			}
			if (pdu.remoteDomainIdentifier != null) {
				writer.putPDU(pdu.remoteDomainIdentifier);
			}
			if (pdu.remoteOperationSecurityScope != null) {
				writer.putPDU(pdu.remoteOperationSecurityScope);
			}
			if (pdu.operationSecurityScope != null) {
				writer.putPDU(pdu.operationSecurityScope);
			}
			// Written whenever present, with no flag; a reader picks them up only in a secure
			// context.
			if (pdu.securityModeOfOperationHeaderFields != null) {
				writer.putPDU(pdu.securityModeOfOperationHeaderFields);
			}
		}

	}

}
