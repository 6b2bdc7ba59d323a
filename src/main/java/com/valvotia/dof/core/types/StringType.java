package com.valvotia.dof.core.types;

import com.valvotia.dof.core.StringEncoding;
import com.valvotia.dof.core.Type;
import com.valvotia.dof.core.Value;
import com.valvotia.dof.core.values.StringValue;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned24BitPDU;
import com.valvotia.dof.protocol.type.TypeDefinitionPDU;
import com.valvotia.dof.protocol.value.TypeDefinitions;

import java.util.List;

/**
 * A {@code StringType} represents a string with a specified
 * maximum character length and an encoding. Possible encodings are given
 * by the corresponding MIB enum values which are defined in
 * <a href="https://www.iana.org/assignments/character-sets/character-sets.xhtml">IANA-CHARSET-MIB</a>.
 */
public class StringType extends Type
{
    private final int maxLength;
    private final int encoding;

    /**
     * Create a new {@code StringType} with the specified maximum string
     * character length and {@link String#getBytes(String)} parameter
     * {@code charsetName}.
     *
     * @param maxLength   the maximum character length of a string
     * @param charsetName the name of a charset as a {@code String}
     * @see String#getBytes(String)
     */
    public StringType(final int maxLength, final String charsetName)
    {
        // The charset name is turned into its MIB enum value, and the int constructor then checks
        // both that value and maxLength.
        this(maxLength, StringEncoding.getEncodingEnum(charsetName));
    }

    /**
     * Create a new {@code StringType} with the specified maximum string
     * character length and an encoding given by a MIB enum value which is
     * defined in
     * <a href="https://www.iana.org/assignments/character-sets/character-sets.xhtml">IANA-CHARSET-MIB</a>.
     *
     * @param maxLength the maximum character length of a string
     * @param encoding  the MIB enum value of an encoding
     * @throws IllegalArgumentException if {@code maxLength} is less than zero or encoding is unknown
     */
    public StringType(final int maxLength, final int encoding)
    {
        if (maxLength < 0)
        {
            throw new IllegalArgumentException("maxLength < 0");
        }
        // Throws an IllegalArgumentException if encoding is unknown.
        StringEncoding.getEncodingName(encoding);

        // The fields are set only after both checks pass, so an instance never holds a negative
        // length or an unknown encoding.
        this.maxLength = maxLength;
        this.encoding = encoding;
    }

    /**
     * The maximum character length of a string.
     *
     * @return the maximum character length of a string
     */
    public int getMaxLength()
    {
        return maxLength;
    }

    /**
     * The encoding of a string given by a MIB enum value which is defined in
     * <a href="https://www.iana.org/assignments/character-sets/character-sets.xhtml">IANA-CHARSET-MIB</a>.
     *
     * @return the encoding of a string given by the corresponding MIB enum value
     */
    public int getEncoding()
    {
        return encoding;
    }

    @Override
    public short addTypeDefinition(List<TypeDefinitionPDU> typeDefList)
    {
        // The PDU is built from both fields, so two string types with the same maxLength and
        // encoding map to one type definition entry through the PDU's equals.
        final TypeDefinitionPDU pdu = new TypeDefinitions.GeneralEncodedStringTypePDU(
                new CompressedUnsigned24BitPDU(maxLength),
                new CompressedUnsigned16BitPDU(encoding)
        );
        final short index;
        // An existing equal entry is reused, so each distinct definition appears once and every
        // reference to it shares the same index.
        if (typeDefList.contains(pdu))
        {
            index = (short) typeDefList.indexOf(pdu);
        }
        else
        {
            // The appended entry is the last one, so its index is size - 1. For example, a list
            // holding 3 entries gives the new entry index 3.
            typeDefList.add(pdu);
            index = (short) (typeDefList.size() - 1);
        }
        return index;
    }

    @Override
    public Value getValue(final PacketReader reader)
    {
        // Only the encoding is used when reading. The maxLength limit is applied by isValid, not
        // here.
        return StringValue.create(reader, encoding);
    }

    @Override
    public boolean isValid(final Value value)
    {
        boolean result = false;
        if (value instanceof StringValue)
        {
            final StringValue stringValue = (StringValue) value;
            // The length counts Java chars, not encoded bytes. The encoding must equal, as a
            // string, the name that getEncodingName returns for this MIB value.
            if (stringValue.get().length() <= maxLength && StringEncoding.getEncodingName(encoding).equals(stringValue.getEncoding()))
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * Create a string type from a binary representation.
     *
     * @param pdu the general encoded string type PDU that represents a string type
     * @return the unmarshalled string type
     */
    public static Type create(final TypeDefinitionPDU pdu)
    {
        // The generic PDU is re-parsed from its bytes as the string-type PDU so that its fields
        // can be read.
        final TypeDefinitions.GeneralEncodedStringTypePDU stringTypePDU =
                TypeDefinitions.GeneralEncodedStringTypePDU.fromBytes(pdu.toBytes());

        // This goes through the validating constructor, so a negative length or an unknown MIB
        // value read from a packet raises IllegalArgumentException.
        return new StringType(
                stringTypePDU.getMaxCharacterLength().getValue(),
                stringTypePDU.getMibEnumValue().getValue());
    }

    @Override
    public String toString()
    {
        return "StringType{" +
                "maxLength=" + maxLength +
                ", encoding=" + encoding +
                '}';
    }
}
