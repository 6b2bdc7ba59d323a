/*
 * Names three cipher key strengths and maps each to and from a one-byte wire id: 256 to 1, 192 to
 * 2, and 128 to 3.
 */
package com.valvotia.dof.protocol.security;

public enum CipherStrength
{
    _256,
    _192,
    _128;
    
    /**
     * A null strength fails at the switch itself with a NullPointerException, before the default
     * branch is reached.
     */
    public static byte getID(CipherStrength strength)
    {
    	byte ret;
    	switch (strength)
    	{
    	case _256:
    		ret = 1;
    		break;
    		
    	case _192:
    		ret = 2;
    		break;
    		
    	case _128:
    		ret = 3;
    		break;
    		
    	default:
    		throw new IllegalArgumentException("No id exists for strength " + strength);
    	}
    	
    	return ret;
    }
    
    /**
     * Inverse of getID; any id outside 1 to 3 is rejected with IllegalArgumentException.
     */
    public static CipherStrength getCipherStrength(int id)
    {
    	CipherStrength ret;
    	switch (id)
    	{
    	case 1:
    		ret = _256;
    		break;
    		
    	case 2:
    		ret = _192;
    		break;
    		
    	case 3:
    		ret = _128;
    		break;
    		
    	default:
    		throw new IllegalArgumentException("No strength exists for id " + id);
    	}
    	
    	return ret;
    }
}
