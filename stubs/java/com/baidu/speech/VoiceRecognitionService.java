// Stand-in for the Baidu speech SDK's recognition service (the Baidu engine is not rebuilt). It
// recognises no audio: a run answers with the words handed to it in the intent extra EXTRA_TEXT,
// or with ERROR_NO_MATCH when there are none.
package com.baidu.speech;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

public class VoiceRecognitionService extends RecognitionService {
	public static final String EXTRA_TEXT = "com.baidu.speech.text";

	@Override
	protected void onStartListening(Intent intent, Callback listener) {
		String text = intent.getStringExtra(EXTRA_TEXT);
		try {
			if (text == null || text.isEmpty()) {
				listener.error(SpeechRecognizer.ERROR_NO_MATCH);
				return;
			}
			ArrayList<String> words = new ArrayList<>();
			words.add(text);
			Bundle results = new Bundle();
			results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, words);
			listener.results(results);
		} catch (RemoteException e) {
			// the client is gone
		}
	}

	@Override
	protected void onStopListening(Callback listener) {
	}

	@Override
	protected void onCancel(Callback listener) {
	}
}
