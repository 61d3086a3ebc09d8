/*
 * Builds the main screen and starts the app's first work. onCreate stores the screen width, status
 * bar height and usable height in ConfigActivity's shared fields, then checks the skin and window.
 * It starts a background update check and makes a FrameLayout root that hosts the controller
 * stack, with MainController at the bottom. It then enables BLE and asks the server for the device
 * list; hDev copies a successful reply into the shared received-transaction tree. Lifecycle calls
 * are passed on to the top controller, and back pops controllers until only the bottom one is
 * left.
 */
package com.mivenex.Activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.Command;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Controller.MainController;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsZip;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.payment.PayUtils;

/**
 * 主界面: 皮肤和配置检查, 首屏控制器, 蓝牙, 设备列表
 */
public class MainActivity extends ConfigActivity
{
	/**
	 * Slot that routes the device-list reply to hDev; it is -1 until onCreate registers it.
	 */
	int _slot = -1;

	// 分享缩略图等使用的图标资源, 由发行版子类提供
	public int getIcon()
	{
		return 0;
	}

	public Class getMainClass()
	{
		return MainActivity.class;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// ConfigActivity.appheight() reads _app_height through this reference, so that call only
		// works after this line.
		_mainActivity = this;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		_width = dm.widthPixels;
		// The status bar height is looked up by name in the android package and is 0 if the
		// resource is absent; for example 1920 px screen height minus 72 px gives _app_height
		// 1848, which controllers use as the bottom edge of their views.
		int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
		_sttop = id > 0 ? getResources().getDimensionPixelSize(id) : 0;
		_app_height = dm.heightPixels - _sttop;
		UtilsZip.checkSkin(this);
		UtilsApp.checkWnd();
		// 后台检查配置更新, 新版本下载完成后即切换
		UtilsApp.checkupdate();
		FrameLayout root = new FrameLayout(this);
		setContentView(root);
		// Must run before pushController, which adds views to this root; it also empties any stack
		// and notify lists left by an earlier instance.
		ControllerHelper.init(root);
		ControllerHelper.pushController(new MainController(this));
		BluetoothControl.enableBLE(this);
		// 请求设备列表
		TreeNode keys = new TreeNode();
		TreeNode resp = new TreeNode();
		// The delegate is registered before the send so the reply posted by CmdHelper.sendMessage
		// finds it.
		_slot = CmdHelper.getSlot(hDev, true);
		// Mode 0 POSTs to the server on a new thread with empty keys; resp receives the parsed
		// reply.
		Command.send("900001", keys, resp, 0, _slot);
	}

	IAction.Delegate hDev = new IAction.Delegate()
	{
		public void beginExecute(int ctx, TreeNode param)
		{
		}

		public void endExecute(int ctx, TreeNode param)
		{
		}

		public void finishExecute(int ctx, TreeNode param)
		{
			// Freeing the slot first means any later message for it is dropped by sendMessage's
			// hasSlot check.
			CmdHelper.delSlot(_slot);
			// ctx is 0 when the HTTP request succeeded, and retcode "000000" marks success inside
			// the reply.
			if (ctx == 0 && param.get("retcode").equals("000000"))
			{
				// The tree is cleared before copying, so devices missing from the new body do not
				// linger.
				UtilsApp.gsTxnRecv().clear();
				UtilsApp.gsTxnRecv().copy(param.node("body"));
				UtilsField.sendUpdate(0, null);
				PayUtils.checkExpire();
			}
		}

		public void exceptionExecute(int ctx, TreeNode param)
		{
			// On failure only the slot is freed; the previous device list is kept.
			CmdHelper.delSlot(_slot);
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();
		ControllerHelper.onResume();
	}

	@Override
	protected void onPause()
	{
		ControllerHelper.onPause();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		ControllerHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy()
	{
		ControllerHelper.onDestroy();
		super.onDestroy();
	}

	// 返回键: 先出栈控制器, 在首屏时退出
	@Override
	public void onBackPressed()
	{
		// back() returns false only when fewer than two controllers are stacked.
		if (!ControllerHelper.back())
			finish();
	}
}
