/*
 * Tests ActionMapNavi by running it with a walk config, through CmdHelper in route mode, and with
 * an unsupported mode, then checking which page it starts. setUp stores the start and target
 * coordinates as strings before each test. assertPage builds the started page and compares the
 * markers that RecordingAMap recorded against those coordinates. The shadow's marker list is
 * static and shared by every map, so assertPage clears it before it builds each page.
 */
package com.mivenex.Cmd;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.mivenex.TestApp;
import com.mivenex.Activity.NavDriveActivity;
import com.mivenex.Activity.NavWalkActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.sjkc.wxapi.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.mivenex.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

// The navigation actions open the walk / drive pages, which mark navi.start and navi.target
// and draw the route found between them.
// AMap lists no markers under Robolectric, so a shadow records what the pages add (and adds it).
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.amap.api.maps.AMap", shadows = ActionMapNaviTest.RecordingAMap.class)
public class ActionMapNaviTest {
	/**
	 * The shadow of this activity reports the pages started from it, and assertPage reads them in
	 * start order.
	 */
	MainActivity act;

	@Before
	public void setUp() throws Exception {
		act = TestApp.start();
		// assertPage expects markers at exactly these four values, start first, so a change here
		// must also change the LatLng values there.
		UtilsApp.gsSwap().set("navi.start.lat", "22.53");
		UtilsApp.gsSwap().set("navi.start.lng", "114.05");
		UtilsApp.gsSwap().set("navi.target.lat", "22.51");
		UtilsApp.gsSwap().set("navi.target.lng", "113.95");
	}

	@Test
	public void naviOpensPagesWithStartAndTarget() {
		// mode walke -> walk page
		TreeNode walk = new TreeNode();
		walk.set("mode", "walke");
		// The config node, an empty second node and -1 for both ints are passed; the started
		// intent is left queued for assertPage.
		new ActionMapNavi().execute(walk, new TreeNode(), -1, -1);
		assertPage(NavWalkActivity.class);
		// actions.map.navi (mode route), as the map runs it after a geocode -> drive page
		CmdHelper.ctrlAction("actions.map.navi", -1, "");
		NavDriveActivity page = (NavDriveActivity) assertPage(NavDriveActivity.class);
		// its route result: the route between the result's ends, time and distance shown
		page.onDriveRouteSearched(driveResult(22.53, 114.05, 22.51, 113.95), 1000);
		assertEquals(4, RecordingAMap.marks.size());
		assertNotNull(find(page.getWindow().getDecorView(), "25分钟(12.3公里)"));
		// A null result must end in a toast; the main looper is idled first so the posted toast
		// exists before ShadowToast is read.
		page.onDriveRouteSearched(null, 1802);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("没有搜索到路径", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unknownModeOpensNothingButAnswersSlot() {
		List<Integer> rets = new ArrayList<>();
		// finishExecute and exceptionExecute both record ctx, so the expected [0] proves exactly
		// one reply with 0, of either kind.
		int slot = CmdHelper.getSlot(new IAction.Delegate() {
			public void beginExecute(int ctx, TreeNode p) {}
			public void endExecute(int ctx, TreeNode p) {}
			public void finishExecute(int ctx, TreeNode p) { rets.add(ctx); }
			public void exceptionExecute(int ctx, TreeNode p) { rets.add(ctx); }
		}, true);
		TreeNode cfg = new TreeNode();
		cfg.set("mode", "bus");
		new ActionMapNavi().execute(cfg, new TreeNode(), slot, -1);
		shadowOf(Looper.getMainLooper()).idle();
		// A null next intent shows no page was started for this mode.
		assertNull(shadowOf(act).getNextStartedActivity());
		assertEquals(Arrays.asList(0), rets);
		// Releases the slot taken above.
		CmdHelper.delSlot(slot);
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so successive calls see the pages in
	 * the order they were opened; setup() runs the page through create, start and resume.
	 */
	Activity assertPage(Class<? extends Activity> page) {
		Intent it = shadowOf(act).getNextStartedActivity();
		assertEquals(page.getName(), it.getComponent().getClassName());
		// Clearing here leaves only the markers this page adds during setup() in the list.
		RecordingAMap.marks.clear();
		Activity a = Robolectric.buildActivity(page, it).setup().get();
		assertEquals(Arrays.asList(new LatLng(22.53, 114.05), new LatLng(22.51, 113.95)), RecordingAMap.marks);
		return a;
	}

	/**
	 * Replaces AMap.addMarker: each marker's position is recorded and then the real method still
	 * runs, so the page keeps its real Marker.
	 */
	@Implements(value = AMap.class, isInAndroidSdk = false)
	public static class RecordingAMap {
		/**
		 * Static because one list must collect markers from whatever AMap instance the page
		 * creates; nothing but assertPage clears it.
		 */
		static List<LatLng> marks = new ArrayList<>();
		@RealObject
		AMap real;

		@Implementation
		protected Marker addMarker(MarkerOptions o) {
			marks.add(o.getPosition());
			// The Direct reflector call reaches the real addMarker without coming back through
			// this shadow, which would otherwise recurse.
			return reflector(Real.class, real).addMarker(o);
		}

		@ForType(AMap.class)
		interface Real {
			@Direct
			Marker addMarker(MarkerOptions o);
		}
	}
}
