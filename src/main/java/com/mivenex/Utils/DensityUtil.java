/*
 * Converts dp to whole pixels for the current screen, and parses colour strings into ARGB ints.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.graphics.Color;

public class DensityUtil {
	public static int dip2px(Context ctx, float dp) {
		// Adding 0.5 before truncating rounds to nearest: 10.3 dp at density 2.0 gives 20.6 + 0.5
		// = 21.1, so 21 px.
		return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}

	// "#RRGGBB" or "#AARRGGBB"
	public static int getArgb(String color) {
		return Color.parseColor(color);
	}

	// Same colour, fully opaque
	public static int getRgb(String color) {
		return Color.parseColor(color) | 0xFF000000;
	}
}
