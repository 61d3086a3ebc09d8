/*
 * Fills {name} placeholders in language templates with values from a tree.
 */
package com.mivenex.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TreeUtils {
	static final Pattern FIELD = Pattern.compile("\\{([^{}]*)\\}");

	// Lang template with each {name} replaced by values.get(name)
	public static String formatLang(TreeNode values, String langKey) {
		Matcher m = FIELD.matcher(Lang.get(langKey));
		StringBuffer sb = new StringBuffer();
		while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(values.get(m.group(1))));
		m.appendTail(sb);
		return sb.toString();
	}
}
