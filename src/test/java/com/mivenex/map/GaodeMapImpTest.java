package com.mivenex.map;

import android.content.Intent;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.amap.api.services.route.WalkStep;
import com.amap.overlay.PoiOverlay;
import com.mivenex.TestApp;
import com.mivenex.Activity.NavDriveActivity;
import com.mivenex.Utils.MapUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.sjkc.wxapi.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.mivenex.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

// GaodeMapImp's public calls on a real AMap MapView (devices from the server stand-in).
// Under Robolectric the map draws nothing and search needs network, so the search listeners are
// fed with results built here; overlays are counted through the objects GaodeMapImp keeps.
@RunWith(RobolectricTestRunner.class)
public class GaodeMapImpTest {
	MainActivity act;
	GaodeMapImp map;
	/**
	 * The app's swap tree; tests read the navi.* and geo.* results from it.
	 */
	TreeNode swap = UtilsApp.gsSwap();

	@Before
	public void setUp() throws Exception {
		act = TestApp.start();
		UtilsField.updateSelDev("");
		// navi and geo are cleared so results left by an earlier test cannot satisfy the asserts.
		swap.node("navi").clear();
		swap.node("geo").clear();
		// Built on a new MapView in the started activity; onCreate(null) runs as with no saved
		// state.
		map = (GaodeMapImp) MapUtils.getMapView(UtilsField.getMapType(), new MapView(act));
		map.onCreate(null);
	}

	@Test
	public void trackFlowAndFocus() {
		// track: one marker per device at its converted position (onTrack focuses the selected one)
		map.setMode(1);
		for (String k : UtilsField.devices().enumerator(-1)) {
			TreeNode dev = UtilsField.devices().node(k);
			Marker m = mark(dev.get("tid"));
			// Each marker sits at the gdMars conversion of the stored position, not at the raw
			// one.
			assertEquals(MapUtils.gdMars(dev.getDouble("lloc.lat"), dev.getDouble("lloc.lng")), m.getPosition());
			assertEquals(dev.get("dev_name"), m.getTitle());
		}
		// mark left the last device selected; clearing the selection makes onCar and onPhone run
		// with none.
		UtilsField.updateSelDev("");
		map.onCar();
		map.onPhone(true);

		// flow: only the current device; a move puts it on the new (converted) point
		map.setMode(6);
		TreeNode dev = UtilsField.curdev();
		assertNull(mark(UtilsField.devices().node("1").get("tid")));
		assertEquals(MapUtils.gdMars(dev.getDouble("lloc.lat"), dev.getDouble("lloc.lng")), mark(dev.get("tid")).getPosition());
		// Only the stored latitude changes; updateFlow reads it again from the device record.
		dev.set("lloc.lat", "22.550000");
		map.updateFlow();
		LatLng moved = MapUtils.gdMars(22.55, dev.getDouble("lloc.lng"));
		assertEquals(moved, mark(dev.get("tid")).getPosition());
		assertEquals(moved, map.flow_latlng);
	}

	// WGS-84 -> GCJ-02 at published pairs, unchanged outside China; gdGPS undoes it
	@Test
	public void coordinateConversion() {
		// Worked pair: (39.90734, 116.39089) becomes (39.90874107, 116.39713094), about +0.0014 in
		// latitude and +0.0062 in longitude. (0, 0) lies outside China and stays.
		double[][] pairs = {{39.90734, 116.39089, 39.90874107, 116.39713094},
				{31.1774276, 121.5272106, 31.17530398, 121.53154186}, {0, 0, 0, 0}};
		for (double[] p : pairs) {
			LatLng g = MapUtils.gdMars(p[0], p[1]);
			assertEquals(p[2], g.latitude, 1e-7);
			assertEquals(p[3], g.longitude, 1e-7);
			LatLng w = MapUtil.gdGPS(g.latitude, g.longitude);
			assertEquals(p[0], w.latitude, 1e-7);
			assertEquals(p[1], w.longitude, 1e-7);
		}
	}

	@Test
	public void geoFenceCentreRoundTrip() {
		// mode 2 reloads the stored GPS centre and stores it back (gdMars then gdGPS); the centre
		// is read as a float, so it may move by 1e-6 once, then stays
		swap.set("geo.circle.lat", "22.540000");
		swap.set("geo.circle.lng", "114.050000");
		swap.set("geo.circle.radius", "500");
		swap.set("geo.circle.reset", "1");
		map.setMode(1);
		// In mode 1 the reset flag stays "1".
		map.onGeoFence(2); // ignored outside mode 5
		assertEquals("1", swap.get("geo.circle.reset"));
		// fence markers are drawn turned, also two with the same heading
		UtilsField.devices().node("1").set("lloc.dir", "90");
		map.setMode(5);
		// The rotation is the negated heading: 90 gives -90.
		assertEquals(-90f, mark(UtilsField.devices().node("0").get("tid")).getRotateAngle(), 0);
		assertEquals(-90f, mark(UtilsField.devices().node("1").get("tid")).getRotateAngle(), 0);
		UtilsField.updateSelDev("");
		map.onGeoFence(2);
		// The tolerances follow float spacing: near 22.54 a float step is about 1.9e-6, near
		// 114.05 about 7.6e-6.
		assertEquals(22.54, swap.getDouble("geo.circle.lat"), 2e-6);
		assertEquals(114.05, swap.getDouble("geo.circle.lng"), 1e-5);
		assertEquals("0", swap.get("geo.circle.reset"));
		String lat = swap.get("geo.circle.lat"), lng = swap.get("geo.circle.lng");
		// A second round leaves the strings identical, since the value no longer moves after the
		// first.
		map.onGeoFence(2);
		assertEquals(lat, swap.get("geo.circle.lat"));
		assertEquals(lng, swap.get("geo.circle.lng"));
		// no stored fence: the device position becomes the centre
		swap.node("geo").clear();
		// The kept centre is cleared too, so only the device position is left to use.
		map.centerLatLng = null;
		map.onGeoFence(0);
		TreeNode dev = UtilsField.curdev();
		assertEquals(dev.getDouble("lloc.lat"), swap.getDouble("geo.circle.lat"), 2e-6);
		assertEquals(dev.getDouble("lloc.lng"), swap.getDouble("geo.circle.lng"), 2e-6);
	}

	@Test
	public void poiMarkerIndexToRoute() throws Exception {
		map.setMode(1);
		List<PoiResult> got = new ArrayList<>();
		// searchInCity keeps its query; the reply below is built with that same query so it is
		// accepted.
		map.searchInCity("", "gas", 0, (r, page) -> got.add(r));
		ArrayList<PoiItem> pois = new ArrayList<>(Arrays.asList(
				poi("p0", 22.540, 114.060), poi("p1", 22.545, 114.070)));
		// 1000 is the success code; at the input tips below, 1001 is ignored.
		map.onPoiSearched(PoiResult.createPagedResult((PoiSearch.Query) field(GaodeMapImp.class, "query", map), null, null, null, 80, 2, pois), 1000);
		assertEquals(1, got.size());
		assertNotNull(mark(UtilsField.tid())); // device markers rebuilt
		@SuppressWarnings("unchecked")
		List<Marker> marks = (List<Marker>) field(PoiOverlay.class, "_marks", map.poiOverlay);
		assertEquals(2, marks.size());
		// A POI marker carries its index in poiItems as its object: the second one carries 1.
		assertEquals(1, marks.get(1).getObject());

		// a reply to an older query is ignored
		map.onPoiSearched(PoiResult.createPagedResult(new PoiSearch.Query("food", "", ""), null, null, null, 80, 1,
				new ArrayList<>(Arrays.asList(poi("x", 22.5, 114.0)))), 1000);
		// The reply to the older query leaves poiItems as the very list from the first reply.
		assertSame(pois, map.poiItems);

		// a device marker (no object) reports its tid and plans nothing
		List<String> clicked = new ArrayList<>();
		map._mapevt = new IMap.MapEvent() {
			public void OnGetAddress(TreeNode addr) {}
			public void OnMarkClick(TreeNode node) { clicked.add(node.get("tid")); }
			public void OnMapClick(TreeNode node) {}
		};
		map.onMarkerClick(mark(UtilsField.tid()));
		assertEquals(Arrays.asList(UtilsField.tid()), clicked);
		assertEquals("", swap.get("navi.addr1"));
		// a stale index beyond the results plans nothing either
		marks.get(0).setObject(5);
		map.onMarkerClick(marks.get(0));
		assertEquals("", swap.get("navi.addr1"));

		// a POI marker's index picks its item, the drive result fills navi.*
		map.onMarkerClick(marks.get(1));
		assertEquals("p1", swap.get("navi.addr1"));
		assertEquals("p1 street", swap.get("navi.addr2"));
		map.onDriveRouteSearched(driveResult(22.54, 114.06, 22.545, 114.07), 1000);
		assertNotNull(map.drivingRouteOverlay);
		// driveResult's 12345 m shows as "12.345", and its 1500 s as "25" (1500 / 60).
		assertEquals("12.345", swap.get("navi.dis"));
		assertEquals("25", swap.get("navi.dur"));
		assertEquals(22.545, swap.getDouble("navi.target.lat"), 1e-9);
		// user.mode is "1" while a route is shown; a map click puts it back to "0".
		assertEquals("1", UtilsField.runtime().get("user.mode"));
		map.onMapClick(new LatLng(22.5, 114.0)); // clears the route
		assertNull(map.drivingRouteOverlay);
		assertEquals("0", UtilsField.runtime().get("user.mode"));

		// a walk route whose target lies south-west of its start gets valid camera bounds
		WalkStep step = new WalkStep();
		// Both the latitude and longitude of the target are smaller than the start's. The check is
		// that nothing is logged under "LatLngBounds".
		step.setPolyline(Arrays.asList(new LatLonPoint(22.545, 114.07), new LatLonPoint(22.54, 114.06)));
		WalkPath path = new WalkPath();
		path.setSteps(Arrays.asList(step));
		WalkRouteResult walk = new WalkRouteResult();
		walk.setPaths(Arrays.asList(path));
		walk.setStartPos(new LatLonPoint(22.545, 114.07));
		walk.setTargetPos(new LatLonPoint(22.54, 114.06));
		map.onWalkRouteSearched(walk, 1000);
		assertEquals("1", UtilsField.runtime().get("user.mode"));
		assertEquals(List.of(), ShadowLog.getLogsForTag("LatLngBounds"));
	}

	@Test
	public void naviByAddressAndSuggestions() {
		// These become navi.start.* once the geocode reply arrives.
		map._plat = 22.53;
		map._plng = 114.05;
		map.searchNav("", "Shenzhen Bay", 0, null);
		GeocodeAddress a = new GeocodeAddress();
		a.setLatLonPoint(new LatLonPoint(22.51, 113.95));
		// The first geocode address becomes the target, and the drive navigation activity is
		// started.
		map.onGeocodeSearched(new GeocodeResult(null, Arrays.asList(a)), 1000);
		assertEquals(22.51, swap.getDouble("navi.target.lat"), 1e-9);
		assertEquals(113.95, swap.getDouble("navi.target.lng"), 1e-9);
		assertEquals(22.53, swap.getDouble("navi.start.lat"), 1e-9);
		Intent it = shadowOf(act).getNextStartedActivity();
		assertEquals(NavDriveActivity.class.getName(), it.getComponent().getClassName());

		List<List<String>> got = new ArrayList<>();
		map.requestSuggestion("", "gas", 0, got::add);
		Tip t = new Tip();
		t.setName("gas station");
		map.onGetInputtips(Arrays.asList(t), 1001); // error reply: nothing
		map.onGetInputtips(Arrays.asList(t), 1000);
		assertEquals(Arrays.asList(Arrays.asList("gas station")), got);
	}

	// the marker of device tid, as onTrack finds it (null when it has none); selects that device
	Marker mark(String tid) {
		UtilsField.updateSelDev(tid);
		// _curMark is cleared so that a device without a marker yields null, not the previously
		// found marker.
		map._curMark = null;
		map.onTrack(false);
		return map._curMark;
	}

	static PoiItem poi(String title, double lat, double lng) {
		return new PoiItem(title, new LatLonPoint(lat, lng), title, title + " street");
	}

	// The query searchInCity sent (the SDK's search thread changes it while it runs, as a real
	// reply carries it) and PoiOverlay's markers (the map lists none under Robolectric) are private.
	static Object field(Class<?> c, String name, Object o) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
