/*
 * Drives Android's SpeechRecognizer bound to Baidu's VoiceRecognitionService and acts as its own
 * listener. begin lazily creates the recognizer and rebuilds the overlay. It then fills the start
 * intent from default shared preferences and the localized language, and starts listening. While
 * listening, onRmsChanged resizes the wave bar with volume. onResults passes the recognized text
 * to SendAction, either running the returned action on the UI thread or falling back to
 * onVoiceFinish. onError toasts a localized message. finish and cancel hide the overlay; destroy
 * releases the recognizer so the next init builds a new one.
 */
package com.mivenex.speech;

import static android.Manifest.permission.RECORD_AUDIO;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.baidu.speech.VoiceRecognitionService;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.Arrays;

public class BaiduSpeechRecognizer implements ISpeechRecognizer,RecognitionListener {
    private static final int EVENT_ERROR = 11;
    /**
     * Created once in init and kept until destroy sets it back to null.
     */
    private SpeechRecognizer speechRecognizer;

    /**
     * Overlay rebuilt on every initTips. speechWave is the bar whose height follows the volume.
     */
    View speechTips;
    View speechWave;
    TextView tips; //语音识别时的提示信息

    @Override
    public void init() {
        // Asks for RECORD_AUDIO while it is not granted, a rationale due or not; the recognizer is
        // still created either way.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && PermissionChecker.checkSelfPermission(ConfigActivity.topActivity(), RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ConfigActivity.topActivity(), new String[]{RECORD_AUDIO}, 0);//该方法触发onRequestPermissionsResult
        }

        // Only the first call builds the recognizer and registers this object as listener; later
        // begin calls reuse both.
        if(speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(ConfigActivity.topActivity(),
                    new ComponentName(ConfigActivity.topActivity(), VoiceRecognitionService.class));
            speechRecognizer.setRecognitionListener(this);
        }
    }

    /**
     * Each call detaches the previous overlay from its parent before inflating and adding a fresh
     * one, so repeated begin calls don't stack overlays.
     */
    public void initTips()
    {
        if(speechTips != null) {
            ((ViewGroup)speechTips.getParent()).removeView(speechTips);
            speechTips = null;
        }
        speechTips = View.inflate(ConfigActivity.topActivity(), R.layout.bd_asr_popup_speech,null);
        speechWave = speechTips.findViewById(R.id.wave);
        tips = speechTips.findViewById(R.id.speech_tips);
        speechTips.setVisibility(View.GONE);
        tips.setText(Lang.get("lang.voice"));
        ConfigActivity.topActivity().addContentView(speechTips, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Any recognition still in progress is cancelled before begin starts a new one.
        if(speechRecognizer != null)
        {
            speechRecognizer.cancel();
        }
    }

    @Override
    public void begin() {
        // init must come first so that the cancel at the end of initTips reaches the current
        // recognizer. initTips leaves the overlay GONE, which is why it is shown next.
        init();
        initTips();
        speechTips.setVisibility(View.VISIBLE);
        Intent intent = new Intent();
        bindParams(intent);
        // Set after bindParams, so this "touch" always overrides a stored vad preference.
        intent.putExtra("vad", "touch");
        speechRecognizer.startListening(intent);
    }

    @Override
    public void finish() {
        // stopListening still recognizes the audio captured so far, so onResults may arrive after
        // the overlay is hidden. With no recognizer, the overlay is left as it is.
        if(speechRecognizer != null)
        {
            speechRecognizer.stopListening();
            speechTips.setVisibility(View.GONE);
        }
    }

    @Override
    public void cancel() {
        if(speechRecognizer != null)
        {
            speechRecognizer.cancel();
            speechTips.setVisibility(View.GONE);
        }
    }

    @Override
    public void destroy() {
        // Once the field is null, the next init creates a new recognizer. The overlay's visibility
        // is not touched here.
        if(speechRecognizer != null)
        {
            try {
                speechRecognizer.cancel();
                speechRecognizer.destroy();
                speechRecognizer = null;
            }
            catch (NullPointerException e){}
        }
    }

    /**
     * Each stored preference is cut at its first comma and trimmed, and the Baidu service reads
     * the result under the same key.
     */
    public void bindParams(Intent intent) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ConfigActivity.topActivity());
        if (sp.contains("infile")) {
            // E.g. "16000,16k" becomes "16000". infile is passed even when that leaves it empty.
            String tmp = sp.getString("infile", "").replaceAll(",.*", "").trim();
            intent.putExtra("infile", tmp);
        }

        if (sp.getBoolean("outfile", false)) {
            intent.putExtra("outfile", "sdcard/outfile.pcm");
        }
        if (sp.contains("sample")) {
            String tmp = sp.getString("sample", "").replaceAll(",.*", "").trim();
            if (null != tmp && !"".equals(tmp) ) {
                // sample and prop are parsed as ints, so a non-numeric stored value throws
                // NumberFormatException out of begin.
                intent.putExtra("sample", Integer.parseInt(tmp));
            }
        }
        //支持的语言
        String language = Lang.get("lang.voice.language");
        // The language extra is only set when the localized string is non-empty, leaving the
        // service default otherwise.
        if (!language.isEmpty()) {
            intent.putExtra("language", language);
        }

        if (sp.contains("nlu")) {
            String tmp = sp.getString("nlu", "").replaceAll(",.*", "").trim();
            if (null != tmp && !"".equals(tmp) ) {
                intent.putExtra("nlu", tmp);
            }
        }

        if (sp.contains("vad")) {
            String tmp = sp.getString("vad", "").replaceAll(",.*", "").trim();
            if (null != tmp && !"".equals(tmp) ) {
                intent.putExtra("vad", tmp);
            }
        }

        if (sp.contains("prop")) {
            String tmp = sp.getString("prop", "").replaceAll(",.*", "").trim();
            if (null != tmp && !"".equals(tmp) ) {
                intent.putExtra("prop", Integer.parseInt(tmp));
            }
        }
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onError(int error) {
        StringBuilder sb = new StringBuilder();
        // ERROR_CLIENT returns without a toast. Every other code toasts its localized text, then
        // ":" and the code, e.g. ERROR_NO_MATCH gives "<no-match text>:7".
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                sb.append(Lang.get("lang.voice_code.audio"));
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                return;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                sb.append(Lang.get("lang.voice_code.insufficient_permissions"));
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                sb.append(Lang.get("lang.voice_code.network"));
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                sb.append(Lang.get("lang.voice_code.network_timeout"));
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                sb.append(Lang.get("lang.voice_code.no_match"));
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                sb.append(Lang.get("lang.voice_code.recognizer_busy"));
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                sb.append(Lang.get("lang.voice_code.speech_timeout"));
                break;
            default:
                sb.append(Lang.get("lang.voice_code.unknown"));
                break;
        }
        sb.append(":" + error);
        ToastUtil.makeText(sb.toString(), Gravity.TOP);
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    @Override
    public void onPartialResults(Bundle results) {
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onResults(Bundle results) {
        // All candidate phrases are joined by Arrays.toString, e.g. ["open light", "open lights"]
        // becomes "[open light, open lights]", brackets included.
        ArrayList<String> results_recognition = results.getStringArrayList("results_recognition");
        String _val = Arrays.toString(results_recognition.toArray(new String[results_recognition.size()]));
        final String act = SendAction.onVoice(_val);
        // A non-empty action stops listening. "success" means it was already handled; any other
        // value is run through CmdHelper on the UI thread.
        if(!act.isEmpty())
        {
            finish();
            if(!act.equals("success"))
            {
                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CmdHelper.ctrlAction(act, -1, "");
                    }
                });
            }
        }
        else {
            String _code = SendAction.onVoiceFinish(_val);
            // An empty code from onVoiceFinish toasts the unknown-voice text followed by the
            // joined phrases.
            if(_code.isEmpty()) {
                ToastUtil.makeText(Lang.get("lang.voice_code.unknown") + _val, Gravity.TOP);
            }
        }
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        // The first call caches the bar's layout height in a tag, so later calls scale from that
        // original height, not from the last computed one.
        Integer recordHeight = (Integer) speechWave.getTag(0xFF00AA01);
        if (recordHeight == null) {
            recordHeight = speechWave.getLayoutParams().height;
            speechWave.setTag(0xFF00AA01, recordHeight);
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) speechWave.getLayoutParams();
        // E.g. cached height 200 at rmsdB 50 gives 100. The floor is the measured width, so rmsdB
        // 5 with width 40 gives 40, not 10.
        layoutParams.height = (int) (recordHeight * rmsdB * 0.01d);
        layoutParams.height = Math.max(layoutParams.height, speechWave.getMeasuredWidth());

        speechWave.setLayoutParams(layoutParams);
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }


}
