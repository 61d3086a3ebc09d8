/*
 * Base for the route screens. onCreate puts a MapView on screen with a white text line over it,
 * reads start and target coordinates from the shared swap tree, and marks both points. It centers
 * the camera on the start at zoom 15, then calls the subclass's search with this activity as the
 * route listener. The subclass's route callback passes results through first() and, when a path
 * exists, through show(). The activity lifecycle calls are passed on to the MapView, as the map
 * SDK requires.
 */
package com.mivenex.Activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.Path;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.amap.overlay.RouteOverlay;
import com.amap.util.AMapUtil;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;

import java.util.List;

/**
 * 导航页公共部分: 地图, 起点 (navi.start) 和终点 (navi.target) 标记, 路线查询, 路线的时间和距离
 */
public abstract class NavMapActivity extends Activity implements RouteSearch.OnRouteSearchListener {
    protected MapView _mapview;
    protected AMap _amap;
    protected TextView _info;

    // 发起路线查询 (步行或驾车)
    protected abstract void search(RouteSearch rs, RouteSearch.FromAndTo ft);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _mapview = new MapView(this);
        // The MapView must receive onCreate with the saved state before getMap is called.
        _mapview.onCreate(savedInstanceState);
        setContentView(_mapview);
        _info = new TextView(this);
        _info.setBackgroundColor(Color.WHITE);
        // addContentView layers the text line over the map, full width and as tall as its text.
        addContentView(_info, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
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
        // The listener is set before searching because the query is asynchronous and reports only
        // through these callbacks.
        rs.setRouteSearchListener(this);
        search(rs, new RouteSearch.FromAndTo(start, target));
    }

    // 第一条路线; 查询不到时提示 (同地图页) 并返回 null
    protected <T> T first(int rCode, List<T> paths) {
        if (rCode == AMapException.CODE_AMAP_SUCCESS && paths != null && paths.size() > 0)
            return paths.get(0);
        ToastUtil.makeText("没有搜索到路径", Gravity.CENTER);
        return null;
    }

    // 画出路线, 显示时间和距离
    protected void show(Path path, RouteOverlay overlay) {
        // The route is drawn first, then the camera is fitted to it.
        overlay.addToMap();
        overlay.zoomToSpan();
        // The text is the friendly duration followed by the distance in parentheses; both values
        // are cast to int first.
        _info.setText(AMapUtil.getFriendlyTime((int) path.getDuration()) + "(" + AMapUtil.getFriendlyLength((int) path.getDistance()) + ")");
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

    /**
     * Empty callbacks so each subclass overrides only the one for its own route type.
     */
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
