/*
 * Walking route screen: search starts an asynchronous walk query. The callback takes the first
 * path through first() and draws it with a WalkRouteOverlay.
 */
package com.mivenex.Activity;

import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.amap.overlay.WalkRouteOverlay;

/**
 * 步行导航: 起点到终点的步行路线
 */
public class NavWalkActivity extends NavMapActivity {
    @Override
    protected void search(RouteSearch rs, RouteSearch.FromAndTo ft) {
        rs.calculateWalkRouteAsyn(new RouteSearch.WalkRouteQuery(ft));
    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int rCode) {
        // A null result yields a null list, which first() reports with a toast.
        WalkPath path = first(rCode, result == null ? null : result.getPaths());
        if (path != null)
            show(path, new WalkRouteOverlay(this, _amap, path, result.getStartPos(), result.getTargetPos()));
    }
}
