/*
 * Encodes and decodes a permission that grants binding rights on exactly one binding whose
 * interface identifier is not the wildcard. getData builds a data block of one flag byte followed
 * by the serialized binding. The nested Adapter prefixes that block with the compressed permission
 * type 7 and the block length, and on read it rebuilds the object through the constructor.
 * hashCode and equals compare the bytes returned by toBytes.
 */
package com.valvotia.dof.protocol.oap;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.security.PermissionPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;
import com.valvotia.dof.protocol.type.InterfaceIdentifierPDU;

import java.util.Arrays;

public class BindingPermissionWithoutWildcardsPDU extends PermissionPDU {
	public static final short PERMISSION_TYPE = 7;

	// F
	private final boolean isSession;
	private final boolean isProvide;
	private final boolean isRead;
	private final boolean isWrite;
	private final boolean isExecute;
	// Scope
	private final BindingPDU binding;

	/**
	 * The null test comes first and short-circuits, so getInterfaceIdentifier is only called on a
	 * non-null binding. Both failures throw IllegalArgumentException.
	 */
	public BindingPermissionWithoutWildcardsPDU(boolean isSession, boolean isProvide, boolean isRead, boolean isWrite, boolean isExecute,
			BindingPDU binding) {
		if (binding == null || binding.getInterfaceIdentifier().equals(InterfaceIdentifierPDU.WILDCARD)) {
			throw new IllegalArgumentException("binding == null || binding.getInterfaceIdentifier().equals(InterfaceIdentifier.WILDCARD)");
		}

		this.isSession = isSession;
		this.isProvide = isProvide;
		this.isRead = isRead;
		this.isWrite = isWrite;
		this.isExecute = isExecute;
		this.binding = binding;
	}

	@Override
	public short getPermissionType() {
		return PERMISSION_TYPE;
	}

	@Override
	public byte[] getData() {
		PacketWriter writer = new PacketWriter();
		// Uses the same bit layout as the wildcard permission: session 0x10, provide 0x08, read
		// 0x04, write 0x02, execute 0x01.
		int flags = ((isSession ? 16 : 0) | (isProvide ? 8 : 0) | (isRead ? 4 : 0) | (isWrite ? 2 : 0) | (isExecute ? 1 : 0));
		writer.putByte(flags);

		// The binding follows the flag byte directly, with no count or length of its own.
		writer.putPDU(binding);

		return writer.getBytes();
	}

	public boolean isSession() {
		return isSession;
	}

	public boolean isProvide() {
		return isProvide;
	}

	public boolean isRead() {
		return isRead;
	}

	public boolean isWrite() {
		return isWrite;
	}

	public boolean isExecute() {
		return isExecute;
	}

	public BindingPDU getBinding() {
		return binding;
	}

	@Override
	public int hashCode() {
		// Hashes the serialized form, so it stays consistent with equals.
		return Arrays.hashCode(this.toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		
		if (this == obj) {
			result = true;
		} else if (obj != null && obj instanceof BindingPermissionWithoutWildcardsPDU) {
			BindingPermissionWithoutWildcardsPDU other = (BindingPermissionWithoutWildcardsPDU)obj;
			
			result = Arrays.equals(this.toBytes(), other.toBytes());
		}
		
		return result;
	}
	
	/**
	 * Expects the full encoding from Adapter.write, including the type and length prefix.
	 */
	public static BindingPermissionWithoutWildcardsPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(BindingPermissionWithoutWildcardsPDU.class);
	}
	
	public static class Adapter implements PDUAdapter<BindingPermissionWithoutWildcardsPDU> {
		@Override
		public BindingPermissionWithoutWildcardsPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			CompressedUnsigned16BitPDU type = reader.nextCompressedUnsigned16Bit();
			if (type.getValue() != PERMISSION_TYPE) {
				throw new MalformedBinaryException("Invalid Permission Type");
			}

			// The block length is read and discarded, because the binding PDU is parsed in full by
			// nextPDU.
			reader.nextCompressedUnsigned16Bit(); // Data block length

			// Only the low five bits are tested below, so sign extension from nextByte has no
			// effect.
			int flags = reader.nextByte();
			
			boolean isSession = (flags & 0x10) != 0;
			boolean isProvide = (flags & 0x08) != 0;
			boolean isRead = (flags & 0x04) != 0;
			boolean isWrite = (flags & 0x02) != 0;
			boolean isExecute = (flags & 0x01) != 0;

			BindingPDU binding = reader.nextPDU(BindingPDU.class);
			
			// A decoded binding with the wildcard interface makes this constructor throw
			// IllegalArgumentException instead of MalformedBinaryException.
			return new BindingPermissionWithoutWildcardsPDU(isSession, isProvide, isRead, isWrite, isExecute, binding);
		}

		@Override
		public void write(PacketWriter writer, BindingPermissionWithoutWildcardsPDU pdu) {
			// Writes the type, then the length of the getData block, then the block itself.
			writer.putPDU(new CompressedUnsigned16BitPDU(PERMISSION_TYPE));
			byte[] data = pdu.getData();
			writer.putPDU(new CompressedUnsigned16BitPDU(data.length));
			writer.putBytes(data);
		}
	}
}
