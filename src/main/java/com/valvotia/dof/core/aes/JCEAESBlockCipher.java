/*
 * Wraps the JCE AES cipher as a single-block cipher. The constructor checks the key length against
 * the requested strength, then builds one encrypting and one decrypting cipher in ECB mode without
 * padding. encrypt and decrypt each transform exactly one 16-byte block. Any chaining or padding
 * of longer data is left to callers of these block methods.
 */
package com.valvotia.dof.core.aes;

import com.valvotia.dof.core.security.cipher.BlockCipher;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.security.CipherStrength;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * {@link BlockCipher} implementation for AES. Requires security policy jars.
 */
public class JCEAESBlockCipher extends BlockCipher {

	/**
	 * The AES block size in bytes, which is 16 for every key length; encrypt and decrypt reject
	 * input of any other length.
	 */
	private static final int BLOCK_SIZE = 16;

	private final CipherStrength strength;
	private final Cipher encryptionCipher;
	private final Cipher decryptionCipher;

	/**
	 * Creates an AES cipher with the provided strength and key. The key length must
	 * match the strength.
	 * 
	 * @param strength
	 * @param key
	 */
	public JCEAESBlockCipher(CipherStrength strength, byte[] key) {
		// Each strength maps to its AES key size in bytes (256/8 = 32, 192/8 = 24, 128/8 = 16). A
		// strength not listed here passes with no length check.
		if (strength == CipherStrength._256 && key.length != 32)
			throw new IllegalArgumentException("strength == CipherStrength._256 && key.length != 32");
		if (strength == CipherStrength._192 && key.length != 24)
			throw new IllegalArgumentException("strength == CipherStrength._192 && key.length != 24");
		if (strength == CipherStrength._128 && key.length != 16)
			throw new IllegalArgumentException("strength == CipherStrength._128 && key.length != 16");

		this.strength = strength;

		// Create
		try {
			SecretKey secretKey = new SecretKeySpec(key, "AES");
			// ECB with NoPadding makes doFinal a raw one-block transform with no IV, so the same
			// two cipher objects serve every call.
			encryptionCipher = Cipher.getInstance("AES/ECB/NoPadding");
			decryptionCipher = Cipher.getInstance("AES/ECB/NoPadding");
			encryptionCipher.init(Cipher.ENCRYPT_MODE, secretKey);
			decryptionCipher.init(Cipher.DECRYPT_MODE, secretKey);
		} catch (Exception e) {
			// Any failure here, such as a key size the installed policy does not allow, surfaces
			// as an unchecked exception from the constructor.
			throw new IllegalStateException("JCE AES cipher not supported. Check security policy jars", e);
		}
	}

	@Override
	public int getBlockSize() {
		return BLOCK_SIZE;
	}

	@Override
	public byte[] encrypt(byte[] plaintext) {
		if (plaintext.length != BLOCK_SIZE)
			throw new IllegalStateException("plaintext.length != BLOCK_SIZE");

		try {
			// doFinal resets the cipher after each call, so each block is transformed on its own
			// with no state carried between calls.
			return encryptionCipher.doFinal(plaintext);
		} catch (Exception e) {
			throw new IllegalStateException("Failed to encrypt plaintext", e);
		}
	}

	@Override
	public byte[] decrypt(byte[] ciphertext) {
		if (ciphertext.length != BLOCK_SIZE)
			throw new IllegalStateException("plaintext.length != BLOCK_SIZE");

		try {
			return decryptionCipher.doFinal(ciphertext);
		} catch (Exception e) {
			throw new IllegalStateException("Failed to decrypt plaintext", e);
		}
	}

	@Override
	public CipherStrength getStrength() {
		return strength;
	}

	@Override
	public CipherAlgorithm getAlgorithm() {
		return CipherAlgorithm.AES;
	}

}
