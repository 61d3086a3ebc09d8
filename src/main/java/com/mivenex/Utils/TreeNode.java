package com.mivenex.Utils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * String tree addressed by dotted paths ("a.b.c"). A missing key reads as "", node() creates
 * what is missing. Children keep their insertion order.
 */
public class TreeNode {
	// One lock for the whole tree: children made by node()/set() share their root's lock
	private final Object _lock;
	private String _value = "";
	private final LinkedHashMap<String, TreeNode> _children = new LinkedHashMap<>();

	public TreeNode() {
		_lock = this;
	}

	private TreeNode(Object lock) {
		_lock = lock;
	}

	// Node at a dotted path ("" = this); null when missing and create is false
	private TreeNode find(String path, boolean create) {
		TreeNode n = this;
		// An empty path is this node, so set("", v) sets this node's own value.
		if (path.isEmpty()) return n;
		// Keys cannot contain dots: "a.b" always means child b of a.
		for (String k : path.split("\\.")) {
			TreeNode c = n._children.get(k);
			if (c == null) {
				if (!create) return null;
				// New children take the root's lock so one lock guards the whole tree.
				c = new TreeNode(_lock);
				n._children.put(k, c);
			}
			n = c;
		}
		return n;
	}

	public String get(String key) {
		synchronized (_lock) {
			TreeNode n = find(key, false);
			return n == null ? "" : n._value;
		}
	}

	public void set(String key, String value) {
		synchronized (_lock) {
			// null is stored as "", so get() never returns null.
			find(key, true)._value = value == null ? "" : value;
		}
	}

	public TreeNode node(String key) {
		synchronized (_lock) {
			return find(key, true);
		}
	}

	public boolean has(String key) {
		synchronized (_lock) {
			return find(key, false) != null;
		}
	}

	// Direct child names in insertion order (depth is always -1)
	public List<String> enumerator(int depth) {
		synchronized (_lock) {
			// Returns a copy so callers may iterate while the tree changes.
			return new ArrayList<>(_children.keySet());
		}
	}

	public int size() {
		synchronized (_lock) {
			return _children.size();
		}
	}

	public void clear() {
		synchronized (_lock) {
			_value = "";
			_children.clear();
		}
	}

	// Deep copy of src's value and children into this node
	public void copy(TreeNode src) {
		TreeNode tmp;
		// The copy is made under src's lock and merged under ours, never holding both locks, so
		// two trees copying into each other cannot deadlock.
		synchronized (src._lock) {
			// Copied nodes are given this tree's lock.
			tmp = src.dup(_lock);
		}
		synchronized (_lock) {
			_value = tmp._value;
			// Merge, not replace: children absent from src are kept, and those with the same name
			// are replaced.
			_children.putAll(tmp._children);
		}
	}

	private TreeNode dup(Object lock) {
		TreeNode n = new TreeNode(lock);
		n._value = _value;
		for (Map.Entry<String, TreeNode> e : _children.entrySet())
			n._children.put(e.getKey(), e.getValue().dup(lock));
		return n;
	}

	/**
	 * Anything that is not a number reads as 0.
	 */
	private static double num(String v) {
		try {
			return Double.parseDouble(v.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public int getInt(String key) {
		return (int) num(get(key));
	}

	public long getLong(String key) {
		String v = get(key).trim();
		try {
			// Tried first so whole values above 2^53 stay exact; "12.7" falls back to 12.
			return Long.parseLong(v);
		} catch (NumberFormatException e) {
			return (long) num(v);
		}
	}

	public double getDouble(String key) {
		return num(get(key));
	}

	public float getFloat(String key) {
		return (float) num(get(key));
	}

	// Node with children -> JSON object, leaf -> JSON string
	public String toJson() {
		synchronized (_lock) {
			StringBuilder sb = new StringBuilder();
			json(sb);
			return sb.toString();
		}
	}

	/**
	 * The caller holds _lock, which every node of the tree shares.
	 */
	private void json(StringBuilder sb) {
		// A leaf is always a JSON string, so 5 is written as "5". A node with children drops its
		// own value.
		if (_children.isEmpty()) {
			sb.append(JSONObject.quote(_value));
			return;
		}
		sb.append('{');
		boolean first = true;
		for (Map.Entry<String, TreeNode> e : _children.entrySet()) {
			if (!first) sb.append(',');
			first = false;
			sb.append(JSONObject.quote(e.getKey())).append(':');
			e.getValue().json(sb);
		}
		sb.append('}');
	}
}
