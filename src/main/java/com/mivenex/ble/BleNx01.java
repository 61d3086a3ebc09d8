package com.mivenex.ble;

// Handler selected by BLESend for its device type; this code base holds no frame format for it,
// so it keeps IBleCmd's bodies (never valid, requests answered with EC0179).
public class BleNx01 extends IBleCmd {
}
