/*
 * Holds the optional control block for a command: verbosity, execute and delay flags, a heuristic
 * percentage, an acknowledge list and a cache delay. All fields are set once in the constructor
 * and are only read afterward. The nested Adapter packs verbosity and the presence of each
 * optional field into one flag byte. It then writes whichever of the heuristic percentage,
 * acknowledge list and cache delay are present, in that order, and read consumes them in the same
 * order. hashCode and equals compare the bytes returned by toBytes.
 */
package com.valvotia.dof.protocol.oap;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;
import com.valvotia.dof.protocol.type.ObjectIdentifierPDU;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommandControlPDU extends ProtocolDataUnit {
	/**
	 * Adapter.write uses the ordinal as the 2-bit verbosity code, and read maps 0 to 3 back in
	 * this order, so reordering the constants changes the encoding.
	 */
	public static enum Verbosity {
        NONE, SUCCESS, EXCEPTION, ALL
    };

    // V
    private Verbosity verbosity;
    // X
    private boolean isExecute;
    // D
    private boolean isDelay;
    // H
    private CompressedUnsigned16BitPDU heuristicPercentage;
    // A
    private List<ObjectIdentifierPDU> acknowledgeList;
    // C
    private CompressedUnsigned16BitPDU cacheDelay;

    /**
     * No argument is validated here. Adapter.write needs verbosity and acknowledgeList to be
     * non-null, or it throws NullPointerException, while heuristicPercentage and cacheDelay may be
     * null to mean absent.
     */
    public CommandControlPDU(Verbosity verbosity, boolean isExecute, boolean isDelay, CompressedUnsigned16BitPDU heuristicPercentage,
            List<ObjectIdentifierPDU> acknowledgeList, CompressedUnsigned16BitPDU cacheDelay) {
        this.verbosity = verbosity;
        this.isExecute = isExecute;
        this.isDelay = isDelay;
        this.heuristicPercentage = heuristicPercentage;
        this.acknowledgeList = acknowledgeList;
        this.cacheDelay = cacheDelay;
    }

    public Verbosity getVerbosity() {
        return verbosity;
    }

    public boolean isExecute() {
        return isExecute;
    }

    public boolean isDelay() {
        return isDelay;
    }

    public CompressedUnsigned16BitPDU getHeuristicPercentage() {
        return heuristicPercentage;
    }

    public List<ObjectIdentifierPDU> getAcknowledgeList() {
        return acknowledgeList;
    }

    public CompressedUnsigned16BitPDU getCacheDelay() {
        return cacheDelay;
    }
    
    /**
     * Hashes the serialized form, so it stays consistent with equals.
     */
    @Override
	public int hashCode() {
		return Arrays.hashCode(this.toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		
		if (this == obj) {
			result = true;
		} else if (obj != null && obj instanceof CommandControlPDU) {
			CommandControlPDU other = (CommandControlPDU)obj;
			
			result = Arrays.equals(this.toBytes(), other.toBytes());
		}
		
		return result;
	}
	
	/**
	 * Expects the encoding produced by Adapter.write.
	 */
	public static CommandControlPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(CommandControlPDU.class);
	}

    public static class Adapter implements PDUAdapter<CommandControlPDU> {
        @Override
        public CommandControlPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            int flags = reader.nextByte();

            // Flag layout: 0x40 cache delay present, 0x30 verbosity, 0x08 inverted execute, 0x04
            // acknowledge list present, 0x02 delay, 0x01 heuristic present. Bit 0x80 is ignored.
            boolean isCacheDelay = (flags & 0x40) != 0;
            // For example, flags 0x25 gives verbosity bits 2 (EXCEPTION), execute true because
            // 0x08 is clear, and both the acknowledge list and the heuristic percentage present.
            int verbosityBits = (flags & 0x30) >> 4;
            Verbosity verbosity = null;
            // The masked value is always 0 to 3, so every case sets verbosity.
            switch (verbosityBits) {
            case 0:
                verbosity = Verbosity.NONE;
                break;
            case 1:
                verbosity = Verbosity.SUCCESS;
                break;
            case 2:
                verbosity = Verbosity.EXCEPTION;
                break;
            case 3:
                verbosity = Verbosity.ALL;
                break;
            }
            // The bit is inverted: a clear bit means execute, matching xFlag in write.
            boolean isExecute = (flags & 0x08) == 0;
            boolean isAcknowledge = (flags & 0x04) != 0;
            boolean isDelay = (flags & 0x02) != 0;
            boolean isHeuristic = (flags & 0x01) != 0;

            CompressedUnsigned16BitPDU heuristicPercentage = null;
            if (isHeuristic) {
                heuristicPercentage = reader.nextCompressedUnsigned16Bit();
            }

            // When the flag is absent the list is empty rather than null, so write's isEmpty test
            // works on decoded instances. A count of 0 decodes to an empty list and re-encodes
            // without the flag.
            List<ObjectIdentifierPDU> acknowledgeList = new ArrayList<ObjectIdentifierPDU>();
            if (isAcknowledge) {
                // The count is a single unsigned byte, so at most 255 identifiers are read.
                int count = reader.nextUnsignedByte();
                for (int i = 0; i < count; i++) {
                    acknowledgeList.add(reader.nextPDU(ObjectIdentifierPDU.class));
                }
            }

            // The cache delay comes last, after the acknowledge list, which is the same order
            // write uses.
            CompressedUnsigned16BitPDU cacheDelay = null;
            if (isCacheDelay) {
                cacheDelay = reader.nextCompressedUnsigned16Bit();
            }

            return new CommandControlPDU(verbosity, isExecute, isDelay, heuristicPercentage, acknowledgeList, cacheDelay);
        }

        @Override
        public void write(PacketWriter writer, CommandControlPDU pdu) {
        	int cFlag = (pdu.cacheDelay == null ? 0 : 0x40);
            // Shifts the ordinal into bits 5 and 4; for example EXCEPTION (2) becomes 0x20.
            int vFlag = pdu.verbosity.ordinal() << 4;
            int xFlag = (pdu.isExecute ? 0 : 0x08);
            // An empty list sets no flag and writes no count byte.
            int aFlag = (pdu.acknowledgeList.isEmpty() ? 0 : 0x04);        
            int dFlag = (pdu.isDelay ? 0x02 : 0);
            int hFlag = (pdu.heuristicPercentage == null ? 0 : 0x01);

            int flags = cFlag | vFlag | xFlag | aFlag | dFlag | hFlag;

            writer.putByte(flags);

            if (hFlag != 0) {
                writer.putPDU(pdu.heuristicPercentage);
            }
            if (aFlag != 0) {
                // The count is a single byte, matching the unsigned-byte read in read.
                writer.putByte(pdu.acknowledgeList.size());
                for (ObjectIdentifierPDU oid : pdu.acknowledgeList) {
                    writer.putPDU(oid);
                }
            }
            if (cFlag != 0) {
                writer.putPDU(pdu.cacheDelay);
            }
        }
    }
}
