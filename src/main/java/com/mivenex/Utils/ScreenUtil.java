package com.mivenex.Utils;

import android.view.WindowManager;

import com.mivenex.Controller.ConfigActivity;

public class ScreenUtil {
	// true when the top activity's window is full screen
	public static boolean showFullScreen() {
		ConfigActivity top = ConfigActivity.topActivity();
		// No activity on top counts as not full screen.
		if (top == null) return false;
		// Only the FLAG_FULLSCREEN bit of the window flags is tested.
		return (top.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}
}
