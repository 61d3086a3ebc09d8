// Stand-in for the DrivingRouteOverlay helper source that ships with the AMap (高德) SDK demos
// (not in any AMap jar): a drive path's steps in blue.
package com.amap.overlay;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;

import java.util.List;

public class DrivingRouteOverlay extends RouteOverlay {
	public DrivingRouteOverlay(Context ctx, AMap amap, DrivePath path, LatLonPoint start, LatLonPoint target, List<LatLonPoint> throughPoints) {
		super(amap, start, target, Color.rgb(0, 120, 255));
		for (DriveStep step : path.getSteps())
			addStep(step.getPolyline());
	}
}
