/*
 * Defines the common base of the map implementations. It holds the mode, phone position and bound
 * view id that callers read and set directly, together with the lifecycle, display and search
 * calls each implementation must provide. Its listener interfaces carry address, marker,
 * map-click, POI search and suggestion results back to the caller.
 */
package com.mivenex.map;

import android.os.Bundle;
import android.view.View;

import com.amap.api.services.poisearch.PoiResult;
import com.mivenex.Utils.TreeNode;

import java.util.List;

/**
 * 地图接口: 地图实现 (GaodeMapImp) 的公共基类
 */
public abstract class IMap {
    /** 地图事件 */
    public interface MapEvent {
        /**
         * Called with the address found for a location.
         */
        void OnGetAddress(TreeNode addr);
        void OnMarkClick(TreeNode node);
        void OnMapClick(TreeNode node);
    }
    /** POI 搜索结果 */
    public interface OnGetPoiResult {
        void mapGetPoiResult(PoiResult result, int page);
    }
    /** 输入提示 */
    public interface OnSuggestion {
        void mapSuggestion(List<String> names);
    }

    // 当前模式 1=轨迹；2=历史；5=电子围栏；6=车辆流向
    public int _curMode = 0;
    // 1 = 已有手机定位
    public int _location = 0;
    public MapEvent _mapevt = null;
    // 手机位置
    public double _plat = 0;
    public double _plng = 0;
    // 绑定的视图 id
    public int _vid = 0;

    /**
     * MapUtils.getMapView calls this right after construction, before any other call.
     */
    public abstract void init(View mapView);
    public abstract View getMap();
    public abstract void onCreate(Bundle savedInstanceState);
    public abstract void onSaveInstanceState(Bundle outState);
    public abstract void onResume();
    public abstract void onPause();
    public abstract void onDestroy();
    public abstract void setMode(int mode);
    public abstract void onPlay();
    public abstract void onCar();
    public abstract void onGeoFence(int mode);
    public abstract void setSatellite(boolean on);
    public abstract void setTraffic(boolean on);
    /**
     * The page is handed back with the result, so a caller can match results to the page it
     * requested.
     */
    public abstract void searchInCity(String city, String key, int page, OnGetPoiResult result);
    public abstract void searchNav(String city, String loc, int radius, OnGetPoiResult result);
    public abstract void clearNearInfo();
    public abstract void release();
}
