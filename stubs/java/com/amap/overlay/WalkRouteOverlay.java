// Stand-in for the WalkRouteOverlay helper source that ships with the AMap (高德) SDK demos
// (not in any AMap jar): a walk path's steps in green.
package com.amap.overlay;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkStep;

public class WalkRouteOverlay extends RouteOverlay {
	public WalkRouteOverlay(Context ctx, AMap amap, WalkPath path, LatLonPoint start, LatLonPoint target) {
		super(amap, start, target, Color.rgb(0, 170, 80));
		for (WalkStep step : path.getSteps())
			addStep(step.getPolyline());
	}
}
