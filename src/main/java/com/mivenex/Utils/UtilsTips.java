/*
 * Shows a tip bar on the main screen from any thread.
 */
package com.mivenex.Utils;

import android.os.Handler;
import android.os.Looper;

import com.mivenex.Controller.ConfigActivity;

/**
 * 主界面提示条
 */
public class UtilsTips {
	// 显示 3 秒; iconPath 为皮肤中的图标
	public static void showTips(final String text, final String iconPath) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// This runs on the main thread because it touches views; _mainActivity must be set
				// by then.
				ConfigActivity._mainActivity.showTips(text, iconPath, null, 3000);
			}
		});
	}
}
