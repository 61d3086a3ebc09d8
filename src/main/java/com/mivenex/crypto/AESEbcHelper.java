package com.mivenex.crypto;

import com.mivenex.Utils.Hex;
import com.mivenex.Utils.SpUtil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB of a hex string with the key SpUtil holds. The AES-128 key is the MD5 of the key text,
 * so a key of any length works. Whole 16-byte blocks go without padding, others with PKCS5.
 */
public class AESEbcHelper {
	public static String encrypt(String plain) {
		try {
			byte[] data = Hex.hexToBytes(plain);
			byte[] key = MessageDigest.getInstance("MD5").digest(SpUtil.getInstance().getBtKey().getBytes(StandardCharsets.UTF_8));
			// NoPadding keeps whole-block input the same length: 16 bytes in give 16 out, while 20
			// bytes are padded to 32.
			Cipher cipher = Cipher.getInstance(data.length % 16 == 0 ? "AES/ECB/NoPadding" : "AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return Hex.bytesToHex(cipher.doFinal(data));
		} catch (GeneralSecurityException e) {
			// Any cipher or digest failure gives an empty string.
			return "";
		}
	}
}
