/*
 * Models a connect command that names its target by either a full binding or a numeric alias, with
 * an optional command-control PDU. The nested Adapter reads and writes the wire form in a fixed
 * order: one header byte holding the alias-width bits, a control flag and the opcode, then the
 * optional control PDU, then either the alias value or the binding. Equality and hashing both go
 * through the toBytes output, so two instances are equal exactly when their serialized arrays
 * match.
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

public class ConnectCommandPDU extends OAPBindingOrientedCommandPDU {
	
	public static final byte OPCODE = 0x4;
	
	/**
	 * May be null; the header's 0x20 bit records whether it is present.
	 */
	private final CommandControlPDU commandControl;
	private final BindingPDU binding;
	/**
	 * Zero whenever binding is set, because the two constructors make binding and alias mutually
	 * exclusive.
	 */
	private final int alias;
	
	public ConnectCommandPDU(CommandControlPDU commandControl, BindingPDU binding) {
		if (binding == null) {
			throw new IllegalArgumentException("binding == null");
		}
		
		this.commandControl = commandControl;
		this.binding = binding;
		this.alias = 0;
	}
	
	/**
	 * commandControl may be null here too; only a negative alias is rejected.
	 */
	public ConnectCommandPDU(CommandControlPDU commandControl, int alias) {
		if (alias < 0) {
			throw new IllegalArgumentException("alias < 0");
		}
		
		this.commandControl = commandControl;
		this.binding = null;
		this.alias = alias;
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
	public BindingPDU getBinding() {
		return binding;
	}

	@Override
	public int getAlias() {
		return alias;
	}

	@Override
	public byte[] getData() {
		return new byte[0];
	}
	
	@Override
	public int hashCode() {
		// Hashing the serialized bytes keeps hashCode consistent with equals.
		return Arrays.hashCode(toBytes());
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean b = false;
		
		if (this == obj) {
			b = true;
		} else if ((obj != null) && (obj instanceof ConnectCommandPDU)) {
			ConnectCommandPDU who = (ConnectCommandPDU)obj;
			b = Arrays.equals(toBytes(), who.toBytes());
		}
		
		return b;
	}
	
	public static ConnectCommandPDU fromBytes(final byte[] bytes) throws BinaryFormatException {
		// Wraps the array in a PacketReader and asks it for one PDU of this class.
		PacketReader r = new PacketReader(bytes);
		return r.nextPDU(ConnectCommandPDU.class);
	}
	
	public static class Adapter implements PDUAdapter<ConnectCommandPDU> {

		@Override
		public ConnectCommandPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			int b0 = reader.nextByte();
			
			// The top two bits give the alias width: 0 means a binding follows, and 1 or 2 mean
			// that many alias bytes.
			int a = (b0 & 0xC0) >> 6;
			if (a == 0x3) {a = 4;} // 3 means that 4 bytes will follow
			boolean c = (b0 & 0x20) != 0;

			// The low five bits must equal OPCODE; for example, header 0xA4 gives width 2, control
			// set and opcode 4.
			if ((b0 & 0x1F) != OPCODE) {
				throw new MalformedBinaryException("Invalid Opcode");
			}
			
			// The control PDU is read before the target, matching the order that write uses.
			CommandControlPDU commandControl = null;
			if (c) {
				commandControl = reader.nextPDU(CommandControlPDU.class);
			}
			
			BindingPDU binding = null;
			int alias = 0;
			if (a == 0) {
				binding = reader.nextPDU(BindingPDU.class);
			} else {
				alias = (int)reader.nextValue(a);
			}
			
			return (binding == null) ? new ConnectCommandPDU(commandControl, alias) : new ConnectCommandPDU(commandControl, binding);
		}

		@Override
		public void write(PacketWriter writer, ConnectCommandPDU pdu) {
			int a;
			int aByteCount = 0;
			if (pdu.binding != null) {
				a = 0;
			} else if (pdu.alias <= 0xFF) { // 1 Byte
				a = 1<<6;
				aByteCount = 1;
			} else if (pdu.alias <= 0xFFFF) { // 2 Bytes
				a = 2<<6;
				aByteCount = 2;
			} else { // 4 Bytes
				a = 3<<6;
				aByteCount = 4;
			}
			
			int c = (pdu.commandControl == null) ? 0 : 1<<5;
			
			int b = a | c | OPCODE;
			writer.putByte(b);
			
			if (c != 0) {
				writer.putPDU(pdu.commandControl);
			}
			
			// a is zero only in the binding case, so it also decides which target to write.
			if (a != 0) {
				writer.putValue(pdu.alias, aByteCount);
			} else {
				writer.putPDU(pdu.binding);
			}
		}
		
	}
}
