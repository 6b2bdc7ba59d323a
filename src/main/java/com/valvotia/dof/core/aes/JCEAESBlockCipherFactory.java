/*
 * Produces AES block ciphers after checking which key length the installed JCE policy allows.
 * isSupported, isSupported(strength) and getHighestStrength all compare against
 * Cipher.getMaxAllowedKeyLength. create cuts the supplied key to the size for the strength before
 * building a JCEAESBlockCipher. A warning is logged when the class loads if 256-bit keys are not
 * allowed.
 */
package com.valvotia.dof.core.aes;

import com.valvotia.dof.core.security.cipher.BlockCipher;
import com.valvotia.dof.core.security.cipher.BlockCipherFactory;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.security.CipherStrength;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JCEAESBlockCipherFactory implements BlockCipherFactory {

	private static final Logger logger = LoggerFactory.getLogger(JCEAESBlockCipherFactory.class);

	static {
		// Runs once at class initialization, so the warning appears at most once per class loader.
		if (getMaxKeyLength() < 256) {
			if (logger.isWarnEnabled()) {
				logger.warn("256-bit key length not allowed by JCE. Check security policy jars.");
			}
		}
	}

	@Override
	public boolean isSupported() {
		// Reports AES as supported only when the full 256-bit strength is allowed, so create
		// refuses even 128-bit keys under a policy capped lower.
		return getMaxKeyLength() >= 256;
	}

	@Override
	public BlockCipher create(CipherStrength strength, byte[] key) {
		if (key == null)
			throw new IllegalArgumentException("key == null");
		if (!isSupported())
			throw new IllegalStateException("AES is not supported");
		if (!isSupported(strength))
			throw new IllegalArgumentException("Strenth not supported: " + strength);

		return new JCEAESBlockCipher(strength, truncateKey(strength, key));
	}

	@Override
	public CipherAlgorithm getAlgorithm() {
		return CipherAlgorithm.AES;
	}

	@Override
	public CipherStrength getHighestStrength() {
		int keyLength = getMaxKeyLength();
		// Picks the largest strength within the limit; for example, a limit of 128 gives _128. A
		// limit under 128, or 0 when AES is unavailable, gives null.
		return keyLength >= 256 ? CipherStrength._256
				: keyLength >= 192 ? CipherStrength._192 : keyLength >= 128 ? CipherStrength._128 : null;
	}

	@Override
	public boolean isSupported(CipherStrength strength) {
		int keyLength = getMaxKeyLength();

		boolean supported = true;
		switch (strength) {
		case _128:
			if (keyLength < 128)
				supported = false;
			break;
		case _192:
			if (keyLength < 192)
				supported = false;
			break;
		case _256:
			if (keyLength < 256)
				supported = false;
			break;
		default:
			supported = false;
		}

		return supported;
	}

	/**
	 * Keeps the first 16, 24 or 32 bytes of the key, with the else branch covering _256. A longer
	 * key, for example 48 bytes at _256, is cut to its first 32, and a shorter one is rejected.
	 */
	private static byte[] truncateKey(CipherStrength strength, byte[] key) {
		int length;
		if (strength == CipherStrength._128)
			length = 128 / 8;
		else if (strength == CipherStrength._192)
			length = 192 / 8;
		else
			length = 256 / 8;

		if (key.length < length)
			throw new IllegalArgumentException("key too short for strength: " + strength);

		return Arrays.copyOf(key, length);
	}

	private static int getMaxKeyLength() {
		int maxKeyLength = 0;

		try {
			// Returns the largest AES key size in bits that the policy allows, which is
			// Integer.MAX_VALUE when unlimited. A missing algorithm leaves 0, which makes every
			// strength unsupported.
			maxKeyLength = Cipher.getMaxAllowedKeyLength("AES");
		} catch (NoSuchAlgorithmException e) {
		}

		return maxKeyLength;
	}

}
