/*
 * POSTs an empty body to a URL and sends one Message to the handler, what 0 with the body text on
 * HTTP 200, otherwise what 1 with no obj.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Message;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POST 请求线程: what 0 + 内容 成功, what 1 失败
 */
public class HttpsPostThread extends Thread {
	Handler _h;
	String _url;

	public HttpsPostThread(Handler h, String url) {
		_h = h;
		_url = url;
	}

	@Override
	public void run() {
		Message msg = Message.obtain();
		// what starts at 1, so an exception or a non-200 status both report failure.
		msg.what = 1;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(_url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.getOutputStream().close();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				msg.obj = Command.read(conn.getInputStream());
				msg.what = 0;
			}
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		_h.sendMessage(msg);
	}
}
