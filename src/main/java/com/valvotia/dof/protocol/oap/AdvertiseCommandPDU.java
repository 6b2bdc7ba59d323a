/*
 * Encodes a server's advertise command as one flags byte, then an optional command control, then a
 * binding, and the Adapter writes and reads them in that order. In the flags byte the top two bits
 * (0xC0) are the alias-length field, which stays zero because this command always carries a
 * binding. Bit 0x20 marks that a command control is present, and the low five bits hold the
 * opcode. equals and hashCode compare the serialized bytes.
 */
package com.valvotia.dof.protocol.oap;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

import java.util.Arrays;

/**
 * An AdvertiseCommand is a message object used by a server to advertise availability of collections to other DOF clients
 */
public class AdvertiseCommandPDU extends OAPBindingOrientedCommandPDU {
	
	public static final byte OPCODE = 5;

	private CommandControlPDU commandControl;
	private BindingPDU binding;

	/**
	 * @param binding MUST NOT be {@code null}.
	 * @throws IllegalArgumentException binding is {@code null}.
	 */
	public AdvertiseCommandPDU(CommandControlPDU commandControl, BindingPDU binding) {
		super();
		// The binding is required because the encoding has no alias form and write always puts the
		// binding.
		if (binding == null) {
			throw new IllegalArgumentException("binding == null");
		}
		this.commandControl = commandControl;
		this.binding = binding;
	}

	@Override
	public byte getOpcode() {
		return OPCODE;
	}

	@Override
	public CommandControlPDU getCommandControl() {
		return this.commandControl;
	}

	@Override
	public BindingPDU getBinding() {
		return this.binding;
	}

	@Override
	public int getAlias() {
		// No alias form exists for this command, so the alias is always 0.
		return 0;
	}

	@Override
	public byte[] getData() {
		return new byte[0];
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (this == obj) {
			result = true;
		} else if (obj != null && obj instanceof AdvertiseCommandPDU) {
			AdvertiseCommandPDU other = (AdvertiseCommandPDU) obj;
			result = Arrays.equals(this.toBytes(), other.toBytes());
		}
		return result;
	}

	/**
	 * @return A {@link AdvertiseCommandPDU} object, NEVER {@code null}.
	 * @throws BinaryFormatException {@code bytes} does not have a valid {@link AdvertiseCommandPDU} representation.
	 */
	public static AdvertiseCommandPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(AdvertiseCommandPDU.class);
	}

	public static class Adapter implements PDUAdapter<AdvertiseCommandPDU> {

		@Override
		public AdvertiseCommandPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			int flags = reader.nextByte();
			// Non-zero alias-length bits are rejected; for example flags 0x45 would ask for a
			// one-byte alias and fails here.
			if ((flags & 0xC0) != 0) {
				throw new MalformedBinaryException("Advertise alias must be 0.");
			}

			boolean cFlag = (flags & 0x20) != 0;
			// The low five bits must equal 5; for example flags 0x25 passes with cFlag set.
			if ((flags & 0x1f) != OPCODE) {
				throw new MalformedBinaryException("Invalid Opcode");
			}

			CommandControlPDU commandControl = null;
			if (cFlag) {
				commandControl = reader.nextPDU(CommandControlPDU.class);
			}

			// The binding always follows the optional command control and is read unconditionally.
			BindingPDU binding = reader.nextPDU(BindingPDU.class);
			return new AdvertiseCommandPDU(commandControl, binding);
		}

		@Override
		public void write(PacketWriter writer, AdvertiseCommandPDU pdu) {

			int cFlag = pdu.commandControl == null ? 0 : 0x20;

			// With a command control the byte is 0x20 | 5 = 0x25, and without one it is 0x05; the
			// alias bits stay zero, which read requires.
			int flags = cFlag | OPCODE;
			writer.putByte(flags);

			if (cFlag != 0) {
				writer.putPDU(pdu.commandControl);
			}

			writer.putPDU(pdu.binding);
		}

	}

}
