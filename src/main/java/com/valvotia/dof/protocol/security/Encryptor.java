package com.valvotia.dof.protocol.security;

/**
 * This encrypts whole 16-byte blocks under a 32-byte key.
 */
public interface Encryptor
{
    /**
     * @param key 256 bit (32 byte) key
     * @param message plaintext, a multiple of 16 bytes
     * @return encrypted byte array
     */
    byte[] encrypt(byte[] key, byte[] message);
    
}
