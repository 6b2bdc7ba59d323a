/*
 * Kinds of security node, with lookup by position or by name.
 */
package com.valvotia.dof.core.security.authentication;

public enum NodeType
{
	AUTHENTICATION,
	SECURE_GROUP,
	RELATED_DOMAIN;
	
	public static NodeType getType(int ordinal)
	{
		// The cases follow declaration order, so getType(1) gives SECURE_GROUP; any other number
		// throws.
		switch(ordinal)
		{
			case 0:
				return AUTHENTICATION;
			case 1:
				return SECURE_GROUP;
			case 2:
				return RELATED_DOMAIN;
			default:
				throw new IllegalArgumentException("unknown ordinal: " + ordinal);
		}
	}
	
	public static NodeType fromString(String string)
	{
		// Upper-cases the input first, so "related_domain" matches; unknown names throw
		// IllegalArgumentException.
		return NodeType.valueOf(string.toUpperCase());
	}
}
