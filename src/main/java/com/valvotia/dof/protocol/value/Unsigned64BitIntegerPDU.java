package com.valvotia.dof.protocol.value;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * <p>Class representing an Unsigned FixedSized Integer of 64 Bits. </p>
 *
 */
public class Unsigned64BitIntegerPDU extends ValuePDU {

	/**
	 * Maximum allowed value for this object. 
	 */
	public static final BigInteger MAX_VALUE = new BigInteger("FFFFFFFFFFFFFFFF", 16);
	
	/**
	 * Value of the Unsigned64BitInteger
	 */
	private final BigInteger value;

	/**
	 * Constructor for the object.
	 * @param value Value to use.
	 */
	public Unsigned64BitIntegerPDU(final BigInteger value) {
		
		// A null value fails here with a NullPointerException, since compareTo is called on it.
		if (value.compareTo( BigInteger.valueOf(0L) ) < 0)
			throw new IllegalArgumentException("value < 0");
		
		// The upper bound is 2^64-1, which is beyond long, so the value is kept as a BigInteger.
		if (value.compareTo( MAX_VALUE ) > 0)
			throw new IllegalArgumentException("value > MAX_VALUE");
		
		this.value = value;
	}
	
	/**
	 * Getter for the value.
	 * @return Value.
	 */
	public BigInteger getValue(){
		return this.value;
	}
	
	@Override
	public String toString() {
		return "Unsigned64BitInteger [value=" + value + "]";
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode( this.toBytes() );
	}

	@Override
	public boolean equals(final Object obj) {
		
		boolean equal = false;
		
		if ( this == obj )
			equal = true;
		else if ( obj == null || !(obj instanceof Unsigned64BitIntegerPDU) )
			equal = false;
		else {
			
			final Unsigned64BitIntegerPDU other = (Unsigned64BitIntegerPDU) obj;
			
			equal = Arrays.equals( this.toBytes(), other.toBytes());
			
		}
		
		return equal;
	}
	
	/**
	 * Factory method to create a Unsigned64BitInteger from a raw byte array.
	 * @param bytes Raw byte array.
	 * @return Newly created Unsigned64BitInteger.
	 * @throws BinaryFormatException  
	 */
	public static Unsigned64BitIntegerPDU fromBytes(final byte[] bytes) throws BinaryFormatException {
		final PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(Unsigned64BitIntegerPDU.class);
	}
	
	/**
	 * <p> Adapter class to read and write Unsigned64BitInteger objects from packets. </p>
	 *
	 */
	public static class Adapter implements PDUAdapter<Unsigned64BitIntegerPDU> {
		
		@Override
		public Unsigned64BitIntegerPDU read(final PacketReader reader, final PDUContext context) throws DOFIOException {
			
			byte[] bytes = reader.nextBytes(8);
			// BigInteger(byte[]) reads two's complement, so a zero byte is prepended to keep
			// values with the top bit set positive. For example, eight 0xFF bytes would give -1
			// without it, and 18446744073709551615 with it.
			byte[] unsigned = new byte[9];
			
			unsigned[0] = 0; // padding
			System.arraycopy(bytes, 0, unsigned, 1, 8);
			
			BigInteger value = new BigInteger(unsigned);
			return new Unsigned64BitIntegerPDU(value);
		}
		
		@Override
		public void write(final PacketWriter writer, final Unsigned64BitIntegerPDU pdu) {
			
			byte[] valueBytes = pdu.value.toByteArray();
			// For values of 2^63 and above, toByteArray returns nine bytes, and the first is a
			// zero sign byte. It is dropped to leave the eight value bytes.
			if (valueBytes.length > 8) {
				valueBytes = new byte[8];
				System.arraycopy(pdu.value.toByteArray(), 1, valueBytes, 0, 8);
			}
			
			// Shorter arrays are left-padded to eight bytes big-endian. For example, value 1 gives
			// [01] plus seven leading zeros.
			byte[] leadingZeroes = new byte[8 - valueBytes.length];
			Arrays.fill(leadingZeroes, (byte) 0);
			
			byte[] bytes = new byte[8];
			System.arraycopy(leadingZeroes, 0, bytes, 0, leadingZeroes.length);
			System.arraycopy(valueBytes, 0, bytes, leadingZeroes.length, valueBytes.length);
			
			// Always writes exactly eight bytes, which matches the eight read in read.
			writer.putBytes(bytes);
		}
		
	}
	
}
