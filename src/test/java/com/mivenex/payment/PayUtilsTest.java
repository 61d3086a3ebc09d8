package com.mivenex.payment;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivenex.TestApp;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.export.UtilsVar;
import com.mivenex.sjkc.wxapi.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.mivenex.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// checkExpire shows the charge/expire tip; tapping it opens the configured pay page.
@RunWith(RobolectricTestRunner.class)
public class PayUtilsTest {
	/**
	 * one day in seconds, the unit of now and of expire_date
	 */
	static final long DAY = 86400;
	MainActivity activity;
	long now;

	@Before
	public void start() throws Exception {
		// the start's device list runs checkExpire once; wait for it before setting devices here
		activity = TestApp.start();
		// so tapTip sees only pages opened by this test's tap
		shadowOf(activity).clearNextStartedActivities();
		UtilsVar.setString("pay.aldate", ""); // the start's tip of a served device may have used today's
		now = System.currentTimeMillis() / 1000;
	}

	// devices T0, T1, .. named Car0, Car1, .. with the given expire dates
	static void devs(long... expire) {
		TreeNode devs = UtilsApp.gsTxnRecv().node("devs");
		devs.clear();
		for (int i = 0; i < expire.length; i++) {
			devs.set(i + ".tid", "T" + i);
			devs.set(i + ".dev_name", "Car" + i);
			// 0 is written as "0", the undated device of expiryBands
			devs.set(i + ".expire_date", "" + expire[i]);
		}
	}

	/**
	 * a view that is not VISIBLE hides its whole subtree, so a hidden tip gives null
	 */
	static TextView tip(View v) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().contains("tap to renew")) return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = tip(((ViewGroup) v).getChildAt(i));
				if (t != null) return t;
			}
		return null;
	}

	String tipText() {
		TextView t = tip(activity.getWindow().getDecorView());
		return t == null ? null : t.getText().toString();
	}

	String tapTip() {
		// throws when no tip shows
		tip(activity.getWindow().getDecorView()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent it = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		return it.getDataString();
	}

	@Test
	public void chargeTipOpensPayPage() {
		// 100 s past 3 whole days, so the seconds the test takes keep it at 3 days
		devs(now + 3 * DAY + 100);
		PayUtils.checkExpire();
		assertEquals("Car0: service ends in 3 days, tap to renew.", tipText());
		assertEquals("http://127.0.0.1:18090/pay?tid=T0", tapTip());
		assertNull(tipText());
	}

	// bands (config: show 30 days, alert 7 days): middle band once a day, alert band, expired,
	// out-of-band and undated devices skipped, pay.date of today silences all
	@Test
	public void expiryBands() {
		PayUtils.initDate();
		devs(now + 10 * DAY + 100);
		PayUtils.checkExpire();
		assertEquals("Car0: service ends in 10 days, tap to renew.", tipText());
		// the 10-day device is in the middle band and was already tipped today
		activity.hideTips(false);
		PayUtils.checkExpire();
		assertNull(tipText());

		// 40 days is past the 30-day band and 0 is undated; only Car2 tips
		devs(now + 40 * DAY, 0, now - 2 * DAY - 100);
		PayUtils.checkExpire();
		assertEquals("Car2: service ended 2 days ago, tap to renew.", tipText());
		// an ended service opens the expire page, not the pay page
		assertEquals("http://127.0.0.1:18090/pay/expire?tid=T2", tapTip());

		// 2 days is inside the 7-day alert band, so it tips again the same day
		devs(now + 2 * DAY + 100);
		PayUtils.checkExpire();
		assertEquals("Car0: service ends in 2 days, tap to renew.", tipText());
		assertEquals("", UtilsVar.getString("pay.aldate"));

		devs(now + 40 * DAY);
		PayUtils.checkExpire();
		assertNull(tipText());

		UtilsVar.setString("pay.date", DateTime.getCurDateTime());
		devs(now - DAY);
		PayUtils.checkExpire();
		assertNull(tipText());
	}
}
