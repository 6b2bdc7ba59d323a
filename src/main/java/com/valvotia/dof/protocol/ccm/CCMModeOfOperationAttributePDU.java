/*
 * Builds and parses the CCM mode-of-operation attribute, an attribute-value pair whose value lists
 * allowed cipher strength IDs and packs an encryption requirement, TMAX and TMIN into one flags
 * byte. The constructor serializes that value with buildData and passes it to the superclass with
 * the attribute code and appid. The Adapter writes it inside an AttributeValuePairPDU and reads
 * the same layout back field by field. getDefault and fromOptions both end in the constructor, the
 * latter by serializing and re-parsing bytes.
 */
package com.valvotia.dof.protocol.ccm;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.dsp.AttributeValuePairPDU;
import com.valvotia.dof.protocol.security.CipherStrength;
import com.valvotia.dof.protocol.security.SecurityModeOfOperationNegotiationPDU;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CCMModeOfOperationAttributePDU extends SecurityModeOfOperationNegotiationPDU {

    public static final byte ATTRIBUTE_CODE = 2;

    private final int appid;
    private final List<Byte> strengthIDList;
    private final EncryptionRequirement encryptionRequirement;
    private final int TMAX;
    private final int TMIN;

    public CCMModeOfOperationAttributePDU(int appid, List<Byte> strengthIDList, EncryptionRequirement encryptionRequirement, int TMAX, int TMIN) {
        // buildData runs before the appid check because the super call must come first, so a null
        // list or requirement throws NullPointerException there before an invalid appid is
        // reported.
        super(ATTRIBUTE_CODE, appid, buildData(strengthIDList, encryptionRequirement, TMAX, TMIN));
        if ((appid != Appids.CCMv1) && (appid != Appids.CCMv1_TWOFISH_SHA) && (appid != Appids.CCMv1_SMS4_SHA)) {
            throw new IllegalArgumentException("Invalid appid");
        }
        this.appid = appid;
        this.strengthIDList = strengthIDList;
        this.encryptionRequirement = encryptionRequirement;
        this.TMAX = TMAX;
        this.TMIN = TMIN;
    }

    /**
     * Value layout: one count byte, one byte per strength ID, then the flags byte.
     */
    private static byte[] buildData(List<Byte> strengthIDList, EncryptionRequirement encryptionRequirement, int TMAX, int TMIN) {
        PacketWriter writer = new PacketWriter();
        writer.putByte(strengthIDList.size());
        for (Byte strengthID : strengthIDList) {
            writer.putByte(strengthID.byteValue());
        }
        // With ENCRYPTION_REQUIRED, TMAX 4 and TMIN 4 this is 0xC0 | 0x08 | 0x01 = 0xC9.
        int flags = getFlags(encryptionRequirement) | getTMAXField(TMAX) | getTMINField(TMIN);
        writer.putByte(flags);
        return writer.getBytes();
    }

    private static int getFlags(EncryptionRequirement encryptionRequirement) {
        final int tmp;
        // Bits 7 and 6 hold the requirement: 00 authenticate only, 01 encryption allowed, 11
        // encryption required; a null requirement throws NullPointerException at the switch.
        switch (encryptionRequirement) {
            case AUTHENTICATE_ONLY: {
                tmp = 0;
                break;
            }
            case ENCRYPTION_REQUIRED: {
                tmp = 0xC0;
                break;
            }
            case ENCRYPTION_ALLOWED: {
                tmp = 0x40;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid Encryption Requirement");
        }
        return tmp;
    }

    private static int getTMAXField(int TMAX) {
        // Stores (TMAX - 2) / 2 in bits 5 to 3, so TMAX 4 becomes 1 << 3 = 0x08; the read path
        // reverses this and yields even values from 2 to 16.
        return ((TMAX - 2) / 2) << 3;
    }

    private static int getTMINField(int TMIN) {
        // Same encoding in bits 2 to 0 with no shift: TMIN 4 becomes 1.
        return ((TMIN - 2) / 2);
    }

    public int getAppid() {
        return appid;
    }

    public List<Byte> getStrengthIDList() {
        return strengthIDList;
    }

    public EncryptionRequirement getEncryptionRequirement() {
        return encryptionRequirement;
    }

    public int getTMAX() {
        return TMAX;
    }

    public int getTMIN() {
        return TMIN;
    }

    public static CCMModeOfOperationAttributePDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(CCMModeOfOperationAttributePDU.class);
    }

    public enum EncryptionRequirement {
        AUTHENTICATE_ONLY,
        ENCRYPTION_REQUIRED,
        ENCRYPTION_ALLOWED,
    }

    /**
     * All three supported appids default to ENCRYPTION_REQUIRED with TMAX and TMIN of 4 and a
     * single strength ID. CCMv1_SMS4_SHA uses CipherStrength._128, while the other two use
     * CipherStrength._256. Any other appid throws IllegalArgumentException.
     */
    public static CCMModeOfOperationAttributePDU getDefault(short appid) {
        final CCMModeOfOperationAttributePDU modeOfOperationAttributePDU;
        switch (appid) {
            case Appids.CCMv1: {
                modeOfOperationAttributePDU = new CCMModeOfOperationAttributePDU(
                        appid,
                        Arrays.asList(new Byte[]{CipherStrength.getID(CipherStrength._256)}),
                        EncryptionRequirement.ENCRYPTION_REQUIRED,
                        4,
                        4
                );
                break;
            }
            case Appids.CCMv1_TWOFISH_SHA: {
                modeOfOperationAttributePDU = new CCMModeOfOperationAttributePDU(
                        appid,
                        Arrays.asList(new Byte[]{CipherStrength.getID(CipherStrength._256)}),
                        EncryptionRequirement.ENCRYPTION_REQUIRED,
                        4,
                        4
                );
                break;
            }
            case Appids.CCMv1_SMS4_SHA: {
                modeOfOperationAttributePDU = new CCMModeOfOperationAttributePDU(
                        appid,
                        Arrays.asList(new Byte[]{CipherStrength.getID(CipherStrength._128)}),
                        EncryptionRequirement.ENCRYPTION_REQUIRED,
                        4,
                        4
                );
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid CCM appid " + appid);
        }
        return modeOfOperationAttributePDU;
    }

    /**
     * Treats options as the value bytes (count, IDs, flags) and wraps them in an attribute-value
     * pair with this attribute code and the given appid. It then serializes and parses the result,
     * so the options pass the same checks as wire data.
     */
    public static CCMModeOfOperationAttributePDU fromOptions(short appid, byte[] options) throws BinaryFormatException {
        PacketWriter writer = new PacketWriter();
        writer.putPDU(new AttributeValuePairPDU(ATTRIBUTE_CODE, appid, options));

        return fromBytes(writer.getBytes());
    }

    public static class Adapter implements PDUAdapter<CCMModeOfOperationAttributePDU> {

        @Override
        public CCMModeOfOperationAttributePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            if (reader.nextByte() != ATTRIBUTE_CODE) {
                throw new MalformedBinaryException("Invalid Attribute Code");
            }
            int appid = reader.nextShort();
            reader.nextByte(); // reserved
            byte strengthIDCount = reader.nextByte();
            List<Byte> strengthIDList = new ArrayList<Byte>();

            for (int i = 0; i < strengthIDCount; i++) {
                strengthIDList.add(Byte.valueOf(reader.nextByte()));
            }
            int flags = reader.nextByte();

            final EncryptionRequirement encryptionRequirement = getEncryptionRequirementFromField(flags & 0xC0);
            // For flags 0xC9: the requirement bits 0xC0 give ENCRYPTION_REQUIRED, TMAX = ((0x08 >>
            // 3) * 2) + 2 = 4, and TMIN = (1 * 2) + 2 = 4.
            final int TMAX = (((flags & 0x38) >> 3) * 2) + 2;
            final int TMIN = (flags & 0x07) * 2 + 2;
            return new CCMModeOfOperationAttributePDU(
                    appid,
                    strengthIDList,
                    encryptionRequirement,
                    TMAX,
                    TMIN
            );
        }

        /**
         * The pattern 0x80 matches no case and throws IllegalArgumentException rather than
         * MalformedBinaryException.
         */
        private EncryptionRequirement getEncryptionRequirementFromField(int flags) {
            final EncryptionRequirement encryptionRequirement;
            switch (flags) {
                case 0x00:
                    encryptionRequirement = EncryptionRequirement.AUTHENTICATE_ONLY;
                    break;
                case 0x40:
                    encryptionRequirement = EncryptionRequirement.ENCRYPTION_ALLOWED;
                    break;
                case 0xC0:
                    encryptionRequirement = EncryptionRequirement.ENCRYPTION_REQUIRED;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid Encryption Requirement");
            }
            return encryptionRequirement;
        }

        @Override
        public void write(PacketWriter writer, CCMModeOfOperationAttributePDU pdu) {
            // Writes the value bytes the constructor gave the superclass, wrapped with the
            // attribute code and this PDU's appid, which read then unwraps field by field.
            writer.putPDU(new AttributeValuePairPDU(
                    ATTRIBUTE_CODE,
                    pdu.appid,
                    pdu.getValueData()
            ));
        }

    }
}
