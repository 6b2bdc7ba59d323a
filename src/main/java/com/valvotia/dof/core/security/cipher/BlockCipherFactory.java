/*
 * Plug-in contract that BlockCipher's ServiceLoader lookup finds. It reports its algorithm, its
 * general and per-strength support, and its highest strength, and it builds ciphers from a key.
 */
package com.valvotia.dof.core.security.cipher;

import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.security.CipherStrength;

public interface BlockCipherFactory {
	public BlockCipher create(CipherStrength strength, byte[] key);
	public boolean isSupported();
	public boolean isSupported(CipherStrength strength);
	public CipherStrength getHighestStrength();
	public CipherAlgorithm getAlgorithm();
}
