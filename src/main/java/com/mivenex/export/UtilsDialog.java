/*
 * Shows a single indeterminate waiting dialog and message alerts over the top activity, always on
 * the main thread. showWaiting and hideWaiting share one dialog reference, so repeated shows
 * produce only one dialog, and one hide closes it.
 */
package com.mivenex.export;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;

/**
 * 等待框及提示框 (在当前 Activity 上, 主线程显示)
 */
public class UtilsDialog {
	static Dialog _waiting;

	/**
	 * On the main thread the code runs at once; from any other thread it is posted to the main
	 * looper.
	 */
	static void onMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) r.run();
		else new Handler(Looper.getMainLooper()).post(r);
	}

	public static void showWaiting() {
		onMain(new Runnable() {
			@Override
			public void run() {
				// A waiting dialog that is already showing is reused, so nested waits do not stack
				// dialogs.
				if (_waiting != null && _waiting.isShowing()) return;
				// No title or message, indeterminate and not cancelable, so only hideWaiting
				// closes it.
				_waiting = ProgressDialog.show(ConfigActivity.topActivity(), null, null, true, false);
			}
		});
	}

	public static void hideWaiting() {
		onMain(new Runnable() {
			@Override
			public void run() {
				if (_waiting != null && _waiting.isShowing()) _waiting.dismiss();
				// Cleared even if the dialog is no longer showing, so the next showWaiting creates
				// a fresh one.
				_waiting = null;
			}
		});
	}

	// 提示框: 文字为语言 key 的内容 (无内容时显示 key), 关闭时向 h 发送 what 0
	public static void showAlert(final String langKey, final Handler h) {
		onMain(new Runnable() {
			@Override
			public void run() {
				String text = Lang.get(langKey);
				new AlertDialog.Builder(ConfigActivity.topActivity())
						.setMessage(text.isEmpty() ? langKey : text)
						.setPositiveButton(android.R.string.ok, null)
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// The handler is notified however the alert is closed, by the
								// button or by a dismiss.
								if (h != null) h.sendEmptyMessage(0);
							}
						})
						.show();
			}
		});
	}
}
