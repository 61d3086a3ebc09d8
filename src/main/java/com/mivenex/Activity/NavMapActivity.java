package com.mivenex.Activity;

import android.app.Activity;
import android.os.Bundle;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;

/**
 * 导航页公共部分: 地图, 起点 (navi.start) 和终点 (navi.target) 标记, 路线查询
 */
public abstract class NavMapActivity extends Activity implements RouteSearch.OnRouteSearchListener {
    protected MapView _mapview;
    protected AMap _amap;

    // 发起路线查询 (步行或驾车)
    protected abstract void search(RouteSearch rs, RouteSearch.FromAndTo ft);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _mapview = new MapView(this);
        _mapview.onCreate(savedInstanceState);
        setContentView(_mapview);
        _amap = _mapview.getMap();

        TreeNode swap = UtilsApp.gsSwap();
        LatLonPoint start = new LatLonPoint(swap.getDouble("navi.start.lat"), swap.getDouble("navi.start.lng"));
        LatLonPoint target = new LatLonPoint(swap.getDouble("navi.target.lat"), swap.getDouble("navi.target.lng"));
        // 查询不到路线时至少显示起点和终点
        LatLng lstart = new LatLng(start.getLatitude(), start.getLongitude());
        _amap.addMarker(new MarkerOptions().position(lstart).title("起点"));
        _amap.addMarker(new MarkerOptions().position(new LatLng(target.getLatitude(), target.getLongitude())).title("终点"));
        _amap.moveCamera(CameraUpdateFactory.newLatLngZoom(lstart, 15));

        RouteSearch rs = new RouteSearch(this);
        rs.setRouteSearchListener(this);
        search(rs, new RouteSearch.FromAndTo(start, target));
    }

    @Override
    protected void onResume() {
        super.onResume();
        _mapview.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        _mapview.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        _mapview.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _mapview.onDestroy();
    }

    @Override
    public void onBusRouteSearched(BusRouteResult result, int rCode) {
    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult result, int rCode) {
    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int rCode) {
    }

    @Override
    public void onRideRouteSearched(RideRouteResult result, int rCode) {
    }
}
