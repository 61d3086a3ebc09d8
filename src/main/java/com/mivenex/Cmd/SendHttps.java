package com.mivenex.Cmd;

import com.mivenex.Utils.Server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class SendHttps {
	// Synchronous GET; the body on HTTP 200, "" on any failure
	public static String httpGet(String url) {
		HttpURLConnection conn = null;
		try {
			int timeout = (int) (Server.getTimeout() > 0 ? Server.getTimeout() : 15000);
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return "";
			try (InputStream is = conn.getInputStream()) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = is.read(buf)) != -1; ) bos.write(buf, 0, n);
				return new String(bos.toByteArray(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			return "";
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}
