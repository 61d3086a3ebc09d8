/*
 * Sends a reply holding only a retcode to a command slot.
 */
package com.mivenex.Utils;

import com.mivenex.Cmd.CmdHelper;

/**
 * 命令应答
 */
public class UtilsMsg {
	// 以返回码 code 应答 slot
	public static void response(int slot, int mode, String code) {
		TreeNode node = new TreeNode();
		UtilsField.setRetCode(node, code);
		CmdHelper.sendMessage(slot, 0, node);
	}
}
