package com.valvotia.dof.core.security.cipher;

import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.security.Cryptography;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CCMCipher {
	private static final int CCM_BLOCK_LENGTH = 16;

	private final BlockCipher cipher;
	private final int macLength;

	/**
	 * Creates a new CCM cipher.
	 * @param cipher
	 * @param macLength the length of the mac in bytes
	 */
	public CCMCipher(BlockCipher cipher, int macLength) {
		// The nonce length sets q = 15 - N.length, the size of the length and counter fields; the
		// MAC length goes into the B0 flags as (t - 2) / 2.
		this.cipher = cipher;
		this.macLength = macLength;
	}

	/**
	 * Encrypts plaintext and appends the MAC.
	 *
	 * @param N nonce; the counter field takes the remaining 15 - N.length bytes of a block
	 * @param A additional authentication data; its length is encoded in front of it (2 bytes if shorter than 65280, otherwise 0xFF, 0xFE and 4 length bytes)
	 * @param P the plaintext, X1x2xXM, the last block and only the last block can be a fractional block. Each block length is fixed with size of 16 bytes.
	 * @return CX1xCX2x...xCXM, CT. Concatenation of the encrypted blocks and the MAC
	 */
	public byte[] generateEncrypt(final byte[] N, final byte[] A, final byte[] P) {
		// B = B0, B1, B2, ..., BR
		final byte[][] B = formatInputData(N, A, P, macLength);
		// the last block of B
		final int r = B.length - 1;
		// Y = Y0, Y1, ..., Yr
		final byte[][] Y = new byte[B.length][CCM_BLOCK_LENGTH];
		// CBC-MAC over B0, the padded A blocks and the padded P blocks; only the first macLength
		// bytes of the last Y are kept as the tag.
		Y[0] = cipher.encrypt(B[0]);
		for(int i = 1; i <= r; i++) {
			Y[i] = cipher.encrypt(Cryptography.xor(B[i], Y[i - 1]));
		}
		// T = left(Yr, Tlen)
		final byte[] T = Arrays.copyOf(Y[r], macLength);
		// i=0...m, where m = ceil(Plen / 16)
		final int m = computeM(P.length);
		// S_0, S_1, ..., S_m
		final byte[][] ctr = computeCounterBlocks(N, m);

		// S[0] masks the tag and S[1..m] mask the plaintext, so the counter blocks run from 0 to
		// m.
		final byte[][] S = new byte[ctr.length][CCM_BLOCK_LENGTH];
		for(int j = 0; j <= m; j++) {
			S[j] = cipher.encrypt(ctr[j]);
		}
		// S = S1 x S2 x ... x Sm, note that S[0] is j = 0
		final PacketWriter pw = new PacketWriter(ctr.length * CCM_BLOCK_LENGTH);
		for(int i = 1; i < S.length; i++) {
			pw.putBytes(S[i]);
		}
		final byte[] St = pw.getBytes();
		// CP = XOR(P, St), where P = P1xP2x...xPM,
		final byte[] PxorS = Cryptography.xor(P, St);
		// CT = XOR(T, S0)
		final byte[] TxorS0 = Cryptography.xor(T, S[0]);
		// Output is the masked plaintext followed by macLength bytes of masked tag.
		return Cryptography.concat(PxorS, TxorS0);
	}

	/**
	 * Decrypts ciphertext and verifies its MAC. The ciphertext must be longer than the MAC length.
	 *
	 * @param N nonce; the counter field takes the remaining 15 - N.length bytes of a block
	 * @param A additional authentication data; its length is encoded in front of it (2 bytes if shorter than 65280, otherwise 0xFF, 0xFE and 4 length bytes)
	 * @param C the encrypted blocks followed by the MAC
	 * @return P = P1xP2x...xPM
	 * @throws InvalidException if the given AEAD data is invalid. No plaintext can be returned.
	 */
	public byte[] decryptVerify(final byte[] N, final byte[] A, final byte[] C) throws InvalidException {
		// Total ciphertext length must be greater than MAC length.
		if(C.length <= macLength) {
			// The ciphertext must hold at least one byte beyond the tag.
			throw new InvalidException("Clen < Tlen");
		}
		// i=0...m, where m = ceil(Plen / 16), Plen = Clen - Tlen (plaintext length)
		final int m = computeM(C.length - macLength);
		// S_0, S_1, ..., S_m
		final byte[][] ctr = computeCounterBlocks(N, m);
		// generate key streams
		final byte[][] S = new byte[ctr.length][CCM_BLOCK_LENGTH];
		// Uses the same counter blocks as encryption, so the same S[0] unmasks the tag.
		for(int j = 0; j <= m; j++) {
			S[j] = cipher.encrypt(ctr[j]);
		}
		// St = S1 x S2 x ... x Sm, note that S0 is at j=0, so we exclude it
		final PacketWriter pw = new PacketWriter(ctr.length * CCM_BLOCK_LENGTH);
		for(int i = 1; i < S.length; i++) {
			pw.putBytes(S[i]);
		}
		final byte[] St = pw.getBytes();
		// CP = C - last Tlen bytes
		final byte[] CP = Arrays.copyOf(C, C.length - macLength);
		// CT = last Tlen bytes of C
		final byte[] CT = new byte[macLength];
		System.arraycopy(C, C.length - macLength, CT, 0, macLength);
		// P = XOR(CP, St)
		final byte[] P = Cryptography.xor(CP, St);
		// T = XOR(CT, S0)
		final byte[] T = Cryptography.xor(CT, S[0]);
		// B = B0, B1, B2, ..., BR
		final byte[][] B = formatInputData(N, A, P, macLength);
		// the last block of B
		final int r = B.length - 1;
		// Y = Y0, Y1, ..., Yr
		final byte[][] Y = new byte[B.length][CCM_BLOCK_LENGTH];
		// The tag is recomputed over the decrypted plaintext, so P is returned only after it
		// matches.
		Y[0] = cipher.encrypt(B[0]);
		for(int i = 1; i <= r; i++) {
			Y[i] = cipher.encrypt(Cryptography.xor(B[i], Y[i - 1]));
		}
		// Yr = left(Yr, Tlen)
		final byte[] Yr = Arrays.copyOf(Y[r], macLength);
		// Yr == T else FALSE
		if(!MessageDigest.isEqual(T, Yr)) {
			throw new InvalidException("T != Yr");
		}
		return P;
	}

	/**
	 * Compute m = ceil(Plen / 16), basically just (plaintext_length + 15) / 16
	 * @param plainTextLength Plen
	 * @return m
	 */
	private static int computeM(int plainTextLength) {
		// For example, 17 bytes give m = 2 and 0 bytes give m = 0, leaving only S[0] for the tag.
		return (plainTextLength + CCM_BLOCK_LENGTH - 1) / CCM_BLOCK_LENGTH;
	}

	/**
	 * Compute Ctr_i = Flags x N x i, where flags is (q-1)
	 * @param nonce
	 * @param m
	 * @return
	 */
	private static byte[][] computeCounterBlocks(final byte[] nonce, final int m) {
		// Ctr_0, Ctr_1, ..., Ctr_m
		final byte[][] ctr = new byte[m + 1][CCM_BLOCK_LENGTH];
		// q = 15 - N_LENGTH
		final int q = 15 - nonce.length;
		// Counter block flags hold only q - 1. For a 13-byte nonce, q = 2 and the flag is 1.
		final byte flag = (byte)(q - 1);
		for(int i = 0; i <= m; i++) {
			// Each counter block is flag, nonce, then i in q bytes, 16 bytes in all.
			ctr[i] = new PacketWriter(1 + nonce.length + q)
					.putByte(flag).putBytes(nonce).putValue(i, q).getBytes();
		}
		return ctr;
	}

	/**
	 * Produces the formatted input data for CCM.
	 * @param N
	 * @param A
	 * @param P
	 * @param macLength
	 */
	private static byte[][] formatInputData(final byte[] N, final byte[] A, final byte[] P, int macLength) {
		// the encoded length of the additional authentication data, placed in front of it
		final byte[] buffA;
		// Lengths below 0xFF00 take 2 bytes. Longer ones take the 0xFF 0xFE marker followed by a
		// 4-byte length.
		if(A.length < 0xFF00) {
			// write a regular length
			buffA = new PacketWriter(2).putShort(A.length).getBytes();
		} else {
			// write a 0xFFFE, and then last 4 bytes as the length
			buffA = new PacketWriter(6).putByte(0xFF).putByte(0xFE).putInt(A.length).getBytes();
		}
		// pad the encoded length and A such that it is multiple of 16 bytes
		final byte[] aAndA = Cryptography.concat(buffA, A);
		// The length prefix and A are padded together with zeros. A 5-byte A gives 7 bytes, which
		// pad to 16.
		final byte[] ap = Arrays.copyOf(aAndA, roundUpToMultiple(aAndA.length, CCM_BLOCK_LENGTH));
		// pad P such that it is multiple of 16 bytes
		final byte[] pp = Arrays.copyOf(P, roundUpToMultiple(P.length, CCM_BLOCK_LENGTH));
		// length of plainText in the smallest number of bytes
		final int q = 15 - N.length;
		// T is the MAC
		final int t = macLength;
		// write the flags byte for B0, the Adata flag is always set
		final byte flags = (byte)(0b01000000 | (((t - 2) / 2) << 3) | (q - 1));
		// write out B0, note that B0 is a flags byte (1 bytes), the nonce (15 - q) bytes, then q bytes for the plaintext length
		final byte[] B0 = new PacketWriter(1 + N.length + q)
				.putByte(flags).putBytes(N).putValue(P.length, q).getBytes();
		// now produce each AX block
		final List<byte[]> AX = splitIntoBlocks(ap, CCM_BLOCK_LENGTH);
		// now produce each PX block
		final List<byte[]> PX = splitIntoBlocks(pp, CCM_BLOCK_LENGTH);
		// this is B = B0, B1, B2, ..., BR
		final byte[][] B = new byte[1 + AX.size() + PX.size()][CCM_BLOCK_LENGTH];
		// put out B0, AX, and PX to out
		int i = 0;
		// Order is B0, then the A blocks, then the P blocks. CBC-MAC depends on this order.
		B[i++] = B0;
		for(final byte[] abx : AX) {
			B[i++] = abx;
		}
		for(final byte[] pbx : PX) {
			B[i++] = pbx;
		}
		return B;
	}

	/**
	 * Rounds v up to the nearest multiple.
	 * @param v
	 * @param multiple
	 * @return
	 */
	private static int roundUpToMultiple(int v, int multiple) {
		// For example, 18 rounds to 32 and 0 stays 0, so an empty P adds no blocks.
		return ((v + multiple - 1) / multiple) * multiple;
	}

	/**
	 * Splits a byte array into the given blocks.
	 * @param buff
	 * @param blen
	 * @return
	 */
	private static List<byte[]> splitIntoBlocks(final byte[] buff, final int blen) {
		final List<byte[]> l = new ArrayList<>();
		// A trailing partial block is dropped; callers pad to a multiple of blen first.
		for(int i = 0; i < buff.length / blen; i++) {
			final byte[] o = new byte[blen];
			System.arraycopy(buff, i * blen, o, 0, blen);
			l.add(o);
		}
		return l;
	}

	/**
	 * The exception for when the encrypted inputted data (CT, or Clen) is invalid.
	 */
	public static class InvalidException extends Exception {
		private static final long serialVersionUID = 1L;

		public InvalidException() {
			super();
		}

		public InvalidException(String message) {
			super(message);
		}

		public InvalidException(String message, Throwable t) {
			super(message, t);
		}

		public InvalidException(Throwable t) {
			super(t);
		}
	}
}
