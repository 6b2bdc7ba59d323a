package com.valvotia.dof.protocol.value;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

import java.util.Arrays;

/**
 * <p>Class representing an Unsigned FixedSized Integer of 8 Bits. </p>
 *
 */
public class Unsigned8BitIntegerPDU extends ValuePDU {

	/**
	 * Maximum allowed value for this object. 
	 */
	public static final int MAX_VALUE = 0xFF;
	
	/**
	 * Value of the Unsigned8BitInteger
	 */
	private final short value;

	/**
	 * Constructor for the object.
	 * @param value Value to use.
	 */
	public Unsigned8BitIntegerPDU(final short value) {
		
		// Stored as a short because Java byte is signed and cannot hold 128..255.
		if (value < 0)
			throw new IllegalArgumentException("value < 0");
		
		if (value > MAX_VALUE)
			throw new IllegalArgumentException("value > MAX_VALUE");
		
		this.value = value;
	}
	
	/**
	 * Getter for the value.
	 * @return Value.
	 */
	public short getValue(){
		return this.value;
	}
	
	@Override
	public String toString() {
		return "Unsigned8BitInteger [value=" + value + "]";
	}

	@Override
	public int hashCode() {
		// Hashes the encoded bytes, the same form equals compares, so equal instances always get
		// equal hash codes.
		return Arrays.hashCode( this.toBytes() );
	}

	@Override
	public boolean equals(final Object obj) {
		
		boolean equal = false;
		
		if ( this == obj )
			equal = true;
		else if ( obj == null || !(obj instanceof Unsigned8BitIntegerPDU) )
			equal = false;
		else {
			
			final Unsigned8BitIntegerPDU other = (Unsigned8BitIntegerPDU) obj;
			
			equal = Arrays.equals( this.toBytes(), other.toBytes());
			
		}
		
		return equal;
	}
	
	/**
	 * Factory method to create a Unsigned8BitInteger from a raw byte array.
	 * @param bytes Raw byte array.
	 * @return Newly created Unsigned8BitInteger.
	 * @throws BinaryFormatException  
	 */
	public static Unsigned8BitIntegerPDU fromBytes(final byte[] bytes) throws BinaryFormatException {
		final PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(Unsigned8BitIntegerPDU.class);
	}
	
	/**
	 * <p> Adapter class to read and write Unsigned8BitInteger objects from packets. </p>
	 *
	 */
	public static class Adapter implements PDUAdapter<Unsigned8BitIntegerPDU> {
		
		@Override
		public Unsigned8BitIntegerPDU read(final PacketReader reader, final PDUContext context) throws DOFIOException {
			// Reads exactly one byte, the same width that write emits.
			short value = (short) reader.nextValue( 1 );
			return new Unsigned8BitIntegerPDU(value);
		}
		
		@Override
		public void write(final PacketWriter writer, final Unsigned8BitIntegerPDU pdu) {
			// The constructor's range check guarantees the value fits the single byte written
			// here.
			writer.putValue(pdu.value, 1);
		}
		
	}
	
}
