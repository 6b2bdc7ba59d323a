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
 * A client sends an ActivateCommand to a server when it wants to query a collection and provide a reply channel for the result. 
 * <p>
 * If it exists, the reply is an ObjectMessageFormatPDU.
 */
public class ActivateCommandPDU extends OAPBindingOrientedCommandPDU {
	
	/**
	 * Opcode 28 (0x1C) sits in the low five bits of the flags byte.
	 */
	public static final byte OPCODE = 28;

	private final CommandControlPDU commandControl;
	private final BindingPDU binding;
	/**
	 * Meaningful only when binding is null; the binding constructor sets it to 0.
	 */
	private final int alias;

	/**
	 * @param binding MUST NOT be {@code null}.
	 * @throws IllegalArgumentException binding is {@code null}.
	 */
	public ActivateCommandPDU(CommandControlPDU commandControl, BindingPDU binding) {
		super();
		if (binding == null) {
			throw new IllegalArgumentException("binding == null");
		}
		this.commandControl = commandControl;
		this.binding = binding;
		// Binding form: write sees binding non-null, leaves the alias bits 0 and never writes this
		// alias.
		this.alias = 0;
	}

	/**
	 * @param alias MUST be greater than or equal to zero.
	 * @throws IllegalArgumentException alias less than zero
	 */
	public ActivateCommandPDU(CommandControlPDU commandControl, int alias) {
		super();
		if (alias < 0) {
			throw new IllegalArgumentException("alias < 0");
		}
		this.commandControl = commandControl;
		// Alias form: a null binding is what makes write emit the alias bits and alias bytes.
		this.binding = null;
		this.alias = alias;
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
		return this.alias;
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
		} else if (obj != null && obj instanceof ActivateCommandPDU) {
			ActivateCommandPDU other = (ActivateCommandPDU) obj;
			result = Arrays.equals(this.toBytes(), other.toBytes());
		}
		return result;
	}

	/**
	 * @return A {@link ActivateCommandPDU} object, NEVER {@code null}.
	 * @throws BinaryFormatException {@code bytes} does not have a valid {@link ActivateCommandPDU} representation.
	 */
	public static ActivateCommandPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(ActivateCommandPDU.class);
	}

	public static class Adapter implements PDUAdapter<ActivateCommandPDU> {

		@Override
		public ActivateCommandPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			int flags = reader.nextByte();
			// Top two flag bits give the alias size in bytes: 0 means a binding follows instead, 1
			// and 2 are literal sizes, and 3 stands for 4.
			int aliasLength = (flags & 0xC0) >> 6;
			if (aliasLength == 3) {
				aliasLength = 4;
			}
			boolean cFlag = (flags & 0x20) != 0;
			// The low five bits must equal the opcode; bit 0x20 is the command-control flag and is
			// checked separately.
			if ((flags & 0x1f) != OPCODE) {
				throw new MalformedBinaryException("Invalid Opcode");
			}

			CommandControlPDU commandControl = null;
			if (cFlag) {
				// Command control, when flagged, comes before the binding or alias, matching the
				// order in write.
				commandControl = reader.nextPDU(CommandControlPDU.class);
			}

			BindingPDU binding = null;
			int alias = 0;
			if (aliasLength == 0) {
				binding = reader.nextPDU(BindingPDU.class);
			} else {
				alias = (int) reader.nextValue(aliasLength);
			}

			if (binding == null) {
				return new ActivateCommandPDU(commandControl, alias);
			}

			return new ActivateCommandPDU(commandControl, binding);
		}

		@Override
		public void write(PacketWriter writer, ActivateCommandPDU pdu) {
			int aFlag = 0;
			int aliasLength = 0;
			if (pdu.binding == null) {
				// Picks the smallest width that fits, e.g. alias 300 gets 0x80 and two bytes;
				// alias 0 still takes one byte, not the binding form.
				if (pdu.alias <= 0xFF) {
					aFlag = 0x40;
					aliasLength = 1;
				} else if (pdu.alias <= 0xFFFF) {
					aFlag = 0x80;
					aliasLength = 2;
				} else {
					aFlag = 0xC0;
					aliasLength = 4;
				}
			}

			int cFlag = pdu.commandControl == null ? 0 : 0x20;

			// With alias 300 and a command control, flags = 0x80 | 0x20 | 0x1C = 0xBC.
			int flags = aFlag | cFlag | OPCODE;
			writer.putByte(flags);

			if (cFlag != 0) {
				writer.putPDU(pdu.commandControl);
			}

			// aFlag is nonzero exactly when binding is null, so this chooses alias bytes versus
			// the binding.
			if (aFlag != 0) {
				writer.putValue(pdu.alias, aliasLength);
			} else {
				writer.putPDU(pdu.binding);
			}

		}

	}

}
