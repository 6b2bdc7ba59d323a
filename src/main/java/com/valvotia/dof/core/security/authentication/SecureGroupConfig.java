/*
 * Holds secure group timing values (tMin, tMax and heartbeat) and a mode byte array, along with a
 * shared default instance and a text form. toString and create both go through
 * SecureGroupConfigStringAdapter, which writes and reads "<tMin;tMax;heartBeat;mode>". A value
 * printed by toString can therefore be parsed back by create. The mode array is copied on the way
 * in and on the way out, so callers cannot change a stored config through it.
 */
package com.valvotia.dof.core.security.authentication;

import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedStringException;
import com.valvotia.dof.core.string.FormatStringAdapter;
import com.valvotia.dof.core.string.FormatStringReader;
import com.valvotia.dof.core.string.FormatStringWriter;
import com.valvotia.dof.protocol.ccm.CCMModeOfOperationAttributePDU;

import java.util.Arrays;

public class SecureGroupConfig
{
	public static final short DEFAULT_TMIN = 5;
	public static final short DEFAULT_TMAX = 64;
	public static final short DEFAULT_HEARTBEAT = 60;
	/**
	 * The bytes of the CCM mode attribute default for the given type, computed once when the class
	 * loads.
	 */
	public static final byte[] DEFAULT_MODE = CCMModeOfOperationAttributePDU.getDefault((short)0x6001).toBytes();
	
	public static final SecureGroupConfig DEFAULT_SECURE_GROUP_CONFIG;
	
	/**
	 * Must stay after DEFAULT_MODE, because static initializers run in text order. If this block
	 * ran first, DEFAULT_MODE would still be null and the constructor's Arrays.copyOf would throw.
	 */
	static
	{
		DEFAULT_SECURE_GROUP_CONFIG = new SecureGroupConfig(DEFAULT_TMIN, DEFAULT_TMAX, DEFAULT_HEARTBEAT, DEFAULT_MODE);
	}
	
	private final short tMin;
	private final short tMax;
	private final short heartBeat;
	private final byte[] mode;
	
	/**
	 * Values are stored as given, with no range checks; a null mode throws NullPointerException
	 * from Arrays.copyOf.
	 */
	public SecureGroupConfig(short tMin, short tMax, short heartBeat, byte[] mode)
	{
		this.tMin = tMin;
		this.tMax = tMax;
		this.heartBeat = heartBeat;
		this.mode = Arrays.copyOf(mode, mode.length);
	}
	
	public short gettMin()
	{
		return this.tMin;
	}
	
	public short gettMax()
	{
		return this.tMax;
	}
	
	public short getHeartBeat()
	{
		return this.heartBeat;
	}
	
	public byte[] getMode()
	{
		return Arrays.copyOf(this.mode, this.mode.length);
	}
	
	@Override
	public int hashCode()
	{
		int prime = 31;
		int result = 1;
		// The short fields widen to int before being added into the hash.
		result = prime * result + this.heartBeat;
		result = prime * result + Arrays.hashCode(this.mode);
		result = prime * result + this.tMax;
		result = prime * result + this.tMin;
		return result;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		if(this.getClass() != obj.getClass())
			return false;
		
		SecureGroupConfig that = (SecureGroupConfig)obj;
		if(this.heartBeat != that.heartBeat)
			return false;
		if(!Arrays.equals(this.mode, that.mode))
			return false;
		if(this.tMax != that.tMax)
			return false;
		if(this.tMin != that.tMin)
			return false;
		
		return true;
	}
	
	@Override
	public String toString()
	{
		return new FormatStringWriter().putObject(this, new SecureGroupConfigStringAdapter()).toString();
	}

	public static SecureGroupConfig create(String string)
	{
		return new FormatStringReader(string).nextObject(SecureGroupConfig.class, new SecureGroupConfigStringAdapter());
	}
	
	public static class SecureGroupConfigStringAdapter implements FormatStringAdapter<SecureGroupConfig>
	{

		@Override
		public SecureGroupConfig read(FormatStringReader reader) throws DOFIOException
		{
			// Each delimiter is checked in turn, and the first mismatch throws
			// MalformedStringException, naming the expected character.
			if(reader.nextChar() != '<')
				throw new MalformedStringException("SecureGroupConfig must begin with <");
			// nextInt is narrowed to short, so large values wrap; for example, 70000 is read as
			// 4464.
			short tMin = (short)reader.nextInt();
			if(reader.nextChar() != ';')
				throw new MalformedStringException("SecureGroupConfig must be deliminated by ;");
			short tMax = (short)reader.nextInt();
			if(reader.nextChar() != ';')
				throw new MalformedStringException("SecureGroupConfig must be deliminated by ;");
			short heartBeat = (short)reader.nextInt();
			if(reader.nextChar() != ';')
				throw new MalformedStringException("SecureGroupConfig must be deliminated by ;");
			// The mode uses the reader's own byte-array format, matching putObject in write.
			byte[] mode = reader.nextObject(byte[].class);
			if(reader.nextChar() != '>')
				throw new MalformedStringException("SecureGroupConfig must end with >");
			
			return new SecureGroupConfig(tMin, tMax, heartBeat, mode);
		}

		@Override
		public void write(FormatStringWriter writer, SecureGroupConfig object)
		{
			// The field order here must match read: tMin, tMax, heartBeat, then mode.
			writer.putChar('<').putInt(object.tMin).putChar(';').putInt(object.tMax)
			.putChar(';').putInt(object.heartBeat).putChar(';').putObject(object.mode)
			.putChar('>');
		}
		
	}
}
