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
        if (rCode == 1000 && result != null && result.getPaths() != null && result.getPaths().size() > 0) {
            WalkPath path = result.getPaths().get(0);
            WalkRouteOverlay overlay = new WalkRouteOverlay(this, _amap, path, result.getStartPos(), result.getTargetPos());
            overlay.addToMap();
            overlay.zoomToSpan();
        }
    }
}
