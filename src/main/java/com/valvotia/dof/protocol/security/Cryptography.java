/*
 * Groups static byte-array helpers for the security protocol: random bytes from one shared
 * SecureRandom, concatenation, XOR, left zero padding, HMAC-SHA256, and a checked call into a
 * pluggable Encryptor. mac builds a fresh private HMACSHA256 for each call, feeds it each message
 * part in order, and finishes it once.
 */
package com.valvotia.dof.protocol.security;

import com.valvotia.dof.protocol.PacketWriter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

public class Cryptography
{
    private static final boolean DEBUG = false;
    
    private static final SecureRandom secureRandom = new SecureRandom();
    
    public static byte[] random(int length)
    {
        byte[] bytes = new byte[length];
        
        Cryptography.secureRandom.nextBytes(bytes);
        
        return bytes;
    }
    
    /**
     * Skips null arrays and sums the lengths first so the PacketWriter is sized exactly; concat(a,
     * null, b) gives the bytes of a followed by those of b.
     */
    public static byte[] concat(byte[]... bytes)
    {
        int length = 0;
        for (byte[] b : bytes)
            if (b != null)
                length += b.length;
        
        PacketWriter writer = new PacketWriter(length);
        
        for (byte[] b : bytes)
            if (b != null)
                writer.putBytes(b);
        
        return writer.getBytes();
    }
    
    /**
     * The result has the length of the shorter input, and the extra bytes of the longer one are
     * dropped; 3 bytes XOR 5 bytes gives 3 bytes.
     */
    public static byte[] xor(byte[] a, byte[] b)
    {
        int length = Math.min(a.length, b.length);
        byte[] result = new byte[length];
        
        for (int i = 0; i < length; i++)
            result[i] = (byte) (a[i] ^ b[i]);
        
        return result;
    }
    
    /**
     * Left-pads with zero bytes to exactly n bytes, so pad(4, {1, 2}) gives {0, 0, 1, 2}; a
     * message longer than n is rejected.
     */
    public static byte[] pad(int n, byte[] message)
    {
        if (message.length > n)
            throw new IllegalArgumentException("message.length > n");
        byte[] result = new byte[n];
        
        // copy the message to the end of the array
        System.arraycopy(message, 0, result, n - message.length, message.length);
        
        return result;
    }
    
    /**
     * Hashes the non-null message parts in order as if they were concatenated, so mac(alg, k, a,
     * b) equals mac(alg, k, concat(a, b)); any algorithm other than HMAC_SHA256 throws.
     */
    public static byte[] mac(SecureHashAlgorithm algorithm, byte[] key, byte[]... message)
    {
        if (algorithm != SecureHashAlgorithm.HMAC_SHA256)
            throw new IllegalStateException("Invalid secure hash algorithm: " + algorithm);
        
        HMACSHA256 mac = new HMACSHA256(key);
        
        for (byte[] m : message)
            mac.update(m);
            
        return mac.doFinal();
    }
    
    public static byte[] encrypt(Encryptor encryptor, byte[] key, byte[] message)
    {
        // Enforces the Encryptor contract before delegating: the key must be 32 bytes and the
        // message length a multiple of 16.
        if (key == null || key.length != 32 || message.length % 16 != 0)
            throw new IllegalArgumentException("Key or block size is incorrect.");
        
        return encryptor.encrypt(key, message);
    }
    
    /**
     * HMAC over SHA-256 with a 64-byte block. The constructor starts the inner hash with the inner
     * pad, update feeds it, and doFinal finishes the inner and then the outer hash. Afterwards the
     * digest no longer holds the inner pad, so each instance yields one MAC only.
     */
    private static class HMACSHA256
    {
        private static final byte iPad = 0x36;
        private static final byte oPad = 0x5C;
        private static final int blockSize = 64;
        private static final int digestSize = 32;
        
        private final byte[] kxiPad = new byte[blockSize];
        private final byte[] kxoPad = new byte[blockSize];
        
        private final MessageDigest shaDigest;
    
        public HMACSHA256(byte[] key)
        {
            try
            {
                shaDigest = MessageDigest.getInstance("SHA-256");
                
                byte[] temp = Arrays.copyOf(key, key.length);
                
                // Hashes keys longer than the 64-byte block down to 32 bytes; shorter keys are
                // zero-filled to 64 bytes below.
                if(temp.length > blockSize)
                {
                    temp = shaDigest.digest(temp);
                }
                
                if(temp.length < blockSize)
                {
                    System.arraycopy(temp, 0, kxiPad, 0, temp.length);
                    Arrays.fill(kxiPad, temp.length, kxiPad.length, (byte)0);
                }
                else
                {
                    System.arraycopy(temp, 0, kxiPad, 0, temp.length);
                }
                
                System.arraycopy(kxiPad, 0, kxoPad, 0, kxiPad.length);
                
                for(int i = 0; i < blockSize; ++i)
                {
                    kxiPad[i] ^= iPad;
                    kxoPad[i] ^= oPad;
                }
                
                shaDigest.reset();
                shaDigest.update(kxiPad);
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new IllegalStateException("SHA-256 not supported.", e);
            }
        }
    
    
        public void update(byte[] b)
        {
            shaDigest.update(b);
        }
    
        public byte[] doFinal()
        {
            byte[] temp = shaDigest.digest();
    
            shaDigest.update(kxoPad);
            shaDigest.update(temp);
    
            return shaDigest.digest();
        }
        
    }
}
