package com.mivenex.Utils;

import com.mivenex.export.UtilsVar;

import java.util.Locale;
import java.util.UUID;

/**
 * UUIDs of the vehicle's BLE module (HM-10 style: service FFE0, one characteristic FFE1 for
 * writes and notifications) and the id this phone gives itself on the link.
 */
public class UtilsUUID {
	/**
	 * 16-bit ids on the Bluetooth base UUID.
	 */
	public static final UUID SERVICE = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
	public static final UUID CHAR_WRITE = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");
	/**
	 * The same object: writes and notifications share one characteristic.
	 */
	public static final UUID CHAR_NOTIFY = CHAR_WRITE;
	// client characteristic configuration descriptor (enables notifications)
	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

	static final String KEY_MAC = "bt.client.mac";

	// 客户端蓝牙MAC: Android hides the adapter's MAC, so 12 hex digits are made once and kept
	public static synchronized String getClientBtMac() {
		String mac = UtilsVar.getString(KEY_MAC);
		// Any stored value whose length is not 12 is replaced, so a new id is made if the stored
		// one is lost.
		if (mac.length() != 12) {
			// These are the first 12 hex digits of a random UUID, all random bits, since the
			// version digit comes later. Locale.ROOT keeps the upper-casing independent of the
			// device locale.
			mac = UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase(Locale.ROOT);
			UtilsVar.setString(KEY_MAC, mac);
		}
		return mac;
	}
}
