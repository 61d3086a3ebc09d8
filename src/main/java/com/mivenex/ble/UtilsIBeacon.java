package com.mivenex.ble;

/**
 * Distance level of the connected module from the last RSSI read over the GATT link.
 */
public class UtilsIBeacon {
	private int _rssi;
	private boolean _has;

	/**
	 * Forgets the last reading, so getDistance returns 0 until the next RSSI arrives.
	 */
	public void init() {
		_rssi = 0;
		_has = false;
	}

	public void setRssi(int rssi) {
		_rssi = rssi;
		_has = true;
	}

	// 0 no reading, 1 near (>= -60 dBm), 2 middle (>= -80 dBm), 3 far
	public int getDistance() {
		if (!_has)
			return 0;
		if (_rssi >= -60)
			return 1;
		if (_rssi >= -80)
			return 2;
		return 3;
	}
}
