/*
 * Represents the IAM permission, type 3, whose data is a single source identifier, and converts it
 * to and from bytes through the nested Adapter. The encoding is the permission type and the data
 * length, both compressed 16-bit values, followed by the identifier's own bytes. Equality and
 * hashing compare that encoding.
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
import com.valvotia.dof.protocol.type.SourceIdentifierPDU;

import java.util.Arrays;

/**
 * The IAM permission.
 */
public class IAMPermissionPDU extends PermissionPDU {

	public static final short PERMISSION_TYPE = 3;

	private final SourceIdentifierPDU sid;

	/**
	 * Rejects a null identifier, since getData and the encoding both depend on it.
	 */
	public IAMPermissionPDU(SourceIdentifierPDU sid) {
		if (sid == null) {
			throw new IllegalArgumentException("sid == null");
		}
		this.sid = sid;
	}

	@Override
	public short getPermissionType() {
		return PERMISSION_TYPE;
	}

	@Override
	public byte[] getData() {
		return sid.toBytes();
	}

	public SourceIdentifierPDU getSid() {
		return sid;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(this.toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null || obj instanceof IAMPermissionPDU == false) {
			return false;
		}
		IAMPermissionPDU other = (IAMPermissionPDU) obj;
		return Arrays.equals(this.toBytes(), other.toBytes());
	}

	public static IAMPermissionPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(IAMPermissionPDU.class);
	}

	public static class Adapter implements PDUAdapter<IAMPermissionPDU> {

		@Override
		public IAMPermissionPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			// The type is checked first, so bytes of another permission kind fail here instead of
			// being parsed as a source identifier.
			CompressedUnsigned16BitPDU permissionType = reader.nextCompressedUnsigned16Bit();
			if (permissionType.getValue() != PERMISSION_TYPE) {
				throw new MalformedBinaryException("Invalid permission type");
			}
			reader.nextCompressedUnsigned16Bit(); // Data block length; the SID is self-delimiting.
			SourceIdentifierPDU sid = reader.nextPDU(SourceIdentifierPDU.class);
			return new IAMPermissionPDU(sid);
		}

		@Override
		public void write(PacketWriter writer, IAMPermissionPDU pdu) {
			writer.putPDU(new CompressedUnsigned16BitPDU(PERMISSION_TYPE));
			// Example: an identifier that encodes to 5 bytes gives type 3, then length 5, then
			// those 5 bytes.
			byte[] data = pdu.getData();
			writer.putPDU(new CompressedUnsigned16BitPDU(data.length));
			writer.putBytes(data);
		}

	}

}
