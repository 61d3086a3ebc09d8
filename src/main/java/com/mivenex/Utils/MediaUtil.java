package com.mivenex.Utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

/**
 * Short audible feedback after BLE commands: an acknowledge tone on success, a reject tone on
 * failure, and n beeps for a named event (shake).
 */
public class MediaUtil {
	private static ToneGenerator _tone;

	/**
	 * Synchronized so one ToneGenerator is made and shared by all callers; 80 is the volume on the
	 * 0-100 scale.
	 */
	private static synchronized void play(int tone, int ms) {
		if (_tone == null)
			_tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
		// Starting a tone stops one still playing on this generator.
		_tone.startTone(tone, ms);
	}

	// command done
	public static void onCommand(String trcd) {
		play(ToneGenerator.TONE_PROP_ACK, 150);
	}

	// command failed with code
	public static void onError(String code) {
		play(ToneGenerator.TONE_PROP_NACK, 300);
	}

	// event name (no sound files here: every name beeps), n beeps 250 ms apart
	public static void onMP(String name, Context ctx, int n) {
		Handler h = new Handler(Looper.getMainLooper());
		// n <= 0 plays nothing. Each 120 ms beep fits inside its 250 ms slot, so beeps never
		// overlap.
		for (int i = 0; i < n; i++) {
			// All beeps are queued at once; the main thread plays them at 0, 250, 500 ms and so
			// on.
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					play(ToneGenerator.TONE_PROP_BEEP, 120);
				}
			}, i * 250L);
		}
	}
}
