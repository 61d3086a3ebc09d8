/*
 * Implements the IMap operations on top of an AMap MapView. It forwards the host's lifecycle calls
 * to the view and draws device markers with labels, a recorded history path with a playback
 * marker, a vehicle-flow trail, and a geofence cross with a circle. It also runs geocode,
 * input-tip, POI and route searches through the AMap services. init must supply the view before
 * onCreate, which wires the listeners and applies the stored mode; setMode then clears the map and
 * rebuilds the overlays for mode 1, 2, 5 or 6. Markers and labels are kept per device id in mMarks
 * and mTexts, so later updates move them instead of redrawing, and every clear() empties those
 * maps along with the map. Search results arrive asynchronously in the listener callbacks, which
 * pass data on through UtilsApp.gsSwap() keys, the _mapevt callbacks and the runtime field
 * user.mode.
 */
package com.mivenex.map;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.Text;
import com.amap.api.maps.model.TextOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.amap.overlay.DrivingRouteOverlay;
import com.amap.overlay.PoiOverlay;
import com.amap.overlay.WalkRouteOverlay;
import com.amap.util.AMapUtil;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.MapUtil;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMapPath;
import com.mivenex.ViewCreator.ViewHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 高德地图接口类
 */
public class GaodeMapImp extends IMap implements PoiSearch.OnPoiSearchListener,Inputtips.InputtipsListener, GeocodeSearch.OnGeocodeSearchListener,
        AMap.OnMarkerClickListener,AMap.OnCameraChangeListener,AMap.OnMapClickListener,RouteSearch.OnRouteSearchListener {
    /**
     * Holds the same view as _layout; both are set from the single argument to init.
     * onSaveInstanceState, onDestroy, onResume and onPause skip their work while it is null.
     */
    MapView	 _mapview = null;
    /**
     * Map controller taken from the view in onCreate. Most drawing methods return early while it
     * or _layout is null, so calls made before onCreate draw nothing.
     */
    AMap	_amap;
    MapView _layout;
    /**
     * Moving marker of history playback. initHistory creates it and onPlayMove moves it; onPlay
     * builds the history first only while this is still null.
     */
    private Marker  _hmark;
    /**
     * Point count initHistory settled on after its 10000 cap. _maxspd below keeps the largest "s"
     * value met among the drawn points.
     */
    private int _hcount;
    private int _maxspd;
    Circle  _circle;
    MyLocationStyle myLocationStyle;
    LatLng _locPhone;
    /**
     * Cleared by the location listener once a reading arrives with both coordinates beyond 0.001
     * degrees.
     */
    boolean _lphone = false;

    /**
     * Device markers keyed by tid; as a TreeMap, it iterates in id order. Flow mode also stores
     * its start marker under "begin" and the moving marker under "dev". onMarkerClick and
     * onMapClick look up the selected marker's snippet here to tell whether it is a device marker.
     */
    private Map<String, Marker> mMarks = new TreeMap<String,Marker>();
    /**
     * Name labels keyed by the same tid as mMarks. A null entry means the label could not be
     * added, and each lookup checks for it.
     */
    private Map<String, Text> mTexts = new TreeMap<String,Text>();

    /**
     * Snapshot of UtilsField.ssk() taken when initTrack last built the markers. updateLocation
     * compares against it and rebuilds everything once the value differs.
     */
    String		lssk;

    @Override
    public void init(View vw) {
        // init must run before onCreate, because onCreate reads the map from this view.
        _mapview = (MapView)vw;
        _layout = (MapView)vw;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (_mapview != null) {
            // The saved state is handed to the view first; the map controller is fetched only
            // after that.
            _mapview.onCreate(savedInstanceState);
        }
        _amap = _mapview.getMap();
        if (_amap == null) {
            return;
        }
        _amap.setOnMarkerClickListener(this);

        //创建路径规划
        mRouteSearch = new RouteSearch(_layout.getContext());
        //设置数据回调监听器
        mRouteSearch.setRouteSearchListener(this);

        //设置自定义定位蓝点
        myLocationStyle = new MyLocationStyle();
        // Location updates are requested every 3000 ms. The transparent stroke and fill below
        // leave only the location dot visible, without an accuracy circle.
        myLocationStyle.interval(3000);
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE);
        myLocationStyle.showMyLocation(true);
        //设置圆形的边框颜色
        myLocationStyle.strokeColor(Color.TRANSPARENT);
        //设置圆形的填充颜色
        myLocationStyle.radiusFillColor(Color.TRANSPARENT);
        _amap.setMyLocationStyle(myLocationStyle);
        _amap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        //监听位置变化
        _amap.setOnMyLocationChangeListener(new AMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                // Records the phone's position in the inherited _plat/_plng; onPhone,
                // onGeocodeSearched and updateFlow read them later. A reading within 0.001 degrees
                // of zero on either axis is still stored but does not clear _lphone.
                _location = 1;
                _plat = location.getLatitude();
                _plng = location.getLongitude();
                if ((Math.abs(_plat)>0.001)&&(Math.abs(_plng)>0.001))
                    _lphone = false;
            }
        });
        _amap.setOnCameraChangeListener(this);
        _amap.setOnMapClickListener(this);

        // Mode 11 is left unapplied here. Any other stored mode is drawn now, including one passed
        // to setMode before the map existed.
        if (_curMode != 11)
            setMode(_curMode);
    }

    public void onSaveInstanceState(Bundle outState) {
        if (_mapview != null) {
            _mapview.onSaveInstanceState(outState);
        }
    }

    public void onDestroy() {
        //清理
        if (_mapview != null) {
            _mapview.onDestroy();
        }
    }

    public void onResume() {
        if (_mapview != null) {
            if (_amap != null) {
                // The location layer is enabled here and disabled in onPause, pairing with the
                // view's own resume and pause.
                _amap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
            }
            _mapview.onResume();
        }
    }

    public void onPause() {
        if (_mapview != null) {
            if (_amap != null) {
                _amap.setMyLocationEnabled(false);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
            }
            _mapview.onPause();
        }
    }

    @Override
    public View getMap() {
        return _mapview;
    }
    /** 设置模式
     * @param mode 模式 1=轨迹；2=历史；5=电子围栏；6=车辆流向
     */
    public void setMode(int mode) {
        // The mode is stored before the null check, so a call made before onCreate is replayed
        // there. Each listed mode starts from an empty map; an unlisted mode such as 3 only clears
        // it.
        _curMode = mode;

        if (_layout == null || _amap == null) {
            return;
        }
        clear();
        switch (mode) {
            case 1:
                initTrack();
                break;
            case 2:
                initHistory();
                break;
            case 5:
                initGeoFence();
                break;
            case 6:
                initFlow();
                break;
        }
    }

    /** 设置位置
     */
    public void setLocation(double lat,double lng) {
        if (_layout == null || _amap == null) {
            return;
        }
        // The incoming coordinates go through MapUtils.gdMars before use, as device locations do
        // elsewhere. The 0.5 anchor centres the marker's icon on the point.
        LatLng latlng = MapUtils.gdMars(lat,lng);

        _amap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(latlng));
        // One animation pans and zooms to 15.
        _amap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 15));
    }

    public void clear() {
        if (_layout == null || _amap == null) {
            return;
        }

        // Removes everything drawn on the map, including path, cross, circle, POI and route
        // overlays. The two maps are emptied too, so no removed Marker or Text is updated later.
        _amap.clear();

        mMarks.clear();
        mTexts.clear();
    }
    /**
     * 设置镜头
     */
    public void setCamera(LatLng ptTo, float scale) {
        CameraUpdate cUpdate = null;
        // A scale at or below 0.1 keeps the current zoom. For example, setCamera(p, 0f) only pans,
        // while setCamera(p, 14f) pans and zooms to 14; both animate.
        if (scale <= 0.1)
            cUpdate = CameraUpdateFactory.changeLatLng(ptTo);
        else
            cUpdate = CameraUpdateFactory.newLatLngZoom(ptTo, scale);

        _amap.animateCamera(cUpdate);
    }
    /**
     * Pans without changing zoom, so a zoom chosen earlier or by the user is kept.
     */
    public void setCamera(LatLng ptTo) {
        CameraUpdate cUpdate = CameraUpdateFactory.changeLatLng(ptTo);
        _amap.animateCamera(cUpdate);
    }
    private void setCamera(double lat,double lng) {
        setCamera(new LatLng(lat, lng));
    }

    /**
     * 初始化历史轨迹
     */
    void initHistory() {
        double lat,lng;
        float rotate;
        String tmark;
        TreeNode ndev = UtilsField.curdev();
        if (_layout == null || _amap == null) {
            return;
        }
        clear();

        TreeNode node = UtilsMapPath.path();
        // Path points come from UtilsMapPath. With fewer than two there is no line to draw, so
        // only the current device's last location (lloc) is marked and shown at zoom 14; with no
        // current device, nothing is drawn.
        int count = node.size();
        if (count < 2) {
            if (ndev != null) {
                lat = ndev.getDouble("lloc.lat");
                lng = ndev.getDouble("lloc.lng");
                LatLng latlng = new LatLng(lat,lng);

                MarkerOptions options = new MarkerOptions();
                options.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapHistory()));
                options.position(latlng);
                options.draggable(false);
                // Any his.rotate value other than "0" enables rotation. In this branch it only
                // centres the icon's anchor, because no heading is read here.
                if (!UtilsApp.gsAppCfg().get("widget.map.config.his.rotate").equals("0")) {
                    options.anchor(0.5f, 0.5f);
                }
                _hmark = _amap.addMarker(options);
                _hmark.setZIndex(_hmark.getZIndex()+100);
                setCamera(latlng,14.0f);
            }
            return;
        }
        // At most 10000 points are drawn. With 12000 path entries, only the first 10000 the
        // enumerator yields form the line, and the end marker sits on the last of those.
        if (count > 10000) {
            count = 10000;
        }
        _hcount = count;
        _maxspd = 0;
        //轨迹颜色
        PolylineOptions polylineOptions = null;
        // An empty trip colour falls back to rgb(255,34,0); otherwise the configured string goes
        // through DensityUtil.getRgb.
        String color = UtilsApp.gsAppCfg().get("widget.map.config.trip.color");
        if (color.isEmpty())
            polylineOptions = new PolylineOptions().width(10).color(Color.rgb(255,34,0));
        else
            polylineOptions = new PolylineOptions().width(10).color(DensityUtil.getRgb(color));
        TreeNode nfirst = null;
        TreeNode nlast = null;
        // Each entry is a node with coordinates "mt"/"mg" and speed "s". The loop stops early if
        // the enumerator runs out. It keeps the first and last nodes for the start and end markers
        // and the highest speed in _maxspd.
        Iterator<String> l = node.enumerator(-1).iterator();
        for (int i = 0; i < count; i ++) {
            if (!l.hasNext()) {
                break;
            }
            tmark = l.next();
            nlast = node.node(tmark);
            int s = nlast.getInt("s");
            lat = nlast.getDouble("mt");
            lng = nlast.getDouble("mg");
            if (_maxspd < s)
                _maxspd = s;
            if (nfirst == null)
                nfirst = nlast;
            polylineOptions.add(new LatLng(lat,lng));
        }
        _amap.addPolyline(polylineOptions);

        //轨迹起点
        lat = nfirst.getDouble("mt");
        lng = nfirst.getDouble("mg");
        rotate = (float)nfirst.getDouble("d");

        LatLng latlng = new LatLng(lat,lng);
        MarkerOptions options = new MarkerOptions();
        options.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrip("begin")));
        options.position(latlng);
        options.draggable(false);
        _amap.addMarker(options);

        options = new MarkerOptions();
        options.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapHistory()));
        options.position(latlng);
        options.draggable(false);
        if (!UtilsApp.gsAppCfg().get("widget.map.config.his.rotate").equals("0")) {
            options.anchor(0.5f, 0.5f);
        }
        _hmark = _amap.addMarker(options);

        // When his.rotate is not "0", the playback marker starts turned by the first node's "d"
        // value.
        if (!UtilsApp.gsAppCfg().get("widget.map.config.his.rotate").equals("0")) {
            _hmark.setRotateAngle(rotate);
        }
        _hmark.setZIndex(_hmark.getZIndex()+100);

        // The camera centres on the start at zoom 14 before the end marker is added at the last
        // drawn node.
        setCamera(latlng,14.0f);
        //轨迹终点
        lat = nlast.getDouble("mt");
        lng = nlast.getDouble("mg");

        latlng = new LatLng(lat,lng);
        options = new MarkerOptions();
        options.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrip("end")));
        options.position(latlng);
        options.draggable(false);
        _amap.addMarker(options);
    }
    @Override
    public void onPlay() {
        // Playback needs the moving marker, so the history is drawn first when no marker has been
        // created yet.
        if (_hmark == null) {
            initHistory();
        }

        onPlayMove();
    }
    /** 移动
     */
    protected void onPlayMove() {
        double lat,lng;
        float rotate;
        // UtilsMapPath.next advances the shared playback position, after which mlat, mlng and
        // rotate describe the new point. This method only mirrors that point onto the marker.
        UtilsMapPath.next();
        lat = UtilsMapPath.mlat();
        lng = UtilsMapPath.mlng();
        rotate = (float)UtilsMapPath.rotate();

        LatLng latlng = new LatLng(lat,lng);

        if (_hmark != null) {
            if (!UtilsApp.gsAppCfg().get("widget.map.config.car.rotate").equals("0")) {
                // The heading is negated before use, the same sign used for device markers in
                // track mode.
                _hmark.setRotateAngle(-rotate);
            }
            _hmark.setPosition(latlng);

            // With setCenter() == 0 the camera follows the marker. During the first positions
            // (pos() <= 5) it also zooms to 14; after that it only pans, so a zoom the user picked
            // is kept.
            if (UtilsMapPath.setCenter() == 0) {
                if (UtilsMapPath.pos() <= 5)
                    setCamera(latlng,14.0f);
                else
                    setCamera(latlng.latitude,latlng.longitude);
            }
        }
    }
    /**
     * 初始化轨迹
     */
    public void initTrack() {
        String tid;
        double lat,lng;
        MarkerOptions options;

        TreeNode ndevs = UtilsField.devices();
        tid = UtilsField.tid();
        if (_layout == null || _amap == null) {
            return;
        }

        try {
            clear();
            // The ssk value seen at build time; updateLocation rebuilds once it differs.
            lssk = UtilsField.ssk();

            LatLng first = null;
            if (ndevs != null) {
                // Each device gets a bold label and a marker at its last location (lloc). The
                // marker carries the name as title and the tid as snippet, and onMarkerClick
                // reports that tid back.
                for (String itm : ndevs.enumerator(-1)) {
                    TreeNode dev = ndevs.node(itm);
                    TreeNode ndev = dev.node("lloc");

                    lat = ndev.getDouble("lat");
                    lng = ndev.getDouble("lng");
                    LatLng latlng = MapUtils.gdMars(lat, lng);
                    String stid = dev.get("tid");
                    String sdev_name = dev.get("dev_name");

                    TextOptions textOptions = new TextOptions().position(latlng)
                            .text(sdev_name)
                            .fontColor(Color.BLACK)
                            .fontSize(26)
                            .align(Text.ALIGN_CENTER_HORIZONTAL, Text.ALIGN_TOP)
                            .zIndex(1.0f)
                            .typeface(Typeface.DEFAULT_BOLD);
                    Text text = _amap.addText(textOptions);

                    options = new MarkerOptions();
                    options.position(latlng);
                    options.title(sdev_name);
                    options.snippet(stid);
                    options.draggable(false);

                    options.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrack(dev)));
                    Marker mark = _amap.addMarker(options);

                    if (!UtilsApp.gsAppCfg().get("widget.map.config.car.rotate").equals("0")) {
                        // Headings are negated before use: a "dir" of 90 turns both the marker and
                        // its label by -90.
                        mark.setRotateAngle(-ndev.getInt("dir"));
                        if (text != null)
                            text.setRotate(-ndev.getInt("dir"));
                    }

                    // The marker is lifted above its label; a device whose label could not be added
                    // (null) keeps the marker's own z-index.
                    if (text != null) mark.setZIndex(text.getZIndex()+100);

                    mMarks.put(stid, mark);
                    mTexts.put(stid, text);

                    // With devices enumerated as A, B, C and tid B, first is A after the first
                    // pass and B after the second, and C leaves it unchanged. With no matching
                    // tid, the first device A is used.
                    if ((stid.compareTo(tid) == 0) || (first == null)) {
                        first = latlng;
                    }
                }
            }
            if (first != null) {
                // A non-empty map.search.key is consumed (reset to empty) instead of moving the
                // camera. Otherwise the map opens on the chosen device at zoom 15.
                if (UtilsApp.gsSwap().get("map.search.key").isEmpty())
                    setCamera(first ,15f);
                else
                    UtilsApp.gsSwap().set("map.search.key","");

            }
        } catch (Exception e) {
        }
    }
    public void updateLocation() {
        // Refreshes the device markers in place while ssk still matches lssk. Each device's marker
        // and label are moved, re-iconed and renamed; a device without a marker gets one; and the
        // camera pans to the current device. A changed ssk hands over to initTrack instead.
        String tid = UtilsField.tid();
        if (!UtilsField.ssk().equals(lssk)) {
            initTrack();
            return;
        }
        if (_layout == null || _amap == null) {
            return;
        }
        double lat,lng;

        TreeNode ndevs = UtilsField.devices();
        try {
            LatLng first = null;
            if (ndevs != null) {
                for (String itm : ndevs.enumerator(-1)) {
                    TreeNode dev = ndevs.node(itm);
                    TreeNode ndev = dev.node("lloc");

                    lat = ndev.getDouble("lat");
                    lng = ndev.getDouble("lng");
                    LatLng latlng = MapUtils.gdMars(lat, lng);
                    String stid = dev.get("tid");
                    String devnm = UtilsField.getTName(dev);

                    Marker oldmark = mMarks.get(stid);
                    Text oldtext = mTexts.get(stid);
                    if (oldmark != null) {
                        oldmark.setPosition(latlng);
                        if (oldtext != null) oldtext.setPosition(latlng);

                        oldmark.setIcon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrack(dev)));
                        oldmark.setTitle(devnm);
                        oldmark.setSnippet(stid);

                        if (!UtilsApp.gsAppCfg().get("widget.map.config.car.rotate").equals("0")) {
                            // The marker and its label turn when the heading differs from the
                            // marker's own angle.
                            if (oldmark.getRotateAngle() != -ndev.getInt("dir")) {
                                oldmark.setRotateAngle(-ndev.getInt("dir"));
                                if (oldtext != null)
                                    oldtext.setRotate(-ndev.getInt("dir"));
                            }
                        }
                        if (oldtext != null) oldtext.setText(devnm);
                        // For the current device, an address lookup is requested on every refresh,
                        // and its position becomes the pan target.
                        if (stid.equals(tid)) {
                            //更新地址
                            getLocalAddress(stid, "" + lat, "" + lng);
                            first = latlng;
                        }
                    } else {
                        TextOptions textOptions = new TextOptions().position(latlng)
                                .text(devnm)
                                .fontColor(Color.BLACK)
                                .fontSize(26)
                                .align(Text.ALIGN_CENTER_HORIZONTAL, Text.ALIGN_TOP)
                                .zIndex(1.0f)
                                .typeface(Typeface.DEFAULT_BOLD);
                        oldtext = _amap.addText(textOptions);

                        MarkerOptions options = new MarkerOptions();
                        options.position(latlng);
                        options.title(devnm).snippet(stid);
                        options.draggable(false);

                        options.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrack(dev)));
                        oldmark = _amap.addMarker(options);

                        if (!UtilsApp.gsAppCfg().get("widget.map.config.car.rotate").equals("0")) {
                            if (oldmark.getRotateAngle() != -ndev.getInt("dir")) {
                                oldmark.setRotateAngle(-ndev.getInt("dir"));
                                if (oldtext != null)
                                    oldtext.setRotate(-ndev.getInt("dir"));
                            }
                        }
                        if (oldtext != null) oldmark.setZIndex(oldtext.getZIndex()+100);

                        mMarks.put(stid, oldmark);
                        mTexts.put(stid, oldtext);

                        if (stid.equals(tid)) {
                            //更新地址
                            getLocalAddress(stid, "" + lat, "" + lng);
                            setCamera(lat,lng);
                            first = latlng;
                        }
                    }
                }
            }
            // Pans only, so the zoom set by initTrack or by the user is kept.
            if (first != null)
                setCamera(first);
        } catch (Exception e) {
        }
    }
    //=======================================================================================
    String flow_lat,flow_lng;
    LatLng flow_latlng;
    Polyline flow_plpc;
    //==  车辆流向

    /** 车辆流向
     */
    public void initFlow() {
        clear();
        TreeNode dev = UtilsField.curdev();
        if (_layout == null || _amap == null || dev == null) {
            return;
        }

        TreeNode ndev = dev.node("lloc");
        // flow_lat/flow_lng keep the raw coordinate strings so updateFlow can detect movement;
        // flow_latlng holds the previous converted point, which starts the next trail segment.
        flow_lat = ndev.get("lat");
        flow_lng = ndev.get("lng");
        flow_latlng = MapUtils.gdMars(ndev.getDouble("lat"), ndev.getDouble("lng"));

        //起点
        MarkerOptions options = new MarkerOptions();
        options.position(flow_latlng);
        options.draggable(false);
        options.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrip("begin")));
        Marker marker_begin = _amap.addMarker(options);
        mMarks.put("begin", marker_begin);

        //当前
        options = new MarkerOptions();
        options.position(flow_latlng);
        options.draggable(false);
        options.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrack(dev)));
        Marker mark = _amap.addMarker(options);

        if (!UtilsApp.gsAppCfg().get("widget.map.config.car.rotate").equals("0")) {
            mark.setRotateAngle(-ndev.getInt("dir"));
        }
        // The moving marker sits 100 above the start marker, so it stays visible while both share
        // the same position.
        mark.setZIndex(marker_begin.getZIndex()+100);

        mMarks.put("dev", mark);
        // The same marker is stored under "dev" for updateFlow and under the device tid so onCar
        // and onTrack can find it.
        mMarks.put(dev.get("tid"), mark);

        setCamera(flow_latlng,13.0f);
    }
    public void updateFlow() {
        String tid;
        double lat,lng;

        TreeNode dev = UtilsField.curdev();
        if (_layout == null || _amap == null || dev == null) {
            return;
        }
        TreeNode ndev = dev.node("lloc");
        tid = dev.get("tid");

        // Movement is detected with String.equals on the raw strings. Unchanged strings return
        // before any drawing, address lookup or camera move.
        if (ndev.get("lat").equals(flow_lat) && ndev.get("lng").equals(flow_lng)) {
            return;
        }
        flow_lat = ndev.get("lat");
        flow_lng = ndev.get("lng");

        lat = ndev.getDouble("lat");
        lng = ndev.getDouble("lng");
        LatLng latlng = MapUtils.gdMars(lat, lng);

        // Each move adds a separate two-point line from the previous point to the new one, so the
        // trail grows by one segment per update. For example, moves A→B then B→C leave two
        // polylines.
        PolylineOptions polylineOptions = new PolylineOptions().width(10).color(Color.rgb(255,34,0));
        polylineOptions.add(flow_latlng);
        polylineOptions.add(latlng);
        _amap.addPolyline(polylineOptions);

        Marker oldmark = mMarks.get("dev");
        if (oldmark != null) {
            if (!UtilsApp.gsAppCfg().get("widget.map.config.car.rotate").equals("0")) {
                // Here the heading is read as a double from "lloc.dir", negated, and applied only
                // when it differs from the marker's current angle.
                float dir = (float)dev.getDouble("lloc.dir");
                if (oldmark.getRotateAngle() != -dir) {
                    oldmark.setRotateAngle(-dir);
                }
            }
            oldmark.setPosition(latlng);
        }
        // The new point becomes the start of the next segment; the camera below pans to it without
        // changing zoom.
        flow_latlng = latlng;
        if (flow_plpc != null) {
            flow_plpc.setPoints(new ArrayList<LatLng>() {{
                add(new LatLng(_plat, _plng));
                add(flow_latlng);
            }});
        }

        //更新地址
        getLocalAddress(tid,"" + lat,"" + lng);

        setCamera(latlng);
    }
    //=======================================================================================
    LatLng centerLatLng;
    /**
     * Draws a label and marker for each device as initTrack does, but without the z-index lift,
     * camera move or ssk snapshot. updateGeoFenceCross calls it after each clear, so the devices
     * survive every redraw of the cross.
     */
    public void initGeoFence() {
        double lat,lng;

        clear();
        TreeNode ndevs = UtilsField.devices();
        if (_layout == null || _amap == null) {
            return;
        }

        if (ndevs != null) {
            for (String itm : ndevs.enumerator(-1)) {
                TreeNode dev = ndevs.node(itm);
                TreeNode ndev = dev.node("lloc");

                lat = ndev.getDouble("lat");
                lng = ndev.getDouble("lng");
                LatLng latlng = MapUtils.gdMars(lat, lng);
                String stid = dev.get("tid");
                String sdev_name = dev.get("dev_name");

                TextOptions textOptions = new TextOptions().position(latlng)
                        .text(sdev_name)
                        .fontColor(Color.BLACK)
                        .fontSize(26)
                        .align(Text.ALIGN_CENTER_HORIZONTAL, Text.ALIGN_TOP)
                        .zIndex(1.0f)
                        .typeface(Typeface.DEFAULT_BOLD);
                Text text = _amap.addText(textOptions);
                // Labels and markers here are rotated whenever rotation is enabled.
                if (!UtilsApp.gsAppCfg().get("widget.map.config.car.rotate").equals("0")) {
                    if (text != null) text.setRotate(-ndev.getInt("dir"));
                }
                mTexts.put(stid, text);

                MarkerOptions options = new MarkerOptions();
                options.position(latlng);
                options.title(sdev_name).snippet(stid);
                options.draggable(false);

                options.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrack(dev)));
                Marker mark = _amap.addMarker(options);

                if (!UtilsApp.gsAppCfg().get("widget.map.config.car.rotate").equals("0")) {
                    if (mark.getRotateAngle() != -ndev.getInt("dir")) {
                        mark.setRotateAngle(-ndev.getInt("dir"));
                    }
                }

                mMarks.put(stid, mark);
            }
        }
    }
    @Override
    public void onGeoFence(int mode) {
        double gpsx,gpsy,radius;
        TreeNode dev;
        String tid;

        if (_layout == null || _amap == null) {
            return;
        }
        if (_curMode != 5) {
            return;
        }
        if (_circle != null) {
            _circle.remove();
            _circle = null;
        }

        tid = UtilsField.tid();
        dev = UtilsField.curdev();
        // The mode argument picks the centre. Mode 2 always reads geo.circle.lat/lng. Mode 0, or
        // no centre yet, reads them too but falls back to the current device's last location when
        // |lat| <= 1 or |lng| <= 2. Any other value, such as the 1 sent after a camera move, keeps
        // centerLatLng as already set.
        if (mode == 2) {
            centerLatLng = MapUtil.gdMars(UtilsApp.gsSwap().getFloat("geo.circle.lat"),UtilsApp.gsSwap().getFloat("geo.circle.lng"));
        } else if (mode == 0 || (centerLatLng == null)) {
            gpsx = UtilsApp.gsSwap().getFloat("geo.circle.lat");
            gpsy = UtilsApp.gsSwap().getFloat("geo.circle.lng");
            if (Math.abs(gpsx)>1&&Math.abs(gpsy)>2) {
                centerLatLng = MapUtil.gdMars(gpsx, gpsy);
            } else if (dev != null){
                gpsx = dev.getDouble("lloc.lat");
                gpsy = dev.getDouble("lloc.lng");
                centerLatLng = MapUtil.gdMars(gpsx, gpsy);
            }
        }
        String reset = UtilsApp.gsSwap().get("geo.circle.reset");
        radius = UtilsApp.gsSwap().getDouble("geo.circle.radius");
        // A reset value of "1" is a one-shot request: it is set back to "0", and the zoom is
        // chosen from the radius in metres. Above 30000 gives 8, above 12000 gives 9, above 10000
        // gives 10, and anything else gives 11; for example, 11000 picks 10 and 5000 picks 11.
        if (reset.equals("1")) {
            UtilsApp.gsSwap().set("geo.circle.reset","0");
            //设置大小

            if (radius > 40000.0f) {
                setCamera(centerLatLng,8.0f);
            } else if (radius > 30000.0f){
                setCamera(centerLatLng,8.0f);
            } else if (radius > 12000.0f){
                setCamera(centerLatLng,9.0f);

            } else if (radius > 10000.0f){
                setCamera(centerLatLng, 10.0f);
            } else {
                setCamera(centerLatLng, 11.0f);
            }
        }
        // The cross and circle are drawn at the current camera target. An animated move ends in
        // onCameraChangeFinish, which calls onGeoFence(1) again for the final position.
        updateGeoFenceCross();
    }
    void updateGeoFenceCross() {
        if (_layout == null || _amap == null) {
            return;
        }
        if (_curMode != 5) {
            return;
        }
        //电子围栏：按屏幕位置绘制十字轴和圆
        Point pleft  = new Point();
        Point pright = new Point();
        Point ptop   = new Point();
        Point pbottom= new Point();
        // clear() wipes all overlays, so initGeoFence redraws the device markers before the cross
        // and circle are added.
        clear();
        initGeoFence();
        Projection  prj = _mapview.getMap().getProjection();
        // The centre is written back to geo.circle.lat/lng in its gdGPS form with six decimals;
        // onGeoFence passes these values through gdMars when it reads them.
        LatLng gpspt = MapUtil.gdGPS(centerLatLng.latitude,centerLatLng.longitude);
        UtilsApp.gsSwap().set("geo.circle.lat",String.format("%.6f",gpspt.latitude));
        UtilsApp.gsSwap().set("geo.circle.lng",String.format("%.6f",gpspt.longitude));
        //十字轴
        pleft.x = (int)(ConfigActivity._width * 0.05);
        pleft.y = (int)(ConfigActivity.appheight() * 0.5);
        pright.x = (int)(ConfigActivity._width * 0.95);
        pright.y = (int)(ConfigActivity.appheight() * 0.5);
        ptop.x = (int)(ConfigActivity._width * 0.5);
        ptop.y = (int)(ConfigActivity.appheight() * 0.5- ConfigActivity._width*0.4);
        pbottom.x = (int)(ConfigActivity._width * 0.5);
        pbottom.y = (int)(ConfigActivity.appheight() * 0.5 + ConfigActivity._width*0.4);

        List<LatLng> pgpt = new ArrayList<LatLng>();
        LatLng ptleft = prj.fromScreenLocation(pleft);
        LatLng ptright = prj.fromScreenLocation(pright);
        LatLng pttop = prj.fromScreenLocation(ptop);
        LatLng ptbottom = prj.fromScreenLocation(pbottom);
        LatLng ptccc = _amap.getCameraPosition().target;
        LatLng pt1,pt2,pt3,pt4,pt5;
        //垂直线
        double vlen = (ptbottom.latitude-pttop.latitude)/2 ;
        double hlen = ((ptright.longitude-ptleft.longitude)/2);
        pt1 = new LatLng(ptccc.latitude - vlen,ptccc.longitude);
        pt2 = new LatLng(ptccc.latitude,ptccc.longitude - hlen);
        pt3 = new LatLng(ptccc.latitude + vlen,ptccc.longitude);
        pt4 = new LatLng(ptccc.latitude,ptccc.longitude + hlen);

        pt5 = new LatLng(ptccc.latitude,ptccc.longitude);
        // One polyline draws the whole cross: pt1 to pt3 is the vertical arm, then pt3 back to the
        // centre pt5, then out to pt2 and across to pt4 for the horizontal arm.
        pgpt.add(pt1);
        pgpt.add(pt3);
        pgpt.add(pt5);
        pgpt.add(pt2);
        pgpt.add(pt4);
        // Line widths come from the app config in dp and are converted to pixels; colours come
        // from the config as ARGB strings.
        int wline = DensityUtil.dip2px(_layout.getContext(), UtilsApp.gsAppCfg().getInt("widget.map.config.geofence.cross.width"));
        _amap.addPolyline(new PolylineOptions().addAll(pgpt).width(wline).color(DensityUtil.getArgb(UtilsApp.gsAppCfg().get("widget.map.config.geofence.cross.color"))));
        wline = DensityUtil.dip2px(_layout.getContext(), UtilsApp.gsAppCfg().getInt("widget.map.config.geofence.circle.width"));
        // The circle's radius is read from geo.circle.radius as an int, in metres, and the circle
        // is centred on the same camera target as the cross.
        double radius = UtilsApp.gsSwap().getInt("geo.circle.radius");
        CircleOptions circleOptions = new CircleOptions()
                .center(ptccc)
                .radius(radius)//单位米
                .fillColor(DensityUtil.getArgb(UtilsApp.gsAppCfg().get("widget.map.config.geofence.circle.fill.color")))
                .strokeColor(DensityUtil.getArgb(UtilsApp.gsAppCfg().get("widget.map.config.geofence.circle.stroke.color")))
                .strokeWidth(wline);
        _amap.addCircle(circleOptions);
    }
    //=======================================================================================

    /** 定位到手机
     */
    public void onPhone(boolean move) {
        if (_layout == null || _amap == null) {
            return;
        }
        // Pans to the phone only once a non-zero reading (beyond 0.001 degrees on both axes) has
        // arrived; the location style is re-applied either way.
        if ((Math.abs(_plat)>0.001)&&(Math.abs(_plng)>0.001)) {
            setCamera(_plat,_plng);
        }
        myLocationStyle.showMyLocation(true);
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE);
        _amap.setMyLocationStyle(myLocationStyle);
    }
    @Override
    public void onCar() {
        String tid;
        tid = UtilsField.tid();
        if (_layout == null || _amap == null) {
            return;
        }
        // Pans to the current device's marker without zooming. Nothing happens while that device
        // has no marker in mMarks.
        Marker marker = mMarks.get(tid);
        if (marker != null) {
            setCamera(marker.getPosition());
        }
    }
    /** 显示当前设备标记的信息窗
     */
    public void onTrack(boolean hide) {
        String stid;
        stid = UtilsField.tid();
        if (_layout == null || _amap == null) {
            return;
        }
        Marker marker = mMarks.get(stid);
        if (marker == null) {
            return;
        }
        // Recording the marker lets a later map click, or a click on another device marker, hide
        // this info window.
        _curMark = marker;
        marker.showInfoWindow();
    }

    @Override
    public void setSatellite(boolean satellite) {
        if (_layout == null) {
            return;
        }
        if (_amap != null) {
            if (satellite)
                _amap.setMapType(AMap.MAP_TYPE_SATELLITE);
            else
                _amap.setMapType(AMap.MAP_TYPE_NORMAL);
        }
    }

    @Override
    public void setTraffic(boolean open) {
        if (_layout == null) {
            return;
        }
        if (_amap != null) {
            _amap.setTrafficEnabled(open);
        }
    }

    public void getLocalAddress(String tid,String lat,String lng) {
        MapUtil.getLocalAddress(tid);
    }

    //高德地图搜索
    private int			_page = 0;
    private OnGetPoiResult _poiResultCall;
    private PoiSearch.Query query;// Poi查询条件类
    private PoiSearch poiSearch;// POI搜索
    PoiResult poiResult; // poi返回的结果
    List<PoiItem> poiItems;// poi数据

    @Override
    public void searchNav(String city,String loc,int radius ,OnGetPoiResult result) {
        // The geocoder is created once and reused. It reports to this object, so onGeocodeSearched
        // and onRegeocodeSearched receive its results.
        if (geocoderSearch == null) {
            geocoderSearch= new GeocodeSearch(ConfigActivity.topActivity());
            geocoderSearch.setOnGeocodeSearchListener(this);
        }
        GeocodeQuery query = new GeocodeQuery(loc, city);
        geocoderSearch.getFromLocationNameAsyn(query);// 异步地理编码请求
    }
    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
        // Only the first geocode match is used.
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getGeocodeAddressList() != null
                    && result.getGeocodeAddressList().size() > 0) {
                //解析result获取坐标信息
                GeocodeAddress address = result.getGeocodeAddressList().get(0);
                double lat = address.getLatLonPoint().getLatitude();
                double lng = address.getLatLonPoint().getLongitude();
                // The first match becomes the navigation target and the phone's last position
                // (_plat/_plng) the start. Then navi.mode is set to "1" and the "actions.map.navi"
                // command runs. Failed or empty results do nothing.
                UtilsApp.gsSwap().set("navi.target.lat","" + lat);
                UtilsApp.gsSwap().set("navi.target.lng","" + lng);
                UtilsApp.gsSwap().set("navi.start.lat","" + _plat);
                UtilsApp.gsSwap().set("navi.start.lng","" + _plng);
                UtilsApp.gsSwap().set("navi.mode","1");
                CmdHelper.ctrlAction("actions.map.navi",-1,"");
            }
        }
    }
    /**
     * 地址转换已获取省市区的回调
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        if (_layout == null || _amap == null) {
            return;
        }
        if (_mapevt != null && result != null) {
            // The formatted address, city and province are packed into a TreeNode for the map
            // event callback. Nothing is sent when no callback is set or the result is null.
            TreeNode node = new TreeNode();
            RegeocodeAddress addr=result.getRegeocodeAddress();
            //获取地址
            node.set("addr",addr.getFormatAddress());
            node.set("city",addr.getCity());
            node.set("province",addr.getProvince());
            _mapevt.OnGetAddress(node);
        }
    }

    private OnSuggestion _suggestCall;

    public void requestSuggestion(String city,String key,int radius,OnSuggestion l) {
        // The callback is replaced even for an empty key, but only a non-empty key sends a
        // request; the answer arrives in onGetInputtips.
        _suggestCall = l;
        if (!key.isEmpty()) {
            InputtipsQuery inputQuery = new InputtipsQuery(key, city);

            Inputtips inputTips = new Inputtips(ConfigActivity.topActivity(), inputQuery);
            inputTips.setInputtipsListener(this);
            inputTips.requestInputtipsAsyn();
        }
    }
    @Override
    public void onGetInputtips(List<Tip> list, int rCode) {
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {// 正确返回
            if (_suggestCall != null) {
                // Tip names are passed on in the order the service returned them; a failed request
                // never calls back.
                List<String> l = new ArrayList<String>();
                for (int i = 0; i < list.size(); i ++)
                    l.add(list.get(i).getName());
                _suggestCall.mapSuggestion(l);
            }
        }
    }

    @Override
    public void searchInCity(String city, String key, int page, OnGetPoiResult result) {
        TreeNode dev = UtilsField.curdev();
        if (dev == null) {
            return;
        }
        // Route overlays and the selected POI from an earlier search are removed before a new
        // search starts.
        clearNav();

        _page = page;
        _poiResultCall = result;
        query = new PoiSearch.Query(key,"","");// 第一个参数表示搜索字符串，第二个参数表示POI搜索类型，查询区域
        query.setPageSize(80);// 设置每页最多返回多少条poiitem
        query.setPageNum(page);// 设置查询页码
        // The search is bounded to 20000 m around the current device's last location, passed
        // through gdGPS. The page number is kept in _page so the callback can report it.
        LatLng l = MapUtil.gdGPS(dev.getDouble("lloc.lat"),dev.getDouble("lloc.lng"));
        poiSearch = new PoiSearch(ConfigActivity.topActivity(), query);
        poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(l.latitude,l.longitude), 20000));//20公里
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();// 异步搜索
    }

    /** 查询结果
     */
    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getQuery() != null) {// 搜索poi的结果
                if (_poiResultCall != null) {
                    // The callback is told of every successful response, with a null result and
                    // the requested page, before the result is checked against the latest query.
                    _poiResultCall.mapGetPoiResult(null,_page);
                }
                if (result.getQuery().equals(query)) {// 是否是同一条
                    poiResult = result;
                    poiItems = poiResult.getPois();// 取得当前页的poiitem数据

                    // When the current query returned POIs, initTrack first redraws the device
                    // markers, since it clears the map; then the POI overlay is added and the
                    // camera fitted to it. An empty page leaves the map unchanged.
                    if (poiItems != null && poiItems.size() > 0) {
                        initTrack();
                        poiOverlay = new PoiOverlay(_amap, poiItems);
                        poiOverlay.removeFromMap();
                        poiOverlay.addToMap();
                        poiOverlay.zoomToSpan();
                    }
                }
            }
        }
    }

    private GeocodeSearch geocoderSearch;
    PoiOverlay poiOverlay;
    @Override
    public boolean onMarkerClick(Marker marker) {
        // This branch runs only in track mode.
        if (_curMode == 1) {
            // A marker with no attached object is a device marker. The previously selected
            // device's window is hidden if that marker is still in mMarks, the click is reported
            // with the snippet tid, and true ends the handling. A marker with an object is a POI:
            // its route is requested and its info window shown.
            if (marker.getObject() == null) {
                if (_curMark != null && mMarks.get(_curMark.getSnippet()) != null) {
                    _curMark.hideInfoWindow();
                }
                _curMark = marker;
                if (_mapevt != null) {
                    TreeNode node = new TreeNode();
                    node.set("tid",marker.getSnippet());
                    _mapevt.OnMarkClick(node);
                }
                return true;
            } else {
                if (_route != null)
                    _route.hideInfoWindow();
                _route = marker;
                searchRouteResult(marker);
                marker.showInfoWindow();
            }
        }
        // POI clicks in track mode and every click in other modes reach here. Returning false does
        // not mark the click as consumed.
        if (_mapevt != null) {
            TreeNode node = new TreeNode();
            node.set("tid",marker.getSnippet());
            _mapevt.OnMarkClick(node);
        }
        return false;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        if (_curMode == 5) {
            // In geofence mode the fence follows the map: the settled camera target becomes the
            // centre, and mode 1 keeps it while redrawing.
            centerLatLng = cameraPosition.target;
            onGeoFence(1);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        try {
            if (_mapevt != null) {
                // Every map click reports to the callback and clears route overlays. In track mode
                // it also drops the selected device marker, hiding its window when that marker is
                // still in mMarks.
                _mapevt.OnMapClick(null);
            }
            if (_curMode == 1) {
                if (_curMark != null && mMarks != null && mMarks.get(_curMark.getSnippet()) != null) {
                    _curMark.hideInfoWindow();
                    _curMark = null;
                } else {
                    _curMark = null;
                }
            }
        } catch (NullPointerException e) {

        }
        clearNav();
    }

    @Override
    public void clearNearInfo() {
        if (poiOverlay != null) {
            poiOverlay.removeFromMap();
            poiOverlay = null;
        }
    }

    public void clearNav() {
        if (walkRouteOverlay != null) {
            walkRouteOverlay.removeFromMap();
            walkRouteOverlay = null;
        }
        if (drivingRouteOverlay != null) {
            drivingRouteOverlay.removeFromMap();
            drivingRouteOverlay = null;
        }
        if (_route != null) {
            _route.hideInfoWindow();
            _route = null;
        }
        // The drive and walk result handlers set user.mode to "1". It is reset only while it is
        // "1", so the field refresh runs once per route shown.
        if (UtilsField.runtime().get("user.mode").equals("1")) {
            UtilsField.runtime().set("user.mode","0");
            ViewHelper.updateField(_vid,UtilsApp.gsTxnRecv());
        }
    }

    /**
     * Device marker whose info window was opened by onTrack or a click; map clicks in track mode
     * clear it.
     */
    Marker _curMark;
    //=============================路线
    /**
     * 路线搜索
     */
    private RouteSearch mRouteSearch;
    private WalkRouteResult mWalkRouteResult;
    private DriveRouteResult mDriveRouteResult;
    /**
     * POI marker whose route was requested last; clearNav hides its window and forgets it.
     */
    Marker _route;
    WalkRouteOverlay walkRouteOverlay;
    DrivingRouteOverlay drivingRouteOverlay;
    //驾车路线
    public void searchRouteResult(Marker marker) {
        LatLng center = marker.getPosition();
        // The marker's object is used as an index into poiItems from the latest POI search. An
        // index at or beyond the list size, or no current device, cancels the request.
        int index = (Integer)marker.getObject();

        final TreeNode node = UtilsField.curdev();
        if (node == null || poiItems == null || poiItems.size() <= index) {
            return;
        }
        // The route starts at the current device's last location and ends at the clicked marker's
        // position. The POI's title, snippet and phone number are stored in swap.
        LatLng lfrom = MapUtils.gdMars(node.getDouble("lloc.lat"), node.getDouble("lloc.lng"));
        final LatLonPoint mStartPoint = new LatLonPoint(lfrom.latitude,lfrom.longitude);
        PoiItem item = poiItems.get(index);
        UtilsApp.gsSwap().set("navi.addr1",item.getTitle());
        UtilsApp.gsSwap().set("navi.addr2",item.getSnippet());
        UtilsApp.gsSwap().set("navi.tel",item.getTel());

        final LatLonPoint mEndPoint = new LatLonPoint(center.latitude,center.longitude);

        final RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(
                mStartPoint, mEndPoint);
        //路线策略
        int dstyle = RouteSearch.DrivingDefault;
        RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo, dstyle, null,
                null, "");
        mRouteSearch.calculateDriveRouteAsyn(query);
    }

    @Override
    public void onBusRouteSearched(BusRouteResult result, int rCode) {

    }

    @Override
    public void onPoiItemSearched(PoiItem item, int rCode) {

    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult result, int rCode) {
        // 清理车辆行驶路线数据
        if (drivingRouteOverlay != null) {
            drivingRouteOverlay.removeFromMap();
            drivingRouteOverlay = null;
        }
        // Only a successful code is handled: null or empty paths show the "no route" toast, and
        // other codes show nothing.
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getPaths() != null) {
                if (result.getPaths().size() > 0) {
                    mDriveRouteResult = result;
                    final DrivePath drivePath = mDriveRouteResult.getPaths()
                            .get(0);
                    drivingRouteOverlay = new DrivingRouteOverlay(
                            _layout.getContext(), _amap, drivePath,
                            mDriveRouteResult.getStartPos(),
                            mDriveRouteResult.getTargetPos(), null);
                    drivingRouteOverlay.removeFromMap();
                    drivingRouteOverlay.addToMap();
                    drivingRouteOverlay.zoomToSpan();

                    // Only the first path is drawn. After fitting the overlay, the camera animates
                    // to the start at zoom 13.
                    setCamera(new LatLng(mDriveRouteResult.getStartPos().getLatitude(),mDriveRouteResult.getStartPos().getLongitude()),13.0f);
                    int dis = (int) drivePath.getDistance();
                    int dur = (int) drivePath.getDuration();
                    // Distance is stored in kilometres and duration in whole minutes by integer
                    // division. For example, 12345 m becomes "12.345" and 1799 s becomes "29"; the
                    // descriptive text uses AMapUtil on the raw values.
                    UtilsApp.gsSwap().set("navi.dis","" + dis/1000.0);
                    String des = AMapUtil.getFriendlyTime(dur)+"("+AMapUtil.getFriendlyLength(dis)+")";
                    UtilsApp.gsSwap().set("navi.dur","" + dur/60);
                    UtilsApp.gsSwap().set("navi.des",des);
                    UtilsApp.gsSwap().set("navi.start.lat","" + mDriveRouteResult.getStartPos().getLatitude());
                    UtilsApp.gsSwap().set("navi.start.lng","" + mDriveRouteResult.getStartPos().getLongitude());

                    UtilsApp.gsSwap().set("navi.target.lat","" + mDriveRouteResult.getTargetPos().getLatitude());
                    UtilsApp.gsSwap().set("navi.target.lng","" + mDriveRouteResult.getTargetPos().getLongitude());

                    // Marks a route as shown; clearNav undoes this on the next map click or
                    // search.
                    UtilsField.runtime().set("user.mode","1");
                    ViewHelper.updateField(_vid,UtilsApp.gsTxnRecv());
                    UtilsField.sendUpdate(0,null);
                } else {
                    ToastUtil.makeText("没有搜索到路径",Gravity.CENTER);
                }
            } else {
                ToastUtil.makeText("没有搜索到路径",Gravity.CENTER);
            }
        }
    }

    @Override
    public void onRideRouteSearched(RideRouteResult result, int rCode) {

    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int rCode) {
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getPaths() != null) {
                if (result.getPaths().size() > 0) {
                    UtilsField.runtime().set("user.mode","1");
                    // Any earlier walk overlay is replaced, and only the first walking path is
                    // drawn.
                    if (walkRouteOverlay != null) {
                        walkRouteOverlay.removeFromMap();
                        walkRouteOverlay = null;
                    }

                    mWalkRouteResult = result;
                    final WalkPath walkPath = mWalkRouteResult.getPaths()
                            .get(0);
                    walkRouteOverlay = new WalkRouteOverlay(
                            _layout.getContext(), _amap, walkPath,
                            mWalkRouteResult.getStartPos(),
                            mWalkRouteResult.getTargetPos());
                    walkRouteOverlay.removeFromMap();
                    walkRouteOverlay.addToMap();
                    walkRouteOverlay.zoomToSpan();

                    // This replaces the zoomToSpan view with the start-to-target bounds with 16 px
                    // padding, whichever corner each point is.
                    _amap.moveCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds.builder().include(new LatLng(mWalkRouteResult.getStartPos().getLatitude(),mWalkRouteResult.getStartPos().getLongitude()))
                            .include(new LatLng(mWalkRouteResult.getTargetPos().getLatitude(),mWalkRouteResult.getTargetPos().getLongitude())).build(), 16));
                    UtilsField.sendUpdate(0,null);
                } else {
                    ToastUtil.makeText("没有搜索到路径",Gravity.CENTER);
                }

            } else {
                ToastUtil.makeText("没有搜索到路径",Gravity.CENTER);
            }
        }
    }
    //===============导航=============
    void initNavi() {

    }
    @Override
    public void release() {

    }
}
