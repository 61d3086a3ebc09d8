// Stand-in for the AMapUtil helper source that ships with the AMap (高德) SDK demos (not in any
// AMap jar): readable distance and duration texts.
package com.amap.util;

public class AMapUtil {
	// 米 -> "850米" / "1.2公里"
	public static String getFriendlyLength(int meters) {
		if (meters < 1000) {
			return meters + "米";
		}
		return String.format("%.1f公里", meters / 1000.0);
	}

	// 秒 -> "45秒" / "12分钟" / "1小时5分钟"
	public static String getFriendlyTime(int seconds) {
		if (seconds < 60) {
			return seconds + "秒";
		}
		if (seconds < 3600) {
			return (seconds / 60) + "分钟";
		}
		return (seconds / 3600) + "小时" + (seconds % 3600 / 60) + "分钟";
	}
}
