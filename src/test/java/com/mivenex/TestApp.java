package com.mivenex;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.DriveStep;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.export.UtilsVar;
import com.mivenex.sjkc.wxapi.MainActivity;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the tests share: start the app with the server's device list, let the main looper run, find
 * a view by its text, list the texts on screen, build a drive route result.
 */
public class TestApp {
	// also waits for the start's config update to the stand-in's version 2, and loads it before a
	// test changes the config
	public static MainActivity start() throws Exception {
		// The received tree is cleared first so the wait below only passes on the device list this
		// start fetches, not on one left by an earlier test.
		UtilsApp.gsTxnRecv().clear();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> UtilsApp.gsTxnRecv().has("devs") && UtilsVar.cfgVer().equals("2"));
		UtilsApp.gsAppCfg();
		return a;
	}

	public static void idle() throws InterruptedException {
		// The sleep gives work on other threads, which runs on the real clock, time to post to the
		// main looper before idle runs what is queued.
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void waitFor(Callable<Boolean> cond) throws Exception {
		// 100 rounds of at least 50 ms each make the 5 s in the message. The condition is checked
		// once more after the loop, so success on the last round still passes.
		for (int i = 0; i < 100 && !cond.call(); i++) idle();
		assertTrue("condition not reached in 5 s", cond.call());
	}

	// texts of the visible text views (buttons included) under v, in view order
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		// A hidden view adds nothing, and neither do its children, because the recursion stops
		// here.
		if (v.getVisibility() != View.VISIBLE) return out;
		if (v instanceof TextView) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	// a drive route result from start to target: one step, 12345 m, 1500 s
	public static DriveRouteResult driveResult(double lat1, double lng1, double lat2, double lng2) {
		DriveStep step = new DriveStep();
		step.setPolyline(Arrays.asList(new LatLonPoint(lat1, lng1), new LatLonPoint(lat2, lng2)));
		DrivePath path = new DrivePath();
		path.setSteps(Arrays.asList(step));
		path.setDistance(12345);
		path.setDuration(1500);
		DriveRouteResult res = new DriveRouteResult();
		res.setPaths(Arrays.asList(path));
		res.setStartPos(new LatLonPoint(lat1, lng1));
		res.setTargetPos(new LatLonPoint(lat2, lng2));
		return res;
	}

	// the first text view (buttons included) under v that shows text
	public static TextView find(View v, String text) {
		// The search is depth first, parent before children, so the first match in view order
		// wins. Unlike texts, it also searches hidden views. Returns null when nothing matches.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}
}
