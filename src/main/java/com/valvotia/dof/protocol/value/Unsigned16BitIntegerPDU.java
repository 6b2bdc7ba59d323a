package com.valvotia.dof.protocol.value;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

import java.util.Arrays;

/**
 * <p>Class representing an Unsigned FixedSized Integer of 16 Bits. </p>
 *
 */
public class Unsigned16BitIntegerPDU extends ValuePDU {

	/**
	 * Maximum allowed value for this object. 
	 */
	public static final int MAX_VALUE = 0xFFFF;
	
	/**
	 * Value of the Unsigned16BitInteger
	 */
	private final int value;

	/**
	 * Constructor for the object.
	 * @param value Value to use.
	 */
	public Unsigned16BitIntegerPDU(final int value) {
		
		// Rejects anything outside 0..0xFFFF, so write can always encode the value in exactly two
		// bytes.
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
	public int getValue(){
		return this.value;
	}
	
	@Override
	public String toString() {
		return "Unsigned16BitInteger [value=" + value + "]";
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
		else if ( obj == null || !(obj instanceof Unsigned16BitIntegerPDU) )
			equal = false;
		else {
			
			final Unsigned16BitIntegerPDU other = (Unsigned16BitIntegerPDU) obj;
			
			// Equality is decided on the encoded form rather than on the field.
			equal = Arrays.equals( this.toBytes(), other.toBytes());
			
		}
		
		return equal;
	}
	
	/**
	 * Factory method to create a Unsigned16BitInteger from a raw byte array.
	 * @param bytes Raw byte array.
	 * @return Newly created Unsigned16BitInteger.
	 * @throws BinaryFormatException  
	 */
	public static Unsigned16BitIntegerPDU fromBytes(final byte[] bytes) throws BinaryFormatException {
		final PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(Unsigned16BitIntegerPDU.class);
	}
	
	/**
	 * <p> Adapter class to read and write Unsigned16BitInteger objects from packets. </p>
	 *
	 */
	public static class Adapter implements PDUAdapter<Unsigned16BitIntegerPDU> {
		
		@Override
		public Unsigned16BitIntegerPDU read(final PacketReader reader, final PDUContext context) throws DOFIOException {
			// Reads exactly two bytes, the same width that write emits.
			int value = (int) reader.nextValue( 2 );
			return new Unsigned16BitIntegerPDU(value);
		}
		
		@Override
		public void write(final PacketWriter writer, final Unsigned16BitIntegerPDU pdu) {
			// The constructor's range check guarantees the value fits the two bytes written here.
			writer.putValue(pdu.value, 2);
		}
		
	}
	
}
