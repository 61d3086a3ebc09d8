/*
 * Routes command results to callbacks by integer slot. A caller registers a Delegate with getSlot
 * and passes the slot with its request. Worker threads report through sendMessage or exception,
 * which post to the main looper and call the delegate there. The slot map is synchronized because
 * registration and delivery happen on different threads. ctrlAction runs a named config action,
 * either by pushing a controller or by creating an IAction whose result goes to an ActionReply
 * slot.
 */
package com.mivenex.Cmd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.export.UtilsDialog;

import java.util.HashMap;

/**
 * 命令结果分发(slot)及配置动作执行
 */
public class CmdHelper {
	/**
	 * Live slots; _next starts at 1 and only increases, so a freed number is not handed out again.
	 */
	static HashMap<Integer, IAction.Delegate> _slots = new HashMap<>();
	static int _next = 1;

	// 分配 slot, 结果交给 delegate
	public static synchronized int getSlot(IAction.Delegate delegate, boolean flag) {
		int slot = _next++;
		_slots.put(slot, delegate);
		return slot;
	}

	public static synchronized boolean hasSlot(int slot) {
		return _slots.containsKey(slot);
	}

	public static synchronized void delSlot(int slot) {
		_slots.remove(slot);
	}

	static synchronized IAction.Delegate delegate(int slot) {
		return _slots.get(slot);
	}

	public static void sendMessage(int slot, int ret, TreeNode node) {
		sendMessage(slot, ret, node, true);
	}

	// hide 为 true 时同时关闭等待框
	public static void sendMessage(final int slot, final int ret, final TreeNode node, final boolean hide) {
		// Each call posts to the main looper, so delegates run on the UI thread whichever thread
		// reports.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// A result for a freed slot is dropped before the waiting dialog is touched.
				if (!hasSlot(slot))
					return;
				if (hide)
					UtilsDialog.hideWaiting();
				IAction.Delegate d = delegate(slot);
				if (d != null)
					d.finishExecute(ret, node);
			}
		});
	}

	// 命令失败: exceptionExecute(-1, node)
	public static void exception(final int slot, final TreeNode node) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// A freed slot returns null here, so its exception is also dropped.
				IAction.Delegate d = delegate(slot);
				if (d != null)
					d.exceptionExecute(-1, node);
			}
		});
	}

	// 执行配置的动作: controller 或 class
	public static void ctrlAction(String action, int vid, String trans) {
		// The action's config comes from the app config at that path; a non-empty controller name
		// takes precedence over class.
		TreeNode cfg = UtilsApp.gsAppCfg().node(action);
		try {
			if (!cfg.get("controller").isEmpty()) {
				// The controller class needs a (Context) constructor and receives the current top
				// activity.
				Object c = Class.forName("com.mivenex.Controller." + cfg.get("controller"))
						.getConstructor(Context.class).newInstance(ConfigActivity.topActivity());
				ControllerHelper.pushController((ConfigController) c);
			} else if (!cfg.get("class").isEmpty()) {
				// The action class must be in com.mivenex.Cmd and have a public no-argument
				// constructor.
				IAction act = (IAction) Class.forName("com.mivenex.Cmd." + cfg.get("class"))
						.getConstructor().newInstance();
				ActionReply reply = new ActionReply();
				// The reply stores its own slot so it can free it when the result arrives.
				reply._slot = getSlot(reply, true);
				act.execute(cfg, UtilsApp.gsTrans().node(trans), reply._slot, vid);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 动作的结果: 释放 slot; retcode 不是 000000 时提示 lang.retcode.<code>, 无此项时提示代码
	static class ActionReply implements IAction.Delegate {
		int _slot;

		public void beginExecute(int ctx, TreeNode param) {
		}

		public void endExecute(int ctx, TreeNode param) {
		}

		public void finishExecute(int ctx, TreeNode param) {
			delSlot(_slot);
			// A null node or a missing retcode gives "", which shows nothing. For example, retcode
			// "102" with no lang.retcode.102 text toasts "102".
			String code = param == null ? "" : param.get("retcode");
			if (!code.isEmpty() && !code.equals("000000")) {
				String text = Lang.get("lang.retcode." + code);
				ToastUtil.makeText(text.isEmpty() ? code : text, Gravity.CENTER);
			}
		}

		public void exceptionExecute(int ctx, TreeNode param) {
			delSlot(_slot);
		}
	}
}
