// Stand-in for the route overlay helper sources that ship with the AMap (高德) SDK demos
// (not in any AMap jar): draws a path's steps as polylines with start and end markers.
package com.amap.overlay;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the step polylines that subclasses pass to addStep; addToMap then draws each step as a
 * 12-wide line in one color, plus start and end markers, and removeFromMap deletes everything that
 * was drawn.
 */
public class RouteOverlay {
	private AMap _amap;
	private int _color;
	private List<List<LatLonPoint>> _steps = new ArrayList<List<LatLonPoint>>();
	private LatLonPoint _start;
	private LatLonPoint _target;
	private List<Marker> _marks = new ArrayList<Marker>();
	private List<Polyline> _lines = new ArrayList<Polyline>();

	RouteOverlay(AMap amap, LatLonPoint start, LatLonPoint target, int color) {
		_amap = amap;
		_start = start;
		_target = target;
		_color = color;
	}

	void addStep(List<LatLonPoint> line) {
		_steps.add(line);
	}

	public void addToMap() {
		for (List<LatLonPoint> step : _steps) {
			PolylineOptions po = new PolylineOptions().width(12).color(_color);
			for (LatLonPoint p : step) {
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
		for (List<LatLonPoint> step : _steps) {
			for (LatLonPoint p : step) {
				b.include(latlng(p));
			}
		}
		_amap.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(), 50));
	}

	private static LatLng latlng(LatLonPoint p) {
		return new LatLng(p.getLatitude(), p.getLongitude());
	}
}
