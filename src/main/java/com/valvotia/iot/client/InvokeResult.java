package com.valvotia.iot.client;

import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.Value;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Represents the result of a "invoke" operation.
 */
public class InvokeResult {
	
	private final ObjectID providerID;
	private final List<Value> values;
	
	/**
	 * Create a new InvokeResult given a provider object ID and its values
	 * to the method call.
	 * 
	 * @param providerID the ID of the provider that returned the value
	 * @param values a list with the property values
	 */
	public InvokeResult(final ObjectID providerID, final List<Value> values) {
		
		// Only the list reference is checked; the elements themselves are not checked for null.
		if( providerID == null)
			throw new IllegalArgumentException( "providerID == null" );
		
		if( values == null)
			throw new IllegalArgumentException( "values == null" );

		this.providerID = providerID;
		// Copied, so later changes to the caller's list do not affect this result.
		this.values = new ArrayList<Value>(values);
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
	 * Returns a list with the values of the property.
	 * 
	 * @return the list with the values or an empty list
	 */
	public List<Value> getValues() {
		// Returns the internal copy itself. Changes made through it are seen by getValue and every
		// getValueAs helper.
		return values;
	}

	public Value getValue( final int valueIndex )
	{
		// Follows List.get rules: an index outside 0..size-1 throws IndexOutOfBoundsException. On
		// an empty result, every index throws.
		return values.get( valueIndex );
	}

	/**
	 * Each getValueAs helper fetches by index first, so a bad index throws before Values is
	 * reached.
	 */
	public String getValueAsString( int valueIndex )
	{
		return Values.asString( getValue( valueIndex ) );
	}

	public  long getValueAsLong( int valueIndex )
	{
		return Values.asLong( getValue( valueIndex ) );
	}
	
	public  int getValueAsInteger( int valueIndex )
	{
		return Values.asInteger( getValue( valueIndex ) );
	}

	public  short getValueAsShort( int valueIndex )
	{
		return Values.asShort( getValue( valueIndex ) );
	}

	public  byte getValueAsByte( int valueIndex )
	{
		return Values.asByte( getValue( valueIndex ) );
	}

	public  double getValueAsDouble( int valueIndex )
	{
		return Values.asDouble( getValue( valueIndex ) );
	}

	public  float getValueAsFloat( int valueIndex )
	{
		return Values.asFloat( getValue( valueIndex ) );
	}

	public BigInteger getValueAsBigInt( int valueIndex )
	{
		return Values.asBigInt( getValue( valueIndex ) );
	}

	public boolean getValueAsBoolean( int valueIndex )
	{
		return Values.asBoolean( getValue( valueIndex ) );
	}

	public byte[] getValueAsBytes( int valueIndex )
	{
		return Values.asBytes( getValue( valueIndex ) );
	}

	public Date getValueAsDate( int valueIndex )
	{
		return Values.asDate( getValue( valueIndex ) );
	}

	public InterfaceID getValueAsInterfaceID( int valueIndex )
	{
		return Values.asInterfaceID( getValue( valueIndex ) );
	}

	public ObjectID getValueAsObjectID( int valueIndex )
	{
		return Values.asObjectID( getValue( valueIndex ) );
	}
}
