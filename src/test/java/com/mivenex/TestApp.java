package com.mivenex;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivenex.Utils.UtilsApp;
import com.mivenex.export.UtilsVar;
import com.mivenex.sjkc.wxapi.MainActivity;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the tests share: start the app with the server's device list, let the main looper run, find
 * a view by its text.
 */
public class TestApp {
	// also waits for the start's config update to the stand-in's version 2, and loads it before a
	// test changes the config
	public static MainActivity start() throws Exception {
		UtilsApp.gsTxnRecv().clear();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> UtilsApp.gsTxnRecv().has("devs") && UtilsVar.cfgVer().equals("2"));
		UtilsApp.gsAppCfg();
		return a;
	}

	public static void idle() throws InterruptedException {
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void waitFor(Callable<Boolean> cond) throws Exception {
		for (int i = 0; i < 100 && !cond.call(); i++) idle();
		assertTrue("condition not reached in 5 s", cond.call());
	}

	// the first text view (buttons included) under v that shows text
	public static TextView find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}
}
