package com.mivenex.Utils;

/**
 * Language texts; the tree holds the lang file under "lang".
 */
public class Lang {
	public TreeNode _lang = new TreeNode();

	public static String get(String key) {
		// Reads the shared gsLang tree, and a missing key gives "". Keys include the root tag,
		// e.g. lang.common.keys.back.
		return UtilsApp.gsLang._lang.get(key);
	}
}
