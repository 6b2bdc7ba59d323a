/*
 * Represents the OAP subscribe command (opcode 24): an optional command control, an item
 * identifier, either a binding or a non-negative alias, and a minimum delta held as a compressed
 * unsigned 16-bit value. Unlike the signal command it may carry command control; the flags byte
 * marks this with bit 0x20, and the control PDU is then written directly after that byte. The
 * nested Adapter reads and writes this layout in one fixed order. equals and hashCode compare the
 * bytes from toBytes(), and getData contributes no bytes.
 */
package com.valvotia.dof.protocol.oap;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;

public class SubscribeCommandPDU extends OAPItemOrientedCommandPDU {

	public static final byte OPCODE = 24;

	/**
	 * Null means no control; the Adapter then leaves bit 0x20 clear and writes no control PDU.
	 */
	private final CommandControlPDU commandControl;
	private final ItemIdentifierPDU item;
	private final BindingPDU binding;
	private final int alias;
	/**
	 * The minimum delta is required by both constructors and is always the final encoded field.
	 */
	private final CompressedUnsigned16BitPDU minimumDelta;

	public SubscribeCommandPDU(CommandControlPDU commandControl, ItemIdentifierPDU item, 
			BindingPDU binding, CompressedUnsigned16BitPDU minimumDelta) {
		super();
		if(item == null) throw new IllegalArgumentException("itemIdentifier == null");
		if(binding == null) throw new IllegalArgumentException("binding == null");
		if(minimumDelta == null) throw new IllegalArgumentException("minimumDelta == null");
		this.commandControl = commandControl;
		this.item = item;
		this.binding = binding;
		this.alias = 0;
		this.minimumDelta = minimumDelta;
	}

	public SubscribeCommandPDU(CommandControlPDU commandControl, ItemIdentifierPDU item,
			int alias, CompressedUnsigned16BitPDU minimumDelta) {
		super();
		if(item == null) throw new IllegalArgumentException("itemIdentifier == null");
		if(alias < 0) throw new IllegalArgumentException("alias < 0");
		if(minimumDelta == null) throw new IllegalArgumentException("minimumDelta == null");
		this.commandControl = commandControl;
		this.item = item;
		this.binding = null;
		this.alias = alias;
		this.minimumDelta = minimumDelta;
	}
	
	public CompressedUnsigned16BitPDU getMinimumDelta() {
		return minimumDelta;
	}

	@Override
	public byte getOpcode() {
		return OPCODE;
	}

	@Override
	public CommandControlPDU getCommandControl() {
		return commandControl;
	}

	@Override
	public ItemIdentifierPDU getItemIdentifier() {
		return item;
	}

	@Override
	public BindingPDU getBinding() {
		return binding;
	}

	@Override
	public int getAlias() {
		return alias;
	}

	@Override
	public byte[] getData() {
		// Returns a new empty array on each call, because the Adapter writes every field of this
		// command.
		return new byte[0];
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if(this == obj) {
			result = true;
		} else if(obj != null && obj instanceof SubscribeCommandPDU) {
			SubscribeCommandPDU other = (SubscribeCommandPDU) obj;
			result = Arrays.equals(this.toBytes(), other.toBytes());
		}
		return result;
	}

	public static SubscribeCommandPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(SubscribeCommandPDU.class);
	}

	public static class Adapter implements PDUAdapter<SubscribeCommandPDU> {

		@Override
		public SubscribeCommandPDU read(PacketReader reader, PDUContext context) throws DOFIOException {

			int flags = reader.nextByte();
			// The width code is shared with the other item-addressed commands: 0 means a binding,
			// while 1, 2 and 3 mean an alias of 1, 2 or 4 bytes.
			int At = (flags & 0xC0) >> 6;
			boolean A = At == 3;
			if(A) At = 4;
			boolean C = (flags & 0x20) != 0;
			int Opcode = flags & 0x1F;

			// Only the opcode is validated here; unlike the signal command, this command allows
			// the control bit.
			if(Opcode != OPCODE) {
				throw new MalformedBinaryException("Invalid Opcode");
			}
			CommandControlPDU control = null;
			// A flagged control precedes the item identifier, matching the order the writer uses.
			if(C) {
				control = reader.nextPDU(CommandControlPDU.class);
			}
			ItemIdentifierPDU item = reader.nextPDU(ItemIdentifierPDU.class);
			BindingPDU binding = null;
			int alias = 0;
			if(At == 0) {
				binding = reader.nextPDU(BindingPDU.class);
			} else {
				alias = (int) reader.nextValue(At);
			}
			// The minimum delta is read in compressed form and is never optional, so truncated
			// input fails here.
			CompressedUnsigned16BitPDU minimumDelta = reader.nextCompressedUnsigned16Bit();

			// At == 0 is exactly the case where a binding was read, so the binding constructor
			// gets a non-null binding.
			return At == 0 ? new SubscribeCommandPDU(control, item, binding, minimumDelta)
					: new SubscribeCommandPDU(control, item, alias, minimumDelta);
		}

		@Override
		public void write(PacketWriter writer, SubscribeCommandPDU pdu) {
			
			int At = 0;
			int Af;
			if(pdu.binding != null) {
				Af = 0;
			} else if(pdu.alias <= 0xFF) {
				Af = 0x40;
				At = 1;
			} else if(pdu.alias <= 0xFFFF) {
				Af = 0x80;
				At = 2;
			} else {
				Af = 0xC0;
				At = 4;
			}
			
			// For example, a control with alias 5 gives flags 0x40 | 0x20 | 24 = 0x78, followed by
			// the control, the item, a single alias byte and the delta.
			int Cf = pdu.commandControl == null ? 0 : 0x20;
			
			int flags = Af | Cf | OPCODE;

			writer.putByte(flags);
			if(Cf != 0) {
				writer.putPDU(pdu.commandControl);
			}
			writer.putPDU(pdu.item);
			// Af is nonzero only for the alias forms, and At holds the byte count chosen above.
			if(Af != 0) {
				writer.putValue(pdu.alias, At);
			} else {
				writer.putPDU(pdu.binding);
			}
			writer.putPDU(pdu.minimumDelta);
			
		}

	}
	
}
