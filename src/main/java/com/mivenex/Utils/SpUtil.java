package com.mivenex.Utils;

/**
 * Holds the BLE frame key: BLE handlers set it just before AESEbcHelper.encrypt reads it.
 */
public class SpUtil {
	/**
	 * One shared instance; each setBtKey call overwrites the key.
	 */
	private static final SpUtil _inst = new SpUtil();
	private String _btkey = "";

	public static SpUtil getInstance() {
		return _inst;
	}

	public void setBtKey(String key) {
		// null is stored as "", so getBtKey never returns null.
		_btkey = key == null ? "" : key;
	}

	public String getBtKey() {
		return _btkey;
	}
}
