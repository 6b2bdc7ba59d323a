/*
 * Models a define command that targets either a binding or a numeric alias and, unlike connect,
 * never carries command control. The Adapter's header byte packs the alias width in the top two
 * bits and the opcode in the low five. The 0x20 control bit must stay clear, and read rejects it
 * when set. A binding follows the header when the width bits are zero; otherwise an alias of one,
 * two or four bytes follows. Equality and hashing compare the toBytes output.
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

public class DefineCommandPDU extends OAPBindingOrientedCommandPDU {

	public static final byte OPCODE = 0x6;
	
	private final BindingPDU binding;
	/**
	 * Zero when binding is set, so exactly one of binding and alias describes the target.
	 */
	private final int alias;
	
	public DefineCommandPDU(BindingPDU binding) {
		if (binding == null) {
			throw new IllegalArgumentException("binding == null");
		}
		
		this.binding = binding;
		this.alias = 0;
	}
	
	public DefineCommandPDU(int alias) {
		if (alias < 0) {
			throw new IllegalArgumentException("alias < 0");
		}
		
		this.binding = null;
		this.alias = alias;
	}

	@Override
	public byte getOpcode() {
		return OPCODE;
	}

	@Override
	public CommandControlPDU getCommandControl() {
		// Returning null matches the control bit, which write never sets and read refuses.
		return null; // Command-Control is not applicable to Define.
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
		return Arrays.hashCode(toBytes());
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean b = false;
		
		if (this == obj) {
			b = true;
		} else if ((obj != null) && (obj instanceof DefineCommandPDU)) {
			DefineCommandPDU who = (DefineCommandPDU)obj;
			b = Arrays.equals(toBytes(), who.toBytes());
		}
		
		return b;
	}
	
	public static DefineCommandPDU fromBytes(final byte[] bytes) throws BinaryFormatException {
		PacketReader r = new PacketReader(bytes);
		return r.nextPDU(DefineCommandPDU.class);
	}
	
	public static class Adapter implements PDUAdapter<DefineCommandPDU> {

		@Override
		public DefineCommandPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			int b0 = reader.nextByte();
			
			int a = (b0 & 0xC0) >> 6;
			// Width code 3 stands for four bytes, so codes 0 to 3 map to 0, 1, 2 and 4 bytes.
			if (a == 0x3) {a = 4;} // 3 means that 4 bytes will follow
			boolean c = (b0 & 0x20) != 0;

			// Control is checked before the opcode, so a header with both faults reports the
			// control error.
			if (c) {
				throw new MalformedBinaryException("Define Command cannot have control");
			}
			
			if ((b0 & 0x1F) != OPCODE) {
				throw new MalformedBinaryException("Invalid Opcode");
			}
			
			DefineCommandPDU result;
			// Width zero means no alias bytes, so a full binding PDU follows instead.
			if (a == 0) {
				BindingPDU binding = reader.nextPDU(BindingPDU.class);
				result = new DefineCommandPDU(binding);
			} else {
				int alias = (int)reader.nextValue(a);
				result = new DefineCommandPDU(alias);
			}
			
			return result;
		}

		@Override
		public void write(PacketWriter writer, DefineCommandPDU pdu) {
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
			
			// No control bit is ORed in, which keeps 0x20 clear as read requires.
			int b = a | OPCODE;
			writer.putByte(b);
			
			if (a != 0) {
				writer.putValue(pdu.alias, aByteCount);
			} else {
				writer.putPDU(pdu.binding);
			}
		}
		
	}
}
