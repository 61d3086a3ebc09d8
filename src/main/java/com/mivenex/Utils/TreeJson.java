/*
 * Loads JSON text into a TreeNode by walking the parsed value recursively.
 */
package com.mivenex.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Iterator;

/**
 * JSON text into a TreeNode: object -> children, array -> children "0","1",..., scalar -> value.
 */
public class TreeJson {
	public static void parse(TreeNode node, String json) {
		try {
			// If the text cannot be parsed, the exception is printed and the node is left
			// unchanged.
			put(node, new JSONTokener(json).nextValue());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static void put(TreeNode node, Object v) throws JSONException {
		if (v instanceof JSONObject) {
			JSONObject o = (JSONObject) v;
			Iterator<String> keys = o.keys();
			while (keys.hasNext()) {
				String k = keys.next();
				// Keys go through node(), so a key containing dots becomes nested levels.
				put(node.node(k), o.get(k));
			}
		} else if (v instanceof JSONArray) {
			JSONArray a = (JSONArray) v;
			for (int i = 0; i < a.length(); i++) put(node.node("" + i), a.get(i));
		} else {
			// JSON null becomes "", the same as a missing key.
			node.set("", v == JSONObject.NULL ? "" : v.toString());
		}
	}
}
