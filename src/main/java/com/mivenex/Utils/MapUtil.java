/*
 * Converts between GPS and AMap-display coordinates and looks up a street address for a listed
 * device. The forward conversion is delegated to MapUtils. The reverse conversion is found by
 * refining a guess against that forward function. The address lookup runs asynchronously through
 * the AMap geocoder, and its answer is stored on the device node.
 */
package com.mivenex.Utils;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.map.MapUtils;

/**
 * 坐标转换 (GPS <-> 高德) 及设备地址查询
 */
public class MapUtil {
	// GPS -> 高德坐标
	public static LatLng gdMars(double lat, double lng) {
		return MapUtils.gdMars(lat, lng);
	}

	// 高德坐标 -> GPS: 反复修正, 使 gdMars(结果) 落回原点
	public static LatLng gdGPS(double lat, double lng) {
		// The first guess is the input itself; each pass moves the guess by how far its converted
		// point misses the input.
		double glat = lat, glng = lng;
		for (int i = 0; i < 3; i++) {
			LatLng m = gdMars(glat, glng);
			glat += lat - m.latitude;
			glng += lng - m.longitude;
		}
		return new LatLng(glat, glng);
	}

	// 查询设备当前位置的地址, 结果写入该设备的 lloc.addr
	public static void getLocalAddress(final String tid) {
		final TreeNode dev = UtilsField.device(tid);
		if (dev == null) {
			return;
		}
		// The geocoder is built on the current top activity, so one must exist when this runs.
		GeocodeSearch search = new GeocodeSearch(ConfigActivity.topActivity());
		search.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
			@Override
			public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
				// On failure or an empty result the existing lloc.addr is left as it was.
				if (rCode == AMapException.CODE_AMAP_SUCCESS && result != null && result.getRegeocodeAddress() != null) {
					dev.set("lloc.addr", result.getRegeocodeAddress().getFormatAddress());
				}
			}

			@Override
			public void onGeocodeSearched(GeocodeResult result, int rCode) {
			}
		});
		// 设备位置是 GPS 坐标, 由查询服务转换
		LatLonPoint pt = new LatLonPoint(dev.getDouble("lloc.lat"), dev.getDouble("lloc.lng"));
		// 200 is the search radius; passing the GPS type lets the service convert the device's raw
		// coordinates itself.
		search.getFromLocationAsyn(new RegeocodeQuery(pt, 200, GeocodeSearch.GPS));
	}
}
