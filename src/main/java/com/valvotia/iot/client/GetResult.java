package com.valvotia.iot.client;

import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.Value;

import java.math.BigInteger;
import java.util.Date;

/**
 * Represents the result of a "get" operation.
 */
public class GetResult {
	
	/**
	 * Both fields are final and checked for null in the constructor, so neither getter ever
	 * returns null.
	 */
	private final ObjectID providerID;
	private final Value value;
	
	/**
	 * Create a new GetResult given a provider object ID and its value.
	 * 
	 * @param providerID the ID of the provider that returned the value
	 * @param value the property value
	 */
	public GetResult(final ObjectID providerID, final Value value) {
		// Both arguments are checked up front, so a half-built result cannot exist.
		if( providerID == null)
			throw new IllegalArgumentException( "providerID == null" );
		
		if( value == null)
			throw new IllegalArgumentException( "value == null" );

		this.providerID = providerID;
		this.value = value;
	}

	/**
	 * Returns the object id of the provider that returned the value.
	 * 
	 * @return the provider's ID
	 */
	public ObjectID getProviderID() {
		return providerID;
	}

	/**
	 * Returns the value of the property.
	 * 
	 * @return value
	 */
	public Value getValue() {
		return value;
	}

	/**
	 * Each asX helper hands the stored value to Values unchanged. Any conversion rule or
	 * conversion failure comes from Values.
	 */
	public String asString()
	{
		return Values.asString( value );
	}

	public  long asLong()
	{
		return Values.asLong( value );
	}
	
	public  int asInteger()
	{
		return Values.asInteger( value );
	}

	public  short asShort()
	{
		return Values.asShort( value );
	}

	public  byte asByte()
	{
		return Values.asByte( value );
	}

	public  double asDouble()
	{
		return Values.asDouble( value );
	}

	public  float asFloat()
	{
		return Values.asFloat( value );
	}

	public BigInteger asBigInt()
	{
		return Values.asBigInt( value );
	}

	public boolean asBoolean()
	{
		return Values.asBoolean( value );
	}

	public byte[] asBytes()
	{
		return Values.asBytes( value );
	}

	public Date asDate()
	{
		return Values.asDate( value );
	}

	public InterfaceID asInterfaceID()
	{
		return Values.asInterfaceID( value );
	}

	public ObjectID asObjectID()
	{
		return Values.asObjectID( value );
	}
}
