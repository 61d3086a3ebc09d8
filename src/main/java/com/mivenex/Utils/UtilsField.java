/*
 * Reads session and device data from the shared received-data tree and from app config. The
 * selected tid lives in the runtime tree; curdev resolves it against the "devs" list. If that tid
 * is stale, curdev falls back to the first device. tid and btkey are built on curdev, and the
 * btble flags read app config. Update notices go to ControllerHelper.
 */
package com.mivenex.Utils;

import com.mivenex.Controller.ControllerHelper;

/**
 * 运行及设备数据访问: 当前设备, 设备列表, 用户信息
 */
public class UtilsField {
	// 应用分发信息及运行信息
	public static void load(TreeNode runtime) {
		runtime.set("app.distribute", Distribute.distribute());
	}

	// 配置加载后调用, 无缓存数据
	public static void init() {
	}

	public static TreeNode runtime() {
		return UtilsApp.gsRuntime();
	}

	// 设备列表, 无则 null
	public static TreeNode devices() {
		// has() is checked first because node() would create an empty "devs" node.
		if (UtilsApp.gsTxnRecv().has("devs"))
			return UtilsApp.gsTxnRecv().node("devs");
		return null;
	}

	// 设备列表中 tid 的设备, 无则 null
	public static TreeNode device(String tid) {
		TreeNode devs = devices();
		if (devs == null)
			return null;
		// This is a linear scan, and the first device whose tid matches wins.
		for (String s : devs.enumerator(-1)) {
			if (devs.node(s).get("tid").equals(tid))
				return devs.node(s);
		}
		return null;
	}

	// 当前设备: 选中的 tid, 否则第一个, 无则 null
	public static TreeNode curdev() {
		TreeNode devs = devices();
		if (devs == null || devs.size() == 0)
			return null;
		// A selected tid that is not in the list gives null here, which falls through to the first
		// device.
		TreeNode sel = device(runtime().get("device.tid"));
		return sel != null ? sel : devs.node(devs.enumerator(-1).get(0));
	}

	public static void updateSelDev(String tid) {
		runtime().set("device.tid", tid);
	}

	public static String tid() {
		TreeNode dev = curdev();
		return dev == null ? "" : dev.get("tid");
	}

	public static String uid() {
		return UtilsApp.gsTxnRecv().get("uid");
	}

	public static String ssk() {
		return UtilsApp.gsTxnRecv().get("ssk");
	}

	public static String lphone() {
		return UtilsApp.gsTxnRecv().get("lphone");
	}

	// 设备蓝牙密钥, tid 为 null 时取当前设备
	public static String btkey(String tid) {
		// When tid is null, the current device is used; with no devices this gives "".
		TreeNode dev = device(tid == null ? tid() : tid);
		return dev == null ? "" : dev.get("btkey");
	}

	public static String btkey() {
		return btkey(tid());
	}

	public static void setRetCode(TreeNode node, String code) {
		node.set("retcode", code);
	}

	public static int getStAcc(TreeNode status) {
		return status.getInt("acc");
	}

	public static String getTName(TreeNode dev) {
		String name = dev.get("dev_name");
		// Devices without dev_name are shown by their tid.
		return name.isEmpty() ? dev.get("tid") : name;
	}

	public static int getMapType() {
		return 0;
	}

	public static boolean bleMode() {
		// Only the exact value "1" turns the flag on; anything else, including missing, is off.
		return UtilsApp.gsAppCfg().get("application.btble.OF.enable").equals("1");
	}

	public static boolean isBlePke() {
		return UtilsApp.gsAppCfg().get("application.btble.pke").equals("1");
	}

	public static boolean isShake() {
		return UtilsApp.gsAppCfg().get("application.btble.shake").equals("1");
	}

	// 通知已注册的界面刷新
	public static void sendUpdate(int what, TreeNode node) {
		ControllerHelper.refreshData(what, node);
	}

	// 蓝牙状态变化
	public static void updateBtSt() {
		sendUpdate(0, null);
	}
}
