package com.mivenex.Utils;

import com.mivenex.export.UtilsVar;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Store of the BLE password. It is kept in its derived form (getPaswd), which the handlers send
 * in their frames and compare with a password the user types.
 */
public class UtilsBt {
	/**
	 * Key under which the stored form is persisted.
	 */
	static final String KEY_PASWD = "bt.paswd";
	private static String _paswd = "";

	/**
	 * Loads the persisted stored form; call this before getBlePaswd.
	 */
	public static void load() {
		_paswd = UtilsVar.getString(KEY_PASWD);
	}

	public static String getBlePaswd() {
		return _paswd;
	}

	public static void setPaswd(String paswd) {
		// Stored as given, so pass the getPaswd form, not the typed password.
		_paswd = paswd == null ? "" : paswd;
		UtilsVar.setString(KEY_PASWD, _paswd);
	}

	// stored form of a user password: 32 upper-case hex digits of its MD5, "" for ""
	public static String getPaswd(String paswd) {
		if (paswd == null || paswd.isEmpty())
			return "";
		try {
			// Hashed as UTF-8, so the same password gives the same 32 digits on every device.
			byte[] md = MessageDigest.getInstance("MD5").digest(paswd.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : md)
				sb.append(String.format("%02X", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}
}
