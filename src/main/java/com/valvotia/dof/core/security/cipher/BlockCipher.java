/*
 * Defines the block cipher that callers encrypt and decrypt with, and finds implementations
 * through Java's ServiceLoader. create first picks a factory for the algorithm, then checks that
 * the factory accepts the requested strength, and only then asks it to build a cipher from the
 * key.
 */
package com.valvotia.dof.core.security.cipher;

import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.security.CipherStrength;

import java.util.Iterator;
import java.util.ServiceLoader;

public abstract class BlockCipher {
	public abstract byte[] encrypt(byte[] block);
	public abstract byte[] decrypt(byte[] message);
	public abstract CipherAlgorithm getAlgorithm();
	public abstract CipherStrength getStrength();
	public abstract int getBlockSize();

	public static BlockCipher create(CipherAlgorithm algorithm, CipherStrength strength, byte[] key) {
		BlockCipherFactory f = getFactory(algorithm);
		// The factory is chosen before the strength is checked. If the chosen factory does not
		// support the strength, the call fails, even when another factory might support it.
		if(!f.isSupported(strength)) {
			throw new UnsupportedOperationException("Cipher strength " + strength + " not supported by algorithm " + algorithm);
		}
		return f.create(strength, key);
	}
	
	public static BlockCipherFactory getFactory(CipherAlgorithm algorithm) {
		// The providers are loaded again on every call, so each lookup sees whatever factories are
		// on the classpath at that moment.
		ServiceLoader<BlockCipherFactory> loader = ServiceLoader.load(BlockCipherFactory.class);
		Iterator<BlockCipherFactory> iterator = loader.iterator();
		BlockCipherFactory best = null;
		while(iterator.hasNext()) {
			BlockCipherFactory f = iterator.next();
			if(f.getAlgorithm() != algorithm) {
				continue;
			}
			if(!f.isSupported()) {
				continue;
			}
			// Among factories for this algorithm that report support, the one whose highest
			// strength has the smallest CipherStrength ID is kept. On a tie, the first one found
			// stays.
			if(best == null || CipherStrength.getID(f.getHighestStrength()) < CipherStrength.getID(best.getHighestStrength())) {
				best = f;
			}
		}
		if(best == null) {
			throw new UnsupportedOperationException("Cipher algorithm " + algorithm + " not supported."); 
		}
		return best;
	}
}
