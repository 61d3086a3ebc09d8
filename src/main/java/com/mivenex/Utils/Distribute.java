package com.mivenex.Utils;

import android.content.pm.PackageInfo;

/**
 * Distribution name and the base names of its config files.
 */
public class Distribute {
	/**
	 * Asset folder name; the base class returns "", and subclasses give their own.
	 */
	public static String distribute() {
		return MyApplication.getInstance().distribute();
	}

	/**
	 * Base names carry no extension; LoadXml adds ".xml" and the distribution folder.
	 */
	public static String getAppApplication() {
		return "application";
	}

	public static String getAppAction() {
		return "actions";
	}

	public static String getAppCfg() {
		return "widget";
	}

	public static String getDict() {
		return "dict";
	}

	// versionName of the installed package, "" on failure
	public static String getAppVersion() {
		try {
			MyApplication app = MyApplication.getInstance();
			PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
			// versionName may be null; it is mapped to "", the same as the failure path.
			return pi.versionName == null ? "" : pi.versionName;
		} catch (Exception e) {
			return "";
		}
	}
}
