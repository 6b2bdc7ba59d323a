/*
 * Flags header for CCM security mode: one flags byte whose bits hold a manager flag, a three-bit
 * period and presence markers, followed by the optional compressed fields those markers announce.
 * The adapter's read decodes the byte and then reads the datagram number, target node identifier
 * and next node identifier, in that order. Its write rebuilds the byte from which fields are
 * non-null and emits the fields in the same order. Equality and hashing compare serialized bytes.
 */
package com.valvotia.dof.protocol.ccm;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.dpp.SecurityModeOfOperationHeaderFieldsPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned32BitPDU;

import java.util.Arrays;

public class CCMFlagsFormatPDU extends SecurityModeOfOperationHeaderFieldsPDU {
  private final boolean isManager;
  private final byte period;
  /**
   * Null when the header carries no datagram number; on write, a non-null value is what sets bit
   * 0.
   */
  private final CompressedUnsigned32BitPDU datagramNumber;
  private final CompressedUnsigned32BitPDU nodeIdentifier;
  private final CompressedUnsigned16BitPDU slot;
  /**
   * Null unless bit 3 was set on read; on write, bit 3 is derived from whether this field is
   * non-null.
   */
  private final CompressedUnsigned32BitPDU targetNodeIdentifier;
  private final CompressedUnsigned32BitPDU nextNodeIdentifier;
  
  public CCMFlagsFormatPDU(boolean isManager, byte period, CompressedUnsigned32BitPDU nodeIdentifier, CompressedUnsigned16BitPDU slot, CompressedUnsigned32BitPDU datagramNumber, CompressedUnsigned32BitPDU targetNodeIdentifier, CompressedUnsigned32BitPDU nextNodeIdentifier) {
    this.isManager = isManager;
    this.period = period;
    this.nodeIdentifier = nodeIdentifier;
    this.slot = slot;
    this.datagramNumber = datagramNumber;
    this.targetNodeIdentifier = targetNodeIdentifier;
    this.nextNodeIdentifier = nextNodeIdentifier;
  }
  
  public boolean isManager() {
    return isManager;
  }

  public byte getPeriod() {
    return period;
  }

  public CompressedUnsigned32BitPDU getNodeIdentifier() {
    return nodeIdentifier;
  }

  public CompressedUnsigned16BitPDU getSlot() {
    return slot;
  }

  public CompressedUnsigned32BitPDU getDatagramNumber() {
    return datagramNumber;
  }

  public CompressedUnsigned32BitPDU getTargetNodeIdentifier() {
    return targetNodeIdentifier;
  }

  public CompressedUnsigned32BitPDU getNextNodeIdentifier() {
    return nextNodeIdentifier;
  }
  
  @Override
  public int hashCode() {
    return Arrays.hashCode(this.toBytes());
  }

  @Override
  public boolean equals(Object obj) {
    boolean equal = false;
    if (this == obj) {
      equal = true;
    } else if (obj != null && obj instanceof CCMFlagsFormatPDU) {
      CCMFlagsFormatPDU other = (CCMFlagsFormatPDU) obj;
      equal = Arrays.equals(this.toBytes(), other.toBytes());
    }
    return equal;
  }
  
  public static CCMFlagsFormatPDU fromBytes(byte[] bytes) throws BinaryFormatException {
    PacketReader reader = new PacketReader(bytes);
    return reader.nextPDU(CCMFlagsFormatPDU.class);
  }
  
  public static class Adapter implements PDUAdapter<CCMFlagsFormatPDU> {
    @Override
    public CCMFlagsFormatPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
      // Only bits 0 to 7 are tested below, so sign extension of the byte, if any, does not change
      // any result.
      int flags = reader.nextByte();
      final boolean isManager;
      
      if((flags & (1 << 7)) != 0) {
        isManager = true;
      } else {
        isManager = false;
      }
      
      // Bits 4 to 6 hold the period. For a flags byte of 0xB9 this gives (0xB9 & 0x70) >> 4 = 3,
      // with bit 7 marking a manager, bit 3 a target node identifier and bit 0 a datagram number.
      final int period = (flags & 0b00111_0000) >> 4;
      final boolean hasTargetNodeIdentifier = (flags & (1 << 3)) != 0;
      final boolean multicastExtension;
      
      if((flags & (1 << 1)) != 0) {
        multicastExtension = true;
      } else {
        multicastExtension = false;
      }
      
      final CompressedUnsigned32BitPDU datagramNumber;
      // Optional fields follow the flags byte in a fixed order (datagram number, target node, next
      // node), so this sequence must match the writer's.
      if((flags & (1 << 0)) != 0) {
        datagramNumber = reader.nextCompressedUnsigned32Bit();
      } else {
        datagramNumber = null;
      }

      CompressedUnsigned32BitPDU targetNodeId = null;
      if(hasTargetNodeIdentifier) {
        targetNodeId = reader.nextCompressedUnsigned32Bit();
      }
      
      CompressedUnsigned32BitPDU nextNodeId = null;
      if(multicastExtension) {
        nextNodeId = reader.nextCompressedUnsigned32Bit();
      }
      
      
      // Node identifier and slot are not read from the flags header
      CompressedUnsigned32BitPDU nodeIdentifier = null;
      CompressedUnsigned16BitPDU slot = null;
      
      return new CCMFlagsFormatPDU(isManager, (byte) period, nodeIdentifier, slot, datagramNumber, targetNodeId, nextNodeId);
    }

    @Override
    public void write(PacketWriter writer, CCMFlagsFormatPDU pdu) {
      final int managerBit  = pdu.isManager ?   0b1000_0000 : 0b0000_0000;
      final int adminBit    = pdu.targetNodeIdentifier != null ? 0b00000_1000 : 0b00000_0000;
      final int multicastBit = pdu.nextNodeIdentifier != null ? 0b00000_0010 : 0b00000_0000;
      final int numberBit = pdu.datagramNumber != null ? 0b00000_0001 : 0b00000_0000;
      
      // Whether a field is present, not a stored flag, decides bits 0, 1 and 3, so the markers
      // always agree with the fields that are emitted.
      final int flags = managerBit | (pdu.period << 4) | adminBit | multicastBit | numberBit;
      writer.putByte(flags);
      
      // Node identifier and slot, when set, are written straight after the flags byte, and no bit
      // announces them.
      if(pdu.nodeIdentifier != null) {
        writer.putPDU(pdu.nodeIdentifier);
      }
      if(pdu.slot != null) {
        writer.putPDU(pdu.slot);
      }
      
      // Writes follow the order the reader expects: datagram number, then target node identifier,
      // then next node identifier.
      if(numberBit != 0) {
        writer.putPDU(pdu.datagramNumber);
      }
      
      if(adminBit != 0) {
        writer.putPDU(pdu.targetNodeIdentifier);
      }
      
      if(multicastBit != 0) {
        writer.putPDU(pdu.nextNodeIdentifier);
      }
    }
  }
}
