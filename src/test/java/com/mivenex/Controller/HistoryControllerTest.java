package com.mivenex.Controller;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.mivenex.TestApp;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsMapPath;
import com.mivenex.map.GaodeMapImp;
import com.mivenex.map.HistoryListView;
import com.mivenex.sjkc.wxapi.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.lang.reflect.Field;
import java.util.Calendar;

import static com.mivenex.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Main screen -> HistoryController -> date -> 901011 (server stand-in) -> track playback.
@RunWith(RobolectricTestRunner.class)
public class HistoryControllerTest {
	static final long T0 = 1773104400L; // first row of track.csv (tid 860100000001, 6 rows)
	HistoryController hc;

	@Before
	public void openHistory() throws Exception {
		MainActivity act = TestApp.start();
		find(act.getWindow().getDecorView(), Lang.get("lang.main.history")).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		hc = (HistoryController) ControllerHelper.top();
	}

	@Test
	public void pickDayPlaysTrack() throws Exception {
		// pick the local day of the rows in the date picker opened by "submit"
		Calendar c = Calendar.getInstance();
		// T0 is in seconds; Calendar takes milliseconds.
		c.setTimeInMillis(T0 * 1000);
		hc._query.performClick();
		DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar.MONTH and the picker both count months from 0, so the value passes through
		// unchanged.
		dlg.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The track loads off the main thread. Max 5 is the last index of 6 points.
		waitFor(() -> hc._progress.getMax() == 5);
		assertEquals(6, UtilsMapPath.path().size());
		// %tF gives the ISO date, yyyy-MM-dd.
		assertEquals(String.format("%tF", c), hc._date.getText().toString());
		AMap amap = ((MapView) hc._mapview).getMap();

		// playback runs to the last point, shows the info text and stops itself
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(0, HistoryController._running);
		assertEquals(UtilsMapPath.maxPos(), UtilsMapPath.pos());
		// _hmark is GaodeMapImp's moving marker. It is private, so it is read by reflection.
		Field moving = GaodeMapImp.class.getDeclaredField("_hmark");
		moving.setAccessible(true);
		assertEquals(new LatLng(UtilsMapPath.mlat(), UtilsMapPath.mlng()), ((Marker) moving.get(hc._map)).getPosition());
		assertTrue(hc._info.getText().toString().contains(String.format("%tF", c)));

		// step buttons move the cursor, play restarts, satellite/traffic switch the map
		hc._up.performClick();
		// From the last point, 5, up goes to 4 and down returns to 5.
		assertEquals(4, UtilsMapPath.pos());
		hc._down.performClick();
		assertEquals(5, UtilsMapPath.pos());
		hc._play.performClick();
		assertEquals(1, HistoryController._running);
		hc._play.performClick();
		assertEquals(0, HistoryController._running);
		// a pause and resume of the app keeps playback stopped, or playing, as it was
		pauseResume();
		assertEquals(0, HistoryController._running);
		hc._play.performClick();
		pauseResume();
		assertEquals(1, HistoryController._running);
		hc._play.performClick();
		pauseResume();
		assertEquals(0, HistoryController._running);
		hc._satellite.performClick();
		assertEquals(AMap.MAP_TYPE_SATELLITE, amap.getMapType());
		hc._traffic.performClick();
		assertTrue(hc._traffic.isSelected()); // AMap keeps no traffic state under Robolectric
		hc._satellite.performClick();
		assertEquals(AMap.MAP_TYPE_NORMAL, amap.getMapType());
	}

	// as MainActivity's onPause and onResume
	static void pauseResume() {
		ControllerHelper.onPause();
		ControllerHelper.onResume();
	}

	@Test
	public void tapDayInListShowsThatDay() throws Exception {
		// the list covers the configured days back from today: enough of them to reach the rows' day
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(T0 * 1000);
		String day = String.format("%tF", c);
		// Whole days since T0 (floored) plus 2. For T0 10.6 days ago, 10 + 2 = 12 days, which
		// still covers T0's local day.
		UtilsApp.gsAppCfg().set("widget.map.historyListView.days", "" + ((System.currentTimeMillis() / 1000 - T0) / 86400 + 2));
		// Makes the list pick up the new day count.
		hc.viewDidAppear();
		Field f = HistoryListView.class.getDeclaredField("_list");
		f.setAccessible(true);
		ListView list = (ListView) f.get(hc._listview);
		int pos = 0;
		while (!list.getAdapter().getItem(pos).equals(day)) pos++;
		list.performItemClick(null, pos, pos);
		waitFor(() -> hc._progress.getMax() == 5);
		assertEquals(6, UtilsMapPath.path().size());
		assertEquals(day, hc._date.getText().toString());
		// Picking a day from the list starts playback as soon as the track loads.
		assertEquals(1, HistoryController._running);
	}

	@Test
	public void emptyOrSingleRowShowsAlert() throws Exception {
		String text = Lang.get("lang.alert.device.901011_empty");
		// no row in the range, then exactly one row: both are "nothing to play"
		long[][] ranges = {{T0 - 86400, T0}, {T0, T0 + 1}};
		for (long[] r : ranges) {
			// Reset so an alert from the previous range is not matched. The progress dialog is
			// also an AlertDialog, so the wait skips it.
			ShadowAlertDialog.reset();
			hc.onQueryHis(r[0], r[1]);
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
			AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(text, shadowOf(a).getMessage().toString());
			assertEquals(0, UtilsMapPath.path().size()); // the old track is not kept
		}
	}

	@Test
	public void pathCursorRules() {
		// the rules the playback loop relies on: the cursor stops at the last point (which ends
		// playback), never goes below 0, and the mileage sums the legs up to the cursor
		TreeNode rows = new TreeNode();
		rows.set("0.mt", "22.0");
		rows.set("0.mg", "114.0");
		rows.set("1.mt", "22.001");
		rows.set("1.mg", "114.0");
		rows.set("2.mt", "22.002");
		rows.set("2.mg", "114.0");
		UtilsMapPath.setPath(rows);
		UtilsMapPath.setPos(0);
		assertEquals(0, UtilsMapPath.mileage(), 1e-9);
		// Already at 0, so up stays at 0.
		UtilsMapPath.up();
		assertEquals(0, UtilsMapPath.pos());
		UtilsMapPath.next();
		// 0.001° of latitude is 111.19 metres on a sphere of radius 6,371 km.
		assertEquals(111.19, UtilsMapPath.mileage(), 0.1);
		UtilsMapPath.next();
		// The second next is at the last point and stays at 2.
		UtilsMapPath.next();
		assertEquals(2, UtilsMapPath.pos());
		assertEquals(UtilsMapPath.maxPos(), UtilsMapPath.pos());
		assertEquals(222.39, UtilsMapPath.mileage(), 0.1);
		assertEquals(22.002, UtilsMapPath.mlat(), 1e-9);
		// An empty path gives 0 for maxPos and tdt, not -1.
		UtilsMapPath.setPath(new TreeNode());
		assertEquals(0, UtilsMapPath.maxPos());
		assertEquals(0, UtilsMapPath.tdt());
	}

}
