/*
 * Sends a transaction code in one of two ways. Mode 1 builds a CmdRequest for BLESend. Any other
 * mode POSTs JSON to the server's /cmd path on a new thread, parses the reply into resp and
 * delivers it with ret 0 through CmdHelper.sendMessage; any exception is delivered through
 * CmdHelper.exception. post and read are also used by the other HTTP helpers.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BLESend;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 发送交易: mode 0 服务器, mode 1 蓝牙
 */
public class Command {
	public static void send(final String trcd, final TreeNode keys, final TreeNode resp, int mode, final int slot) {
		// On this path resp is not used; the BLE side reports through the slot.
		if (mode == 1) {
			CmdRequest req = new CmdRequest();
			req._keys = keys;
			req._ip = Server.getIp();
			req._domain = Server.getDomain();
			req._domain2 = Server.getDomain2();
			req._domain3 = Server.getDomain3();
			req._port = Server.getPortCmd();
			req._timeout = Server.getTimeout();
			req._expire = System.currentTimeMillis() + req._timeout;
			req._slot = slot;
			req._mode = 1;
			req._trcd = trcd;
			BLESend.sendCmd(req);
			return;
		}
		// JSONObject.quote escapes the strings, and the body is built on the caller's thread
		// before the worker starts.
		final String json = "{\"trcd\":" + JSONObject.quote(trcd) + ",\"uid\":" + JSONObject.quote(UtilsField.uid())
				+ ",\"keys\":" + keys.toJson() + "}";
		new Thread() {
			@Override
			public void run() {
				try {
					String body = post("http://" + Server.getIp() + ":" + Server.getPortCmd() + "/cmd", json);
					// resp is cleared before parsing, so callers must not read it while the thread
					// runs.
					resp.clear();
					TreeJson.parse(resp, body);
					CmdHelper.sendMessage(slot, 0, resp);
				} catch (Exception e) {
					e.printStackTrace();
					// resp is passed as it is, possibly cleared or partly parsed.
					CmdHelper.exception(slot, resp);
				}
			}
		}.start();
	}

	// POST JSON, 返回 HTTP 200 的内容
	static String post(String url, String json) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// The same timeout, cast to int milliseconds, limits both connecting and reading.
			conn.setConnectTimeout((int) Server.getTimeout());
			conn.setReadTimeout((int) Server.getTimeout());
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream os = conn.getOutputStream();
			os.write(json.getBytes(StandardCharsets.UTF_8));
			os.close();
			// A non-200 status throws, so the caller reports it as an exception.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("HTTP " + conn.getResponseCode());
			return read(conn.getInputStream());
		} finally {
			// Disconnect runs in finally, after a successful read and on failure alike.
			conn.disconnect();
		}
	}

	static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// The loop stops when read returns 0 or -1; the whole body is decoded as UTF-8 at the end.
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		in.close();
		return out.toString("UTF-8");
	}
}
