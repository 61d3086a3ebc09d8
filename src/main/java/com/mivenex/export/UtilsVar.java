package com.mivenex.export;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivenex.Utils.MyApplication;

/**
 * Small persistent settings (config and skin versions, pay dates, named strings) in the app's
 * SharedPreferences.
 */
public class UtilsVar {
	// Opens the settings
	public static void load() {
		sp();
	}

	private static SharedPreferences sp() {
		return MyApplication.getInstance().getSharedPreferences("UtilsVar", Context.MODE_PRIVATE);
	}

	public static String getString(String key) {
		// A missing key reads as an empty string, so an unset value and an empty value look the
		// same.
		return sp().getString(key, "");
	}

	public static void setString(String key, String value) {
		// commit writes synchronously and blocks the caller, so the value is stored when this
		// returns.
		sp().edit().putString(key, value).commit();
	}

	// Version of the downloaded config in use, "" for the assets
	public static String cfgVer() {
		return getString("cfg.ver");
	}

	public static void setCfgVer(String ver) {
		setString("cfg.ver", ver);
	}

	// App version the default skin was extracted for
	public static String cfgSkin() {
		return getString("cfg.skin");
	}

	public static void setCfgSkin(String ver) {
		setString("cfg.skin", ver);
	}

	// App action name the skin was last extracted for
	public static String expSkin() {
		return getString("exp.skin");
	}

	public static void setExpSkin(String action) {
		setString("exp.skin", action);
	}

	// Day the pay tips are off for
	public static String payDate() {
		return getString("pay.date");
	}
}
