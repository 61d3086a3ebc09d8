/*
 * Starts a map navigation screen chosen by the configured mode, then reports the action as done
 * for its slot right away, without waiting for that screen to close.
 */
package com.mivenex.Cmd;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Activity.NavDriveActivity;
import com.mivenex.Activity.NavWalkActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;

/**
 * 动作：Navi
 * 
 */
public class ActionMapNavi implements IAction {
	protected int _slot;
	protected TreeNode _cfg;

	@Override
	public String type() {
		return "fldcmp";
	}

	// 执行命令
	@Override
	public int execute(TreeNode cfg, TreeNode params, int slot, int vid) {
		// Kept so the hCall handler can report back to the same slot later.
		_slot = slot;
		String mode = cfg.get("mode");
		if (mode.equals("walke")) {
		    Intent it = new Intent();
			it.setClass(ConfigActivity.topActivity(), NavWalkActivity.class);
			ConfigActivity.topActivity().startActivity(it);
		} else if (mode.equals("route")) {
		    Intent it = new Intent();
			it.setClass(ConfigActivity.topActivity(), NavDriveActivity.class);
			ConfigActivity.topActivity().startActivity(it);
		}
		// Sent for every mode, including unknown modes that open nothing. The screen is only
		// launched here, so completion does not mean navigation has ended.
		CmdHelper.sendMessage(_slot, 0, null, true);
		return 0;
	}

	@Override
	public void finish(TreeNode cfg, TreeNode params) {
	}

	// 动作完成回调
	Handler hCall = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			CmdHelper.sendMessage(_slot, -1, null);
		}
	};

}
