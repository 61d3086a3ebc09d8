package com.mivenex.Data;

import com.mivenex.Utils.UtilsApp;

public class DataHelper {
	// app config value, def when empty
	public static String getcfg(String key, String def) {
		// An empty value gives def, and def may be null.
		String v = UtilsApp.gsAppCfg().get(key);
		return v.isEmpty() ? def : v;
	}
}
