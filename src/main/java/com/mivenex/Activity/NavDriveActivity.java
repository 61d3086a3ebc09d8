/*
 * Driving route screen: search starts an asynchronous drive query with the default strategy, no
 * pass points and no avoid areas. The callback picks the first path through first() and draws it
 * with a DrivingRouteOverlay.
 */
package com.mivenex.Activity;

import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.overlay.DrivingRouteOverlay;

/**
 * 驾车导航: 起点到终点的驾车路线
 */
public class NavDriveActivity extends NavMapActivity {
    @Override
    protected void search(RouteSearch rs, RouteSearch.FromAndTo ft) {
        rs.calculateDriveRouteAsyn(new RouteSearch.DriveRouteQuery(ft, RouteSearch.DrivingDefault, null, null, ""));
    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult result, int rCode) {
        // A null result becomes a null list, so first() shows the no-route toast and returns null.
        DrivePath path = first(rCode, result == null ? null : result.getPaths());
        if (path != null)
            show(path, new DrivingRouteOverlay(this, _amap, path, result.getStartPos(), result.getTargetPos(), null));
    }
}
