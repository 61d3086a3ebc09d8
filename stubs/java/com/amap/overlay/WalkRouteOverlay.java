// Stand-in for the WalkRouteOverlay helper source that ships with the AMap (高德) SDK demos
// (not in any AMap jar): draws a walk path's steps as polylines with start and end markers.
package com.amap.overlay;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkStep;

import java.util.ArrayList;
import java.util.List;

public class WalkRouteOverlay {
	private AMap _amap;
	private WalkPath _path;
	private LatLonPoint _start;
	private LatLonPoint _target;
	private List<Marker> _marks = new ArrayList<Marker>();
	private List<Polyline> _lines = new ArrayList<Polyline>();

	public WalkRouteOverlay(Context ctx, AMap amap, WalkPath path, LatLonPoint start, LatLonPoint target) {
		_amap = amap;
		_path = path;
		_start = start;
		_target = target;
	}

	public void addToMap() {
		for (WalkStep step : _path.getSteps()) {
			PolylineOptions po = new PolylineOptions().width(12).color(Color.rgb(0, 170, 80));
			for (LatLonPoint p : step.getPolyline()) {
				po.add(latlng(p));
			}
			_lines.add(_amap.addPolyline(po));
		}
		_marks.add(_amap.addMarker(new MarkerOptions().position(latlng(_start)).title("起点")));
		_marks.add(_amap.addMarker(new MarkerOptions().position(latlng(_target)).title("终点")));
	}

	public void removeFromMap() {
		for (Marker m : _marks) {
			m.remove();
		}
		for (Polyline l : _lines) {
			l.remove();
		}
		_marks.clear();
		_lines.clear();
	}

	// 镜头移到起点, 终点及路线的范围
	public void zoomToSpan() {
		LatLngBounds.Builder b = new LatLngBounds.Builder();
		b.include(latlng(_start));
		b.include(latlng(_target));
		for (WalkStep step : _path.getSteps()) {
			for (LatLonPoint p : step.getPolyline()) {
				b.include(latlng(p));
			}
		}
		_amap.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(), 50));
	}

	private static LatLng latlng(LatLonPoint p) {
		return new LatLng(p.getLatitude(), p.getLongitude());
	}
}
