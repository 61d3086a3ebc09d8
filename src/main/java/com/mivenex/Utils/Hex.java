/*
 * Turns bytes or byte-carrying chars into uppercase hex text, two digits each, and parses such
 * text back.
 */
package com.mivenex.Utils;

/**
 * Hex text (two uppercase digits per byte) to and from bytes; chars carry one byte each.
 */
public class Hex {
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		// The high nibble comes first; masking keeps the sign extension of negative bytes from
		// reaching the index.
		for (byte b : bytes) sb.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
		return sb.toString();
	}

	public static String char2hex(char[] bytes) {
		StringBuilder sb = new StringBuilder();
		// Only the low 8 bits of each char are written, so every char still yields exactly two
		// digits.
		for (char b : bytes) sb.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
		return sb.toString();
	}

	public static byte[] hexToBytes(String hex) {
		char[] cs = hex2char(hex);
		byte[] bytes = new byte[cs.length];
		for (int i = 0; i < cs.length; i++)
			bytes[i] = (byte) cs[i];
		return bytes;
	}

	public static char[] hex2char(String hex) {
		// Output length is the digit count halved, so an odd final digit is dropped.
		char[] cs = new char[hex.length() / 2];
		for (int i = 0; i < cs.length; i++)
			cs[i] = (char) (((Character.digit(hex.charAt(2 * i), 16) << 4) | Character.digit(hex.charAt(2 * i + 1), 16)) & 0xFF);
		return cs;
	}
}
