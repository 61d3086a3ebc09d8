/*
 * Creates the map implementation for a map view and converts GPS coordinates to the offset system
 * the map uses. gdMars applies the polynomial and sine-series offsets built by wave, then turns
 * them into degrees on the ellipsis-free ellipsoid given by A and EE.
 */
package com.mivenex.map;

import android.view.View;

import com.amap.api.maps.model.LatLng;

/**
 * 地图工具: 地图实现的创建, 坐标转换
 */
public class MapUtils {
    /** 创建地图实现并绑定地图视图 (只有高德一种, mapType 不区分) */
    public static IMap getMapView(int mapType, View mapview) {
        // init binds the view before the map is returned, so callers get a ready instance.
        IMap map = new GaodeMapImp();
        map.init(mapview);
        return map;
    }

    // 克拉索夫斯基椭球: 长半轴, 偏心率平方
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    /** GPS (WGS-84) -> 高德 (GCJ-02), 中国以外不变 */
    public static LatLng gdMars(double lat, double lng) {
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return new LatLng(lat, lng);
        }
        // Offsets are taken from 105°E, 35°N; for example, lat 39.9 and lng 116.4 give x 11.4 and
        // y 4.9.
        double x = lng - 105.0, y = lat - 35.0;
        double dlat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + wave(x, y, 20.0, 40.0, 160.0, 320.0);
        double dlng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + wave(x, x, 20.0, 40.0, 150.0, 300.0);
        double rad = lat / 180.0 * Math.PI;
        double magic = 1 - EE * Math.sin(rad) * Math.sin(rad);
        double sq = Math.sqrt(magic);
        // Dividing by the meridian radius of curvature at this latitude turns the latitude offset
        // into degrees.
        dlat = (dlat * 180.0) / ((A * (1 - EE)) / (magic * sq) * Math.PI);
        // The longitude offset uses the prime-vertical radius times cos(lat), the radius of the
        // parallel at this latitude.
        dlng = (dlng * 180.0) / (A / sq * Math.cos(rad) * Math.PI);
        return new LatLng(lat + dlat, lng + dlng);
    }

    // 正弦项: x 的 6π/2π 项, v 的 π, π/3, π/12, π/30 项
    private static double wave(double x, double v, double c1, double c2, double c3, double c4) {
        // The x terms are common to both offsets; the latitude offset passes y as v and the
        // longitude offset passes x.
        double r = (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        r += (c1 * Math.sin(v * Math.PI) + c2 * Math.sin(v / 3.0 * Math.PI)) * 2.0 / 3.0;
        r += (c3 * Math.sin(v / 12.0 * Math.PI) + c4 * Math.sin(v / 30.0 * Math.PI)) * 2.0 / 3.0;
        return r;
    }
}
