/*
 * Carries a granted key together with a MAC, each exactly 32 bytes. The Adapter reads and writes
 * them back to back with no length prefix, MAC first, so every encoding is 64 bytes long. Equality
 * and hashing compare those encoded bytes.
 */
package com.valvotia.dof.protocol.security;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;

import java.util.Arrays;

public class KeyGrantPDU extends ProtocolDataUnit
{
    private final byte[] mac;
    private final byte[] key;
    
    /**
     * The length checks let the Adapter use fixed 32-byte reads and writes. The arrays are stored
     * as given, so later changes by the caller show up in this PDU.
     */
    public KeyGrantPDU(byte[] mac, byte[] key)
    {
        if (mac == null || mac.length != 32)
            throw new IllegalArgumentException("mac == null || mac.length != 32");
        if (key == null || key.length != 32)
            throw new IllegalArgumentException("key == null || key.length != 32");
        
        this.mac = mac;
        this.key = key;
    }
    
    public byte[] getMac()
    {
        return mac;
    }
    
    public byte[] getKey()
    {
        return key;
    }
    
    @Override
    public int hashCode()
    {
        return Arrays.hashCode(this.toBytes());
    }
    
    @Override
    public boolean equals(Object obj)
    {
        boolean ret;
        
        if (this == obj)
        {
            ret = true;
        } else if (obj != null && obj instanceof KeyGrantPDU)
        {
            KeyGrantPDU other = (KeyGrantPDU) obj;
            
            ret = Arrays.equals(this.toBytes(), other.toBytes());
        } else
        {
            ret = false;
        }
        
        return ret;
    }
    
    /**
     * Wraps the bytes in a PacketReader and decodes one KeyGrantPDU from its start.
     */
    public static KeyGrantPDU fromBytes(byte[] bytes) throws BinaryFormatException
    {
        final PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(KeyGrantPDU.class);
    }
    
    public static class Adapter implements PDUAdapter<KeyGrantPDU>
    {
        @Override
        public KeyGrantPDU read(PacketReader reader, PDUContext context) throws DOFIOException
        {
            // Order matters: the first 32 bytes are the MAC and the next 32 the key, matching
            // write.
            final byte[] mac = reader.nextBytes(32);
            final byte[] key = reader.nextBytes(32);
            return new KeyGrantPDU(mac, key);
        }
        
        @Override
        public void write(PacketWriter writer, KeyGrantPDU obj)
        {
            writer.putBytes(obj.mac);
            writer.putBytes(obj.key);
        }
    }
}
