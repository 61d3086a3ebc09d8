/*
 * Launches MainActivity under Robolectric with native graphics and polls until the session holds
 * the device list. It then renders the root view into target/start.png and prints every non-empty
 * text on screen and the device count. The poll stops after 50 tries of 100 ms, about 5 seconds,
 * and carries on anyway, so the screenshot may show a screen without devices.
 */
package com.mivenex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.mivenex.Utils.UtilsApp;
import com.mivenex.sjkc.wxapi.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's host: builds the launcher activity, waits for the device list, saves a
 * screenshot to target/start.png and prints the texts on screen. Run with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Start {
	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int i = 0; i < 50 && !UtilsApp.gsTxnRecv().has("devs"); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		// 1080x1920 px is 360x640 dp at the xxhdpi factor of 3 set in the qualifiers, so the
		// layout fills the bitmap exactly.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		for (String t : TestApp.texts(root))
			if (!t.isEmpty()) System.out.println("text: " + t);
		System.out.println("devices: " + UtilsApp.gsTxnRecv().node("devs").size());
	}
}
