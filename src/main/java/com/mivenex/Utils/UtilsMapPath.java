/*
 * Cursor over a bound track node for playback. Each child is a point whose mt and mg are latitude
 * and longitude, with s, d and t for speed, rotation and time. The getters read the point at _pos
 * in child order. next, up and down move _pos within 0..maxPos, and mileage sums the distances up
 * to _pos.
 */
package com.mivenex.Utils;

import java.util.List;

/**
 * 历史轨迹游标: 绑定的轨迹节点 (子节点为轨迹点 mt mg s d t) 与当前位置
 */
public class UtilsMapPath {
	private static TreeNode _path = new TreeNode();
	private static int _pos = 0;
	private static int _running = 0;

	public static void setPath(TreeNode rows) {
		// The given node is kept by reference, so later changes to rows are seen here; _pos is not
		// reset.
		_path = rows;
	}

	public static TreeNode path() {
		return _path;
	}

	public static void setPos(int pos) {
		_pos = pos;
	}

	public static int pos() {
		return _pos;
	}

	// 最后一个点的位置, 无点时为 0
	public static int maxPos() {
		int n = _path.size();
		// 0 is returned both for no points and for one point.
		return n > 0 ? n - 1 : 0;
	}

	// 前进一点
	public static void next() {
		// Steps stop at the last point instead of wrapping around.
		if (_pos < maxPos())
			_pos++;
	}

	// 后退一点 ("backward" 按钮)
	public static void up() {
		if (_pos > 0)
			_pos--;
	}

	// 前进一点 ("forward" 按钮)
	public static void down() {
		next();
	}

	public static void setRunning(int state) {
		_running = state;
	}

	// 0 = 镜头跟随当前点
	public static int setCenter() {
		return 0;
	}

	// 第 i 个点, 越界时为空节点
	private static TreeNode point(int i) {
		List<String> keys = _path.enumerator(-1);
		// Out of range gives a fresh empty node, so the getters read 0.
		if (i < 0 || i >= keys.size())
			return new TreeNode();
		return _path.node(keys.get(i));
	}

	public static double mlat() {
		return point(_pos).getDouble("mt");
	}

	public static double mlng() {
		return point(_pos).getDouble("mg");
	}

	public static double rotate() {
		return point(_pos).getDouble("d");
	}

	public static int speed() {
		return point(_pos).getInt("s");
	}

	public static int tdt() {
		return point(_pos).getInt("t");
	}

	// 从第一个点到当前点的里程 (米)
	public static double mileage() {
		List<String> keys = _path.enumerator(-1);
		double m = 0;
		// The sum runs over segments up to _pos: at pos 2 it adds 0→1 and 1→2; at pos 0 it is 0.
		for (int i = 1; i <= _pos && i < keys.size(); i++) {
			TreeNode a = _path.node(keys.get(i - 1));
			TreeNode b = _path.node(keys.get(i));
			m += distance(a.getDouble("mt"), a.getDouble("mg"), b.getDouble("mt"), b.getDouble("mg"));
		}
		return m;
	}

	// 两点间球面距离 (haversine, 米)
	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dlat = Math.toRadians(lat2 - lat1);
		double dlng = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dlat / 2) * Math.sin(dlat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dlng / 2) * Math.sin(dlng / 2);
		// 6371000 is the mean Earth radius in metres; a 0.001° latitude change gives about 111 m.
		return 2 * 6371000.0 * Math.asin(Math.sqrt(h));
	}
}
