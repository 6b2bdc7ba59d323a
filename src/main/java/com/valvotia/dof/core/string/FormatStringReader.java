/*
 * A cursor over a fixed string that adapters consume from left to right. The next methods advance
 * the shared position, while the peek methods look ahead without moving it. Typed reads go through
 * nextObject, which picks the adapter for the class and passes it this same reader, so an adapter
 * can nest further reads on the one cursor. Reading past the end throws EndOfStringException,
 * except in loops guarded by hasNext, which simply stop.
 */
package com.valvotia.dof.core.string;

import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.SourceID;
import com.valvotia.dof.core.exception.EndOfStringException;
import com.valvotia.dof.core.exception.MalformedStringException;
import com.valvotia.dof.core.exception.StringFormatException;

public class FormatStringReader {

    private final FormatStringAdapterMap adapterMap;
    private final String string;
    /**
     * Index of the next unread character; it only ever increases.
     */
    private int position = 0;

    public FormatStringReader(FormatStringAdapterMap adapterMap, String string)
    {
        this.adapterMap = adapterMap;
        this.string = string;
    }

    public FormatStringReader(String string)
    {
        this(FormatStringAdapterMap.DEFAULT_ADAPTER_MAP, string);
    }

    public boolean hasNext()
    {
        return position < string.length();
    }

    public char peekChar() throws StringFormatException {
        if (!hasNext())
        {
            throw new EndOfStringException("End of string has been reached.");
        }

        return string.charAt(position);
    }

    /**
     * Scans from the current position without advancing it. It returns the text before the first
     * terminateBefore, or the rest of the string if the character is absent.
     */
    public String peekString(char terminateBefore) {

        StringBuilder sb = new StringBuilder();
        int tempPosition = position;
        while (tempPosition < string.length() && string.charAt(tempPosition) != terminateBefore) {
            sb.append(string.charAt(tempPosition++));
        }
        return sb.toString();
    }

    public char nextChar() throws StringFormatException {
        if (position >= string.length())
        {
            throw new EndOfStringException("End of string has been reached.");
        }

        return string.charAt(position++);
    }

    /**
     * Reports the integer that follows an opening '<', '[', '(' or '{' without consuming anything.
     * For example, "[12..." returns 12 and leaves the position on '['.
     */
    public int peekType() throws StringFormatException {
        if (!hasNext())
        {
            throw new EndOfStringException("End of string has been reached.");
        }

        // The lookahead runs on a throwaway copy at the same position. The copy is built with the
        // default adapter map rather than this reader's map.
        FormatStringReader copy = new FormatStringReader(string);
        copy.position = position;

        char opener = copy.nextChar();
        if (   opener != '<'
            && opener != '['
            && opener != '('
            && opener != '{'
            )
        {
            throw new MalformedStringException("Unrecognized opening character: " + opener);
        }

        return copy.nextInt();
    }

    /**
     * Fails before consuming anything if fewer than length characters remain.
     */
    public String nextString(int length) throws StringFormatException {
        if (position + length > string.length())
        {
            throw new EndOfStringException("End of string has been reached.");
        }

        String s = string.substring(position, position + length);
        position += length;
        return s;
    }

    /**
     * Stops before terminateBefore and leaves it unread; if the character never appears, the rest
     * of the string is returned.
     */
    public String nextString(char terminateBefore) throws StringFormatException {
        StringBuilder sb = new StringBuilder();
        while (hasNext() && peekChar() != terminateBefore)
        {
            sb.append(nextChar());
        }
        return sb.toString();
    }

    public String remaining() throws StringFormatException {
        StringBuilder sb = new StringBuilder();
        while (hasNext())
        {
            sb.append(nextChar());
        }

        return sb.toString();
    }

    /**
     * Throws when the exact class has no entry, so getAdapter below never returns null here.
     */
    public <T> T nextObject(Class<T> classOfObject) throws StringFormatException {
        if (!adapterMap.contains(classOfObject))
        {
            throw new StringFormatException("No adapter found for object " + classOfObject);
        }

        FormatStringAdapter<T> adapter = adapterMap.getAdapter(classOfObject);
        return adapter.read(this);
    }

    public ObjectID nextObjectID() throws StringFormatException {
        return nextObject(ObjectID.class);
    }

    public SourceID nextSourceID() throws StringFormatException {
        return nextObject(SourceID.class);
    }

    public InterfaceID nextInterfaceID() throws StringFormatException {
        return nextObject(InterfaceID.class);
    }

    public long nextLong() throws StringFormatException {
        return nextObject(Long.class);
    }

    public int nextInt() throws StringFormatException {
        // The Long is narrowed by a plain cast. For example, 4294967297 (2^32 + 1) becomes 1.
        long v = nextObject(Long.class);
        return (int)v;
    }

    /**
     * The map is bypassed and the class argument only fixes T, which lets a caller choose one of
     * several text forms for a type.
     */
    public <T> T nextObject(Class<T> classOfObject, FormatStringAdapter<T> adapter) throws StringFormatException {
        return adapter.read(this);
    }
}
