/*
 * Merges a BLE status tree into the current device's lloc node, or skips the merge when there is
 * no current device, and then calls sendUpdate.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * 设备状态更新
 */
public class SendTcpStatus {
	// 蓝牙状态合并到当前设备的 lloc
	public static void onStatusBt(TreeNode status) {
		TreeNode dev = UtilsField.curdev();
		if (dev != null)
			dev.node("lloc").copy(status);
		// Runs even when there is no current device.
		UtilsField.sendUpdate(0, null);
	}
}
