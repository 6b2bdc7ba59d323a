package com.valvotia.dof.protocol.value;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

import java.util.Arrays;

/**
 * <p>Class representing an Unsigned FixedSized Integer of 32 Bits. </p>
 *
 */
public class Unsigned32BitIntegerPDU extends ValuePDU {

	/**
	 * Maximum allowed value for this object. 
	 */
	public static final long MAX_VALUE = 0xFFFFFFFFL;
	
	/**
	 * Value of the Unsigned32BitInteger
	 */
	private final long value;

	/**
	 * Constructor for the object.
	 * @param value Value to use.
	 */
	public Unsigned32BitIntegerPDU(final long value) {
		
		// Held in a long because values above 0x7FFFFFFF, up to 4294967295, do not fit a Java int.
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
	public long getValue(){
		return this.value;
	}
	
	@Override
	public String toString() {
		return "Unsigned32BitInteger [value=" + value + "]";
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
		else if ( obj == null || !(obj instanceof Unsigned32BitIntegerPDU) )
			equal = false;
		else {
			
			final Unsigned32BitIntegerPDU other = (Unsigned32BitIntegerPDU) obj;
			
			equal = Arrays.equals( this.toBytes(), other.toBytes());
			
		}
		
		return equal;
	}
	
	/**
	 * Factory method to create a Unsigned32BitInteger from a raw byte array.
	 * @param bytes Raw byte array.
	 * @return Newly created Unsigned32BitInteger.
	 * @throws BinaryFormatException  
	 */
	public static Unsigned32BitIntegerPDU fromBytes(final byte[] bytes) throws BinaryFormatException {
		final PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(Unsigned32BitIntegerPDU.class);
	}
	
	/**
	 * <p> Adapter class to read and write Unsigned32BitInteger objects from packets. </p>
	 *
	 */
	public static class Adapter implements PDUAdapter<Unsigned32BitIntegerPDU> {
		
		@Override
		public Unsigned32BitIntegerPDU read(final PacketReader reader, final PDUContext context) throws DOFIOException {
			// Reads exactly four bytes and keeps the result as a long without narrowing it.
			long value = reader.nextValue( 4 );
			return new Unsigned32BitIntegerPDU(value);
		}
		
		@Override
		public void write(final PacketWriter writer, final Unsigned32BitIntegerPDU pdu) {
			// The constructor's range check guarantees the value fits the four bytes written here.
			writer.putValue(pdu.value, 4);
		}
		
	}
	
}
