package com.mivenex.speech;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mivenex.TestApp;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.BleScanController;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Controller.HistoryController;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.sjkc.wxapi.MainActivity;
import com.unisound.client.SpeechUnderstander;
import com.unisound.client.SpeechUnderstanderListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import static android.Manifest.permission.RECORD_AUDIO;
import static com.mivenex.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
	MainActivity activity;

	@Before
	public void start() throws Exception {
		activity = TestApp.start();
	}


	/**
	 * results go to the latest recognizer, so a press must have created one
	 */
	static void hear(String text) throws InterruptedException {
		Bundle b = new Bundle();
		b.putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(b);
		idle();
	}

	// the voice button is held to talk
	void press(int action) throws InterruptedException {
		// sent straight to the button found by its label, so its place in the layout does not
		// matter
		find(activity.getWindow().getDecorView(), Lang.get("lang.main.voice")).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
		idle();
	}

	// Voice button held (listening, popup) and released (popup hidden) -> Baidu recognizer ->
	// "历史" runs actions.history; unknown words only toast
	@Test
	public void voiceButtonRunsSpokenAction() throws Exception {
		SpeechRecognizer.destroy(); // drop a recognizer left by an earlier activity
		View decor = activity.getWindow().getDecorView();
		// the microphone is asked for while not granted, also once a rationale is due
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
		press(MotionEvent.ACTION_DOWN);
		assertEquals(RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// listening starts on the press, not on the release
		assertEquals("touch", shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent().getStringExtra("vad"));
		assertTrue(texts(decor).contains(Lang.get("lang.voice")));
		press(MotionEvent.ACTION_UP);
		assertFalse(texts(decor).contains(Lang.get("lang.voice")));
		// kept to show that unknown words leave the top controller in place
		ConfigController main = ControllerHelper.top();
		hear("随便说说");
		assertSame(main, ControllerHelper.top());
		assertEquals("Unknown command [随便说说]", ShadowToast.getTextOfLatestToast());
		// contains 历史, matched as in sendActionMatchesPhrases
		hear("查看历史轨迹");
		assertTrue(ControllerHelper.top() instanceof HistoryController);
	}

	// an error of the recognizer toasts its text and code
	@Test
	public void recognizerErrorToastsItsText() throws Exception {
		// so the latest recognizer is the one this press creates
		SpeechRecognizer.destroy();
		press(MotionEvent.ACTION_DOWN);
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(android.speech.SpeechRecognizer.ERROR_NETWORK);
		idle();
		// ERROR_NETWORK is 2, hence ":2"
		assertEquals("Network error :2", ShadowToast.getTextOfLatestToast());
	}

	// Unisound: the incremental text runs the action once; the final text of that run is dropped;
	// a final text after recording stopped goes to onVoiceFinish
	@Test
	public void yzsRecognizerRunsActionOnce() throws Exception {
		UtilsApp.gsAppCfg().set("application.third.hivoice.appKey", "k");
		UtilsApp.gsAppCfg().set("application.third.hivoice.secret", "s");
		try {
			ViewGroup root = (ViewGroup) ControllerHelper.top().getParent();
			int n = root.getChildCount();
			// said before begin: the stub's start takes the words and clears them
			SpeechUnderstander.say("打开蓝牙");
			new YZSSpeechRecognizer().begin();
			for (int i = 0; i < 5; i++) idle();
			assertTrue(ControllerHelper.top() instanceof BleScanController);
			// one controller added: the run's final text does not run the action again
			assertEquals(n + 1, root.getChildCount());
			ControllerHelper.popController(false);
			// the engine's events through the listener it was given: recording stopped, final text
			YZSSpeechRecognizer yzs = new YZSSpeechRecognizer();
			yzs.begin();
			// private fields read by name; renaming mUnderstander or listener breaks this
			Field f = YZSSpeechRecognizer.class.getDeclaredField("mUnderstander");
			f.setAccessible(true);
			Field l = SpeechUnderstander.class.getDeclaredField("listener");
			l.setAccessible(true);
			SpeechUnderstanderListener engine = (SpeechUnderstanderListener) l.get(f.get(yzs));
			// recording stops first, so the final text below arrives after it and goes to
			// onVoiceFinish
			engine.onEvent(1102, 0);
			engine.onResult(1201, "{\"net_asr\":[{\"result_type\":\"full\",\"recognition_result\":\"打开蓝牙\"}],\"net_nlu\":[]}");
			idle();
			assertTrue(ControllerHelper.top() instanceof BleScanController);
		} finally {
			// set back to empty whether or not the assertions pass
			UtilsApp.gsAppCfg().set("application.third.hivoice.appKey", "");
			UtilsApp.gsAppCfg().set("application.third.hivoice.secret", "");
		}
	}

	// onVoice: "" when nothing matches, else the first configured phrase's action; onVoiceFinish runs it
	@Test
	public void sendActionMatchesPhrases() throws Exception {
		assertEquals("", SendAction.onVoice(""));
		assertEquals("", SendAction.onVoice("hello"));
		assertEquals("actions.blescan", SendAction.onVoice("[蓝牙]"));
		// both phrases appear and history wins: it is configured before the 蓝牙 phrase
		assertEquals("actions.history", SendAction.onVoice("蓝牙的历史"));
		ConfigController main = ControllerHelper.top();
		assertEquals("", SendAction.onVoiceFinish("hello"));
		assertSame(main, ControllerHelper.top());
		assertEquals("actions.history", SendAction.onVoiceFinish("历史"));
		assertTrue(ControllerHelper.top() instanceof HistoryController);
	}
}
