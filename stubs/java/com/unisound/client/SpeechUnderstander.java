// Stand-in for the Unisound (hivoice) SpeechUnderstander (the Unisound engine is not rebuilt). It
// records no audio: a run hears the words last handed to say(). start() delivers them as a
// "change" result; stop() reports recording stopped (1102), then delivers them as the "full" result
// and ends the run (1119). Results go through the listener on the main looper; cancel() drops them.
package com.unisound.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class SpeechUnderstander {
	private static String heard = "";

	private final Map<Integer, Object> options = new HashMap<>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private SpeechUnderstanderListener listener;
	private boolean running;
	private String text = "";

	// the words the next run hears (taken by that run)
	public static void say(String words) {
		heard = words;
	}

	public SpeechUnderstander(Context context, String appKey, String secret) {
	}

	public int init(String arg) {
		return 0;
	}

	public void setListener(SpeechUnderstanderListener listener) {
		this.listener = listener;
	}

	public void setOption(int key, Object value) {
		options.put(key, value);
	}

	public Object getOption(int key) {
		return options.get(key);
	}

	public void start() {
		running = true;
		text = heard;
		heard = "";
		if (!text.isEmpty()) post(1201, result("change", ""));
	}

	public void stop() {
		if (!running) return;
		running = false;
		listener.onEvent(1102, 0);
		if (!text.isEmpty()) post(1201, result("full", ",\"net_nlu\":[]"));
		post(1119, null);
	}

	public void cancel() {
		running = false;
		handler.removeCallbacksAndMessages(null);
	}

	private String result(String type, String more) {
		return "{\"net_asr\":[{\"result_type\":\"" + type + "\",\"recognition_result\":"
				+ JSONObject.quote(text) + "}]" + more + "}";
	}

	// a result when json is given, else an event
	private void post(final int type, final String json) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (json != null) listener.onResult(type, json);
				else listener.onEvent(type, 0);
			}
		});
	}
}
