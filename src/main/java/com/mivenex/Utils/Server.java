package com.mivenex.Utils;

/**
 * Server addresses and timeout, read from the app config's application.server.
 */
public class Server {
	/**
	 * All values are "" or 0 until init runs.
	 */
	private static String _ip = "";
	private static String _domain = "";
	private static String _domain2 = "";
	private static String _domain3 = "";
	private static int _port = 0;
	private static long _timeout = 0;
	private static String _config = "";
	private static String _wxminauth = "";

	/**
	 * Overwrites every field; a key missing from cfg becomes "" or 0, because that is how TreeNode
	 * reads missing keys.
	 */
	public static void init(TreeNode cfg) {
		_ip = cfg.get("ip");
		_domain = cfg.get("domain");
		_domain2 = cfg.get("domain2");
		_domain3 = cfg.get("domain3");
		// Parsed as a number and truncated, so "8080.0" gives 8080; text that is not a number
		// gives 0.
		_port = cfg.getInt("port");
		// Whole numbers parse exactly; "1500.7" falls back to 1500.
		_timeout = cfg.getLong("timeout");
		_config = cfg.get("config");
		_wxminauth = cfg.get("wxminauth");
	}

	public static String getIp() {
		return _ip;
	}

	public static String getDomain() {
		return _domain;
	}

	public static String getDomain2() {
		return _domain2;
	}

	public static String getDomain3() {
		return _domain3;
	}

	// Command port
	public static int getPortCmd() {
		return _port;
	}

	// Request timeout in ms
	public static long getTimeout() {
		return _timeout;
	}

	// URL prefix of config downloads, ends with "/"
	public static String getConfig() {
		return _config;
	}

	// Default mini-program auth URL
	public static String getWxMinAuth() {
		return _wxminauth;
	}
}
