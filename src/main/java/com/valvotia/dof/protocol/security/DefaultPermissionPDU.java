/*
 * Generic permission holding a numeric permission type and an optional data block. The Adapter
 * writes the type as a compressed 16-bit value and, only when the type is odd, adds a compressed
 * length and that many data bytes. Equality and hashing use the encoded bytes, so for even types
 * the data array plays no part.
 */
package com.valvotia.dof.protocol.security;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;

public class DefaultPermissionPDU extends PermissionPDU
{
    private final short permissionType;
    private final byte[] data;
    
    /**
     * Data may be null; for odd types, the Adapter's write treats null as an empty block.
     */
    public DefaultPermissionPDU(short permissionType, byte[] data)
    {
        this.permissionType = permissionType;
        this.data = data;
    }
    
    @Override
    public short getPermissionType()
    {
        return this.permissionType;
    }
    
    @Override
    public byte[] getData()
    {
        return this.data;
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
        } else if (obj != null && obj instanceof DefaultPermissionPDU)
        {
            DefaultPermissionPDU other = (DefaultPermissionPDU) obj;
            
            ret = Arrays.equals(this.toBytes(), other.toBytes());
        } else
        {
            ret = false;
        }
        
        return ret;
    }
    
    public static DefaultPermissionPDU fromBytes(byte[] bytes) throws BinaryFormatException
    {
        final PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(DefaultPermissionPDU.class);
    }
    
    public static class Adapter implements PDUAdapter<DefaultPermissionPDU>
    {
        @Override
        public DefaultPermissionPDU read(PacketReader reader, PDUContext context) throws DOFIOException
        {
            final CompressedUnsigned16BitPDU permissionType = reader.nextCompressedUnsigned16Bit();
            
            // odd permission types carry a length-prefixed data block
            CompressedUnsigned16BitPDU length = null;
            if (permissionType.getValue() % 2 != 0)
                length = reader.nextCompressedUnsigned16Bit();
            
            // Even types decode with an empty array, never null. Type 3 followed by length 2 and
            // the bytes 0xAA 0xBB decodes to those two bytes.
            byte[] data = new byte[0];
            if (length != null)
                data = reader.nextBytes(length.getValue());
            
            return new DefaultPermissionPDU(permissionType.getValue(), data);
        }
        
        @Override
        public void write(PacketWriter writer, DefaultPermissionPDU obj)
        {
            writer.putPDU(new CompressedUnsigned16BitPDU(obj.permissionType));
            
            // Even types write nothing after the type, so any data set on them is lost in
            // encoding.
            if (obj.permissionType % 2 != 0)
            {
                // Writes a null data block on an odd type as length 0, so it reads back as an
                // empty array instead of null.
                if (obj.data == null)
                {
                    writer.putPDU(new CompressedUnsigned16BitPDU(0));
                } else
                {
                    writer.putPDU(new CompressedUnsigned16BitPDU(obj.data.length));
                    writer.putBytes(obj.data);
                }
            }
        }
    }
}
