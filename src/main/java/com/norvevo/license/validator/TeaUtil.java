/*
 * Converts text to and from a hex string with a fixed-key 64-bit block cipher. Encryption pads the
 * UTF-8 bytes to whole 8-byte blocks, runs 32 rounds per block on two big-endian ints, and writes
 * each block as 16 hex digits; decryption reverses these steps and strips the padding.
 */
package com.norvevo.license.validator;

import java.nio.charset.StandardCharsets;

/**
 * License 文件数据格式：TEA 分组加密（UTF-8 文本，PKCS#5 填充），结果为十六进制文本
 */
public class TeaUtil {

	private static final int DELTA = 0x9E3779B9;

	private static final int[] KEY = { 0x4E6F7276, 0x65766F4C, 0x6963656E, 0x73655445 };

	public static String encryptByTea(String text) {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		// Padding always adds 1 to 8 bytes, each equal to the count: 5 bytes of text get 3 bytes
		// of value 3, and 8 bytes get a full extra block of 8s.
		int pad = 8 - data.length % 8;
		byte[] block = new byte[data.length + pad];
		System.arraycopy(data, 0, block, 0, data.length);
		for (int i = data.length; i < block.length; i++) {
			block[i] = (byte) pad;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < block.length; i += 8) {
			int[] v = { readInt(block, i), readInt(block, i + 4) };
			int sum = 0;
			for (int n = 0; n < 32; n++) {
				sum += DELTA;
				v[0] += ((v[1] << 4) + KEY[0]) ^ (v[1] + sum) ^ ((v[1] >>> 5) + KEY[1]);
				v[1] += ((v[0] << 4) + KEY[2]) ^ (v[0] + sum) ^ ((v[0] >>> 5) + KEY[3]);
			}
			// %08x keeps leading zeros, so each block is exactly 16 hex characters, which
			// decryption relies on.
			sb.append(String.format("%08x%08x", v[0], v[1]));
		}
		return sb.toString();
	}

	public static String decryptByTea(String text) {
		String hex = text.trim();
		if (hex.length() == 0 || hex.length() % 16 != 0) {
			throw new IllegalArgumentException("不是有效的加密数据");
		}
		byte[] block = new byte[hex.length() / 2];
		for (int i = 0; i < hex.length(); i += 16) {
			// Parsing as a long and casting back lets values above 7fffffff, which parseInt would
			// reject, become negative ints.
			int[] v = { (int) Long.parseLong(hex.substring(i, i + 8), 16), (int) Long.parseLong(hex.substring(i + 8, i + 16), 16) };
			// Starts from the sum the encryption loop ends with, since int overflow wraps the same
			// way in both directions.
			int sum = DELTA * 32;
			for (int n = 0; n < 32; n++) {
				v[1] -= ((v[0] << 4) + KEY[2]) ^ (v[0] + sum) ^ ((v[0] >>> 5) + KEY[3]);
				v[0] -= ((v[1] << 4) + KEY[0]) ^ (v[1] + sum) ^ ((v[1] >>> 5) + KEY[1]);
				sum -= DELTA;
			}
			writeInt(block, i / 2, v[0]);
			writeInt(block, i / 2 + 4, v[1]);
		}
		// Only the last byte is checked and it must be 1 to 8; the other padding bytes are not
		// compared.
		int pad = block[block.length - 1];
		if (pad < 1 || pad > 8) {
			throw new IllegalArgumentException("不是有效的加密数据");
		}
		return new String(block, 0, block.length - pad, StandardCharsets.UTF_8);
	}

	private static int readInt(byte[] b, int i) {
		return ((b[i] & 0xFF) << 24) | ((b[i + 1] & 0xFF) << 16) | ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
	}

	private static void writeInt(byte[] b, int i, int v) {
		b[i] = (byte) (v >>> 24);
		b[i + 1] = (byte) (v >>> 16);
		b[i + 2] = (byte) (v >>> 8);
		b[i + 3] = (byte) v;
	}
}
