/*
 * Represents the tunnel domain permission, type 133, whose data is one remote domain identifier
 * held as a compressed 32-bit value. The nested Adapter writes the permission type as a compressed
 * 16-bit value, then a compressed 16-bit data length, then the identifier's bytes, and reads the
 * same layout back. Equality and hashing compare that encoding, so two permissions with the same
 * identifier are equal.
 */
package com.valvotia.dof.protocol.dpp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.security.PermissionPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned32BitPDU;

import java.util.Arrays;

/**
 * The TUNNEL DOMAIN permission.
 */
public class TunnelDomainPermissionPDU extends PermissionPDU {

	public static final short PERMISSION_TYPE = 133;

	private final CompressedUnsigned32BitPDU remoteDomainIdentifier;

	/**
	 * A null identifier is refused because getData serializes it.
	 */
	public TunnelDomainPermissionPDU(CompressedUnsigned32BitPDU remoteDomainIdentifier) {
		if (remoteDomainIdentifier == null) {
			throw new IllegalArgumentException("remoteDomainIdentifier == null");
		}
		this.remoteDomainIdentifier = remoteDomainIdentifier;
	}

	@Override
	public short getPermissionType() {
		return PERMISSION_TYPE;
	}

	@Override
	public byte[] getData() {
		// The data block is exactly the identifier's encoding, and write uses its length as the
		// length field.
		return remoteDomainIdentifier.toBytes();
	}

	public CompressedUnsigned32BitPDU getRemoteDomainIdentifier() {
		return remoteDomainIdentifier;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(this.toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null || obj instanceof TunnelDomainPermissionPDU == false) {
			return false;
		}
		TunnelDomainPermissionPDU other = (TunnelDomainPermissionPDU) obj;
		return Arrays.equals(this.toBytes(), other.toBytes());
	}

	public static TunnelDomainPermissionPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(TunnelDomainPermissionPDU.class);
	}

	public static class Adapter implements PDUAdapter<TunnelDomainPermissionPDU> {

		@Override
		public TunnelDomainPermissionPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			CompressedUnsigned16BitPDU permissionType = reader.nextCompressedUnsigned16Bit();
			// Any other type value means the bytes hold a different permission, so they are
			// rejected before the data is touched.
			if (permissionType.getValue() != PERMISSION_TYPE) {
				throw new MalformedBinaryException("Invalid permission type");
			}
			reader.nextCompressedUnsigned16Bit(); // Data block length; the RDID is self-delimiting.
			CompressedUnsigned32BitPDU remoteDomainIdentifier = reader.nextCompressedUnsigned32Bit();
			return new TunnelDomainPermissionPDU(remoteDomainIdentifier);
		}

		@Override
		public void write(PacketWriter writer, TunnelDomainPermissionPDU pdu) {
			// Type, length and data must go out in the order read expects; the length is taken
			// from the actual data, so the two always agree.
			writer.putPDU(new CompressedUnsigned16BitPDU(PERMISSION_TYPE));
			byte[] data = pdu.getData();
			writer.putPDU(new CompressedUnsigned16BitPDU(data.length));
			writer.putBytes(data);
		}

	}

}
