/*
 * Sends the configured trcd to the current device over BLE (mode 1) with empty keys and response.
 * The reply goes to the given slot; execute returns 0 and finish does nothing.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

/**
 * 动作：蓝牙命令, 配置的 trcd 经蓝牙发给当前设备, 结果交给动作的 slot
 */
public class ActionBleCmd implements IAction {

	@Override
	public String type() {
		return "fldcmp";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode params, int slot, int vid) {
		Command.send(cfg.get("trcd"), new TreeNode(), new TreeNode(), 1, slot);
		return 0;
	}

	@Override
	public void finish(TreeNode cfg, TreeNode params) {
	}
}
