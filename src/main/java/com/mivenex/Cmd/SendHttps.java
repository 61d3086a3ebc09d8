/*
 * Blocking HTTP GET helper; on Android it must be called off the main thread.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.Server;

import java.net.HttpURLConnection;
import java.net.URL;

public class SendHttps {
	// Synchronous GET; the body on HTTP 200, "" on any failure
	public static String httpGet(String url) {
		HttpURLConnection conn = null;
		try {
			// A non-positive server timeout falls back to 15000 ms, for example 0 becomes 15000.
			int timeout = (int) (Server.getTimeout() > 0 ? Server.getTimeout() : 15000);
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return "";
			return Command.read(conn.getInputStream());
		} catch (Exception e) {
			return "";
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}
