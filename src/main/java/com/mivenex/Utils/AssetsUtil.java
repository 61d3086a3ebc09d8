/*
 * Loads images from files in the skin's default directory, using paths read from app config keys.
 * Every getter goes through decode, which returns null for an empty path or a file that cannot be
 * read. getDrawable wraps the bitmap with the context's resources.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 读取皮肤(解压到 default 目录)中的图片, 路径为配置中的相对路径; 不存在时返回 null
 */
public class AssetsUtil {
	public static Bitmap getBitmap(Context ctx, String path) {
		return decode(path);
	}

	public static Drawable getDrawable(Context ctx, String path) {
		Bitmap bm = decode(path);
		return bm == null ? null : new BitmapDrawable(ctx.getResources(), bm);
	}

	// 历史轨迹的移动标记
	public static Bitmap getMapHistory() {
		return decode(UtilsApp.gsAppCfg().get("widget.map.config.icon.history"));
	}

	// 设备标记
	public static Bitmap getMapTrack(TreeNode dev) {
		return decode(UtilsApp.gsAppCfg().get("widget.map.config.icon.track"));
	}

	// 轨迹起点 "begin" / 终点 "end"
	public static Bitmap getMapTrip(String which) {
		return decode(UtilsApp.gsAppCfg().get("widget.map.config.icon." + which));
	}

	static Bitmap decode(String path) {
		if (path.isEmpty())
			return null;
		// try-with-resources closes the stream, and an IOException such as a missing file gives
		// null.
		try (InputStream is = new FileInputStream(UtilsFile.getPath("default") + path)) {
			// decodeStream itself returns null when the data is not a decodable image.
			return BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			return null;
		}
	}
}
