/*
 * Models an OAP provide command, addressed either by a full binding or by a numeric alias paired
 * with an alternate binding, plus two optional hop counts. The binding constructor leaves alias 0
 * and alternateBinding null. The alias constructor leaves binding null and requires
 * alternateBinding, and the adapter switches on binding == null. The header byte uses the alias
 * length in bits 7–6, a command-control bit 5 that must be clear, and opcode 0x10 in bits 4–0. Hop
 * counts trail the addressing part and are optional on the wire: write omits them when both are
 * zero, and read restores missing ones as zero.
 */
package com.valvotia.dof.protocol.oap;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;

public class ProvideCommandPDU extends OAPBindingOrientedCommandPDU {

    public static final byte OPCODE = 0x10;

    private final BindingPDU binding;
    private final int alias;

    private final BindingPDU alternateBinding;
    private final CompressedUnsigned16BitPDU losslessHopCount;
    private final CompressedUnsigned16BitPDU lossyHopCount;

    /**
     * Either hop count may be null; write substitutes zero for a null count whenever the other
     * count forces both to be written.
     */
    public ProvideCommandPDU(BindingPDU binding, CompressedUnsigned16BitPDU losslessHopCount, CompressedUnsigned16BitPDU lossyHopCount) {
        if (binding == null) throw new IllegalArgumentException("binding == null");

        this.binding = binding;
        this.alias = 0;
        this.alternateBinding = null;
        this.losslessHopCount = losslessHopCount;
        this.lossyHopCount = lossyHopCount;
    }

    /**
     * The alias must be non-negative, and alias form always needs an alternate binding because the
     * adapter writes one right after the alias.
     */
    public ProvideCommandPDU(int alias, BindingPDU alternateBinding, CompressedUnsigned16BitPDU losslessHopCount, CompressedUnsigned16BitPDU lossyHopCount) {
        if (alias < 0) throw new IllegalArgumentException("alias < 0");
        if (alternateBinding == null) throw new IllegalArgumentException("alternateBinding == null");

        this.binding = null;
        this.alias = alias;
        this.alternateBinding = alternateBinding;
        this.losslessHopCount = losslessHopCount;
        this.lossyHopCount = lossyHopCount;
    }

    public BindingPDU getAlternateBinding() {
        return alternateBinding;
    }

    public CompressedUnsigned16BitPDU getLosslessHopCount() {
        return losslessHopCount;
    }

    public CompressedUnsigned16BitPDU getLossyHopCount() {
        return lossyHopCount;
    }

    @Override
    public byte getOpcode() {
        return OPCODE;
    }

    @Override
    public CommandControlPDU getCommandControl() {
        return null;
    }

    @Override
    public BindingPDU getBinding() {
        return binding;
    }

    @Override
    public int getAlias() {
        return alias;
    }

    /**
     * Only non-null parts are appended, so the payload length varies; binding and alias are not
     * part of it.
     */
    @Override
    public byte[] getData() {
        PacketWriter pb = new PacketWriter();
        if (alternateBinding != null) {
            pb.putPDU(alternateBinding);
        }
        if (losslessHopCount != null) {
            pb.putPDU(losslessHopCount);
        }
        if (lossyHopCount != null) {
            pb.putPDU(lossyHopCount);
        }
        return pb.getBytes();
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (this == obj) {
            result = true;
        } else if (obj != null && obj instanceof ProvideCommandPDU) {
            ProvideCommandPDU other = (ProvideCommandPDU) obj;
            result = Arrays.equals(toBytes(), other.toBytes());
        }
        return result;
    }

    public static ProvideCommandPDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(ProvideCommandPDU.class);
    }

    public static class Adapter implements PDUAdapter<ProvideCommandPDU> {
        @Override
        public ProvideCommandPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            int flags = reader.nextByte();

            // Bits 7–6 give the addressing form: 0 means a binding follows, 1 and 2 are byte
            // counts, and 3 means four bytes. For example, header 0xD0 gives (0xC0 >> 6) = 3,
            // mapped to a 4-byte alias, with opcode 0x10.
            int aliasLength = (flags & 0xC0) >> 6;
            if (aliasLength == 0x03) {
                aliasLength = 4;
            }

            if ((flags & 0x20) != 0) {
                throw new MalformedBinaryException("ProvideCommand cannot have command control.");
            }
            if ((flags & 0x1F) != OPCODE) {
                throw new MalformedBinaryException("Invalid Opcode");
            }

            BindingPDU binding = null;
            int alias = 0;
            BindingPDU alternateBinding = null;

            if (aliasLength == 0) {
                binding = reader.nextPDU(BindingPDU.class);
            } else {
                alias = (int) reader.nextValue(aliasLength);
                // In alias form, the alternate binding follows the alias directly.
                alternateBinding = reader.nextPDU(BindingPDU.class);
            }

            // The zero defaults cover a stream that ends after the addressing part, which is how
            // write encodes two zero counts.
            CompressedUnsigned16BitPDU losslessHopCount = new CompressedUnsigned16BitPDU(0);
            CompressedUnsigned16BitPDU lossyHopCount = new CompressedUnsigned16BitPDU(0);

            // Each count is read only if bytes remain, so a unit with a single trailing count gets
            // lossy = 0.
            if (reader.hasNext()) {
                losslessHopCount = reader.nextCompressedUnsigned16Bit();
            }
            if (reader.hasNext()) {
                lossyHopCount = reader.nextCompressedUnsigned16Bit();
            }

            return aliasLength == 0 ?
                    new ProvideCommandPDU(binding, losslessHopCount, lossyHopCount) :
                    new ProvideCommandPDU(alias, alternateBinding, losslessHopCount, lossyHopCount);
        }

        @Override
        public void write(PacketWriter writer, ProvideCommandPDU pdu) {
            int aFlag = 0;
            int aliasLength = 0;
            // The alias form is chosen when binding is null, using the smallest width that fits.
            // For example, alias 70000 exceeds 0xFFFF, so aFlag is 0xC0, four bytes follow, and
            // the header byte is 0xD0.
            if (pdu.binding == null) {
                if (pdu.alias <= 0xFF) {
                    aFlag = 0x40;
                    aliasLength = 1;
                } else if (pdu.alias <= 0xFFFF) {
                    aFlag = 0x80;
                    aliasLength = 2;
                } else {
                    aFlag = 0xC0;
                    aliasLength = 4;
                }
            }
            int flags = aFlag | OPCODE;

            writer.putByte(flags);
            if (aFlag != 0) {
                writer.putValue(pdu.alias, aliasLength);
                writer.putPDU(pdu.alternateBinding);
            } else {
                writer.putPDU(pdu.binding);
            }

            // Both counts are written together or not at all. Because read defaults missing counts
            // to zero, dropping two zero counts loses nothing. For example, lossless 0 and lossy 3
            // writes 0 then 3, while null and 0 writes neither.
            if ((pdu.losslessHopCount != null && pdu.losslessHopCount.getValue() != 0) || (pdu.lossyHopCount != null && pdu.lossyHopCount.getValue() != 0)) {
                writer.putPDU(pdu.losslessHopCount != null ? pdu.losslessHopCount : new CompressedUnsigned16BitPDU(0));
                writer.putPDU(pdu.lossyHopCount != null ? pdu.lossyHopCount : new CompressedUnsigned16BitPDU(0));
            }
        }
    }
}
