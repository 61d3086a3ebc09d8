package com.mivenex.Utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {
	// Shown on the main thread; gravity e.g. Gravity.CENTER or Gravity.TOP
	public static void makeText(final String text, final int gravity) {
		// Posted to the main looper so this can be called from any thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Uses the application context, so the toast holds no activity.
				Toast t = Toast.makeText(MyApplication.getInstance(), text, Toast.LENGTH_SHORT);
				t.setGravity(gravity, 0, 0);
				t.show();
			}
		});
	}
}
