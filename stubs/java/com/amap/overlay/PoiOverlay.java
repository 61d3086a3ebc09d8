// Stand-in for the PoiOverlay helper source that ships with the AMap (高德) SDK demos (not in any
// AMap jar): one marker per POI, carrying the POI's list index as its marker object.
package com.amap.overlay;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiOverlay {
	private AMap _amap;
	private List<PoiItem> _pois;
	private List<Marker> _marks = new ArrayList<Marker>();

	public PoiOverlay(AMap amap, List<PoiItem> pois) {
		_amap = amap;
		_pois = pois;
	}

	public void addToMap() {
		for (int i = 0; i < _pois.size(); i++) {
			PoiItem item = _pois.get(i);
			Marker m = _amap.addMarker(new MarkerOptions().position(latlng(item))
					.title(item.getTitle()).snippet(item.getSnippet()));
			m.setObject(i);
			_marks.add(m);
		}
	}

	public void removeFromMap() {
		for (Marker m : _marks) {
			m.remove();
		}
		_marks.clear();
	}

	// 镜头移到全部 POI 的范围
	public void zoomToSpan() {
		if (_pois.isEmpty()) {
			return;
		}
		LatLngBounds.Builder b = new LatLngBounds.Builder();
		for (PoiItem item : _pois) {
			b.include(latlng(item));
		}
		_amap.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(), 50));
	}

	private static LatLng latlng(PoiItem item) {
		return new LatLng(item.getLatLonPoint().getLatitude(), item.getLatLonPoint().getLongitude());
	}
}
