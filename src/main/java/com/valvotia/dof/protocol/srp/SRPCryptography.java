/*
 * Supplies the arithmetic and hashing for a password-based key exchange, as static helpers:
 * verifier, ephemeral public values, the shared secret on each side, confirmation hashes and a
 * masked session key. Big-number helpers read every byte array as unsigned big-endian and write
 * results back padded to the width of N. Each hash is SHA-256 over its inputs fed in argument
 * order, so both sides must pass the same values in the same order. The two S overloads reach the
 * same value when their inputs come from matching runs of the exchange.
 */
package com.valvotia.dof.protocol.srp;

import com.valvotia.dof.protocol.ProtocolUtil;
import com.valvotia.dof.protocol.security.Cryptography;
import com.valvotia.dof.protocol.security.Encryptor;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SRPCryptography {
	
	public static final byte[] g = ProtocolUtil.hexStringToBytes("02");
	/**
	 * Every modular result below is padded to N.length bytes, so the width of this constant sets
	 * the width of v, A, B, S and w.
	 */
	public static final byte[] N = ProtocolUtil.hexStringToBytes("EEAF0AB9ADB38DD69C33F80AFA8FC5E86072618775FF3C0B9EA2314C9C256576D674DF7496EA81D3383B4813D692C6E0E0D5D8E250B98BE48E495C1D6089DAD15DC7D7B46154D6B6CE8EF4AD69B15D4982559B297BCF1885C529F566660E57EC68EDBC3C05726CC02FD4CBF4976EAA9AFD5138FE8376435B9FC61D2FC0EB06E3");
	
	/**
	 * Byte length of the random salt and of the private exponents a and b.
	 */
	private static final int  RND_LENGTH = 32;


	/**
	 * Feeds each array into one digest in turn, so sha(p, q) hashes p followed directly by q, with
	 * no separators or lengths between them.
	 */
	public static byte[] sha(byte[] ... message) {
		MessageDigest digest = getHash();
		for (byte[] m : message)
			digest.update(m);
		return digest.digest();
	}
	
	
	public static byte[] s() {
		return Cryptography.random(RND_LENGTH);
	}
	
	/**
	 * Find partial x, it's a sha(ID, PASS)
	 */
	public static byte[] partial_x(byte[] ID, byte[] PASS) {
		return sha(ID, PASS);
	}
	
	/**
	 * Find private key x, it's a sha(s, partial_x)
	 */
	public static byte[] x(byte[] s, byte[] partial_x) {
		return sha(s, partial_x);
	}
	
	/**
	 * Verifier g^x mod N; the same computation as A, with x as the exponent.
	 */
	public static byte[] v(byte[] g, byte[] x, byte[] N) {
		BigInteger _g = new BigInteger(1, g);
		BigInteger _x = new BigInteger(1, x);
		BigInteger _N = new BigInteger(1, N);
		return toUnsignedBytes(_g.modPow(_x, _N), N.length);
	}
	
	public static byte[] a() {
		return Cryptography.random(RND_LENGTH);
	}
	
	public static byte[] A(byte[] g, byte[] a, byte[] N) {
		BigInteger _g = new BigInteger(1, g);
		BigInteger _a = new BigInteger(1, a);
		BigInteger _N = new BigInteger(1, N);
		return toUnsignedBytes(_g.modPow(_a, _N), N.length);
	}
	
	public static byte[] b() {
		return Cryptography.random(RND_LENGTH);
	}
	
	/**
	 * Computes (3v + g^b) mod N. Small example: N=23, g=2, v=5, b=3 gives 15 + 8 = 23, which
	 * reduces to 0, the value the client-side S rejects.
	 */
	public static byte[] B(byte[] v, byte[] g, byte[] b, byte[] N) {
		BigInteger _v = new BigInteger(1,v);
		BigInteger _g = new BigInteger(1, g);
		BigInteger _b = new BigInteger(1, b);
		BigInteger _N = new BigInteger(1, N);
		
		BigInteger _vx3  = _v.multiply(BigInteger.valueOf(3L));
		BigInteger _gmodPowbN  = _g.modPow(_b, _N);
		BigInteger sum = _vx3.add(_gmodPowbN);
		return toUnsignedBytes(sum.mod(_N), N.length);
	}
	
	public static byte[] u(byte[] A, byte[] B) {
		return sha(A, B);
	}
	
	/**
	 * Server-side secret (A * v^u)^b mod N. An A that is a multiple of N makes the product 0 mod
	 * N, so S would be 0 whatever the password; such an A is rejected.
	 */
	public static byte[] S(byte[] A, byte[] v, byte[] u, byte[] N, byte[] b) {
		BigInteger _A = new BigInteger(1, A);
		BigInteger _v = new BigInteger(1, v);
		BigInteger _u = new BigInteger(1, u);
		BigInteger _N = new BigInteger(1, N);
		BigInteger _b = new BigInteger(1, b);
		if (_A.mod(_N).signum() == 0) {
			throw new IllegalArgumentException("A mod N == 0");
		}
		BigInteger _v_exp_u = _v.modPow(_u, _N);
		BigInteger _S = _A.multiply(_v_exp_u).modPow(_b, _N);
		return toUnsignedBytes(_S, N.length);
	}
	
	public static byte[] K_SRP(byte[] S) {
		return sha(S);
	}
	
	/**
	 * Returns N - (g^x mod N), which is -v mod N; adding 3w to B in the client-side S cancels the
	 * 3v term that B carries.
	 */
	public static byte[] w(byte[] N, byte[] g, byte[] x) {
		BigInteger _N = new BigInteger(1, N);
		BigInteger _g = new BigInteger(1, g);
		BigInteger _x = new BigInteger(1, x);
		BigInteger _gmodPowxN = _g.modPow(_x, _N);
		return toUnsignedBytes(_N.subtract(_gmodPowxN),N.length);
	}
	
	/**
	 * Client-side secret (B + 3w)^(a + u*x) mod N. Since B + 3w equals g^b mod N, the result is
	 * g^(b(a+ux)), the same as the server's (g^a * g^(xu))^b.
	 */
	public static byte[] S(byte[] B, byte[] w, byte[] a, byte[] u, byte[] x, byte[] N) {
		BigInteger _B = new BigInteger(1, B);
		BigInteger _w = new BigInteger(1, w);
		BigInteger _a = new BigInteger(1, a);
		BigInteger _u = new BigInteger(1, u);
		BigInteger _x = new BigInteger(1, x);
		BigInteger _N = new BigInteger(1, N);
		if (_B.mod(_N).signum() == 0) {
			throw new IllegalArgumentException("B mod N == 0");
		}
		BigInteger _wx3  = _w.multiply(BigInteger.valueOf(3L));
		BigInteger _Bplus3w = _B.add(_wx3);
		// The exponent a + u*x is not reduced; modPow takes the full-size value.
		BigInteger _uxx = _u.multiply(_x);
		BigInteger _aplusuxx = _a.add(_uxx);
		return toUnsignedBytes((_Bplus3w.modPow(_aplusuxx,_N)), N.length);
	}
	
	public static byte[] VALID_A(byte[] A, byte [] B, byte[] S) {
		return sha(A, B, S);
	}
	
	/**
	 * Binds the session values to VALID_A, K_SHARED and D in one hash; every argument changes the
	 * result.
	 */
	public static byte[] VALID_B(byte[] A, byte [] VALID_A, byte[] S, byte[] K_SHARED, byte[] D) {
		return sha(
				A, 
				VALID_A, 
				S, 
				K_SHARED,
				D);
	}
	
	/**
	 * XORs the encryption of VALID_B under K_SRP with K_SHARED. K_SHARED below applies the same
	 * XOR with KEY, so when both calls get the same encrypted block, each method undoes the other.
	 */
	public static byte[] KEY(Encryptor encryptor, byte[] K_SRP, byte[] VALID_B, byte[] K_SHARED) {
		byte [] encrypted = Cryptography.encrypt(encryptor, K_SRP, VALID_B);
		return Cryptography.xor(encrypted, K_SHARED);
	}
	
	public static byte[] K_SHARED(Encryptor encryptor, byte[] KEY, byte[] K_SRP, byte[] VALID_B) {
		byte [] encrypted = Cryptography.encrypt(encryptor, K_SRP, VALID_B);
		return Cryptography.xor(encrypted, KEY);
	}

	private static byte[] toUnsignedBytes(BigInteger bigInt, int length) {
		// Drop the leading sign byte of the two's complement form, then pad to length
		byte[] bytes = bigInt.toByteArray();
		byte[] ubytes;
		
		// Example: 128 as toByteArray is [0x00, 0x80]; the first byte is zero and the second has
		// its top bit set, so only [0x80] is kept. A lone zero byte for the value 0 stays as it
		// is.
		if (bytes.length > 1 && bytes[0] == 0x00 && (bytes[1] & 0x80) > 0) {
			ubytes = new byte[bytes.length - 1];
			System.arraycopy(bytes, 1, ubytes, 0, bytes.length - 1);
		} else {
			ubytes = bytes;
		}
		
		return Cryptography.pad(length, ubytes);
	}
	
	/**
	 * A new digest instance per call, so separate sha calls share no digest state.
	 */
	private static MessageDigest getHash() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 not supported.", e);
		}
	}
	
}
