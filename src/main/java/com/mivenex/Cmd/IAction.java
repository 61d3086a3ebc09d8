/*
 * Defines the actions that CmdHelper.ctrlAction creates by class name, and a nested Delegate that
 * receives results routed by slot.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

/**
 * 动作接口: 配置中 class 指定的动作
 */
public interface IAction {
	String type();

	// 执行动作, slot 接收结果
	int execute(TreeNode cfg, TreeNode params, int slot, int vid);

	void finish(TreeNode cfg, TreeNode params);

	// 结果回调
	interface Delegate {
		void beginExecute(int ctx, TreeNode param);

		void endExecute(int ctx, TreeNode param);

		void finishExecute(int ctx, TreeNode param);

		void exceptionExecute(int ctx, TreeNode param);
	}
}
