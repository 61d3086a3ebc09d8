/*
 * Gives the same overlay lifecycle as the Baidu wrapper, backed by a Unisound SpeechUnderstander
 * built from the configured appKey and secret. Results of type 1201 that carry both net_asr and
 * net_nlu are final, and a "full" one is passed to onVoiceFinish when status is not idle. Other
 * results go to asrResultOperate, where incremental text may trigger an action. Listener events
 * move status, resize the wave bar and stop recording. begin starts the understander and schedules
 * an automatic finish after 5 seconds. The _rflag counter ensures that only the latest session's
 * timer acts.
 */
package com.mivenex.speech;

import static android.Manifest.permission.RECORD_AUDIO;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.core.R;
import com.unisound.client.SpeechUnderstander;
import com.unisound.client.SpeechUnderstanderListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the Unisound SpeechUnderstander; incremental text may trigger an action, the final text
 * goes to onVoiceFinish.
 */
public class YZSSpeechRecognizer implements ISpeechRecognizer {
    private static final int EVENT_ERROR = 11;
    /**
     * Time of the latest begin in milliseconds, shared by all instances. It limits when a
     * "success" action may stop recognition.
     */
    private static long _start = 0;

    /**
     * Stays null while the configured key or secret is empty, and each init call then tries again.
     */
    private SpeechUnderstander mUnderstander;

    View speechTips;
    View speechWave;
    TextView tips; //语音识别时的提示信息

    private long speechEndTime = -1;
    enum AsrStatus {
        idle, recording, recognizing
    }

    /**
     * Set to recognizing by event 1102 (logged as onRecordingStop) and back to idle by the final
     * result, event 1119 or a handled action. begin leaves it unchanged, so a final result is only
     * forwarded after event 1102 has been seen since the last reset.
     */
    private AsrStatus status = AsrStatus.idle;
    private String mRecognizerText = "";
    private StringBuffer mAsrResultBuffer = new StringBuffer();

    /**
     * Incremented on every begin, so a pending timeout can tell whether it still belongs to the
     * current session.
     */
    int _rflag = 0;
    /**
     * Bound to the looper of the thread that creates this object, so the 5-second timeout runs on
     * that thread.
     */
    Handler handler = new Handler();

    @Override
    public void init() {
        if(mUnderstander == null) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && PermissionChecker.checkSelfPermission(ConfigActivity.topActivity(), RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // Unlike the Baidu wrapper, the permission is only requested when no rationale is
                // due, and only before the understander exists.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(ConfigActivity.topActivity(), RECORD_AUDIO)) {
                    ActivityCompat.requestPermissions(ConfigActivity.topActivity(), new String[]{RECORD_AUDIO}, 0);//该方法触发onRequestPermissionsResult
                }
            }


            String key = UtilsApp.gsAppCfg().get("application.third.hivoice.appKey");
            String secret = UtilsApp.gsAppCfg().get("application.third.hivoice.secret");
            if(key.isEmpty() || secret.isEmpty())
                return;
            mUnderstander = new SpeechUnderstander(ConfigActivity._mainActivity, key, secret);
            mUnderstander.setOption(1076, true);
            mUnderstander.setListener(new SpeechUnderstanderListener() {
                @Override
                public void onResult(int type, String result) {

                    // cloud recognition result
                    if (type == 1201) {
                        if (result.contains("net_asr") && result.contains("net_nlu")) {
                            try {
                                JSONObject json = new JSONObject(result);
                                JSONArray asr_array = json.getJSONArray("net_asr");
                                // Only the first net_asr entry is read. A parse failure is printed
                                // and the result is dropped.
                                JSONObject asr_obj = asr_array.getJSONObject(0);
                                String asr_type = asr_obj.getString("result_type");
                                if (asr_type.equals("full")) { // 末尾识别结果是结束传回的
                                    String recognized = (String) asr_obj.get("recognition_result");
                                    Log.e("speech", recognized);
                                    // After an action has already run, status is idle, so the
                                    // closing full result is not sent to onVoiceFinish a second
                                    // time.
                                    if(status != AsrStatus.idle) {
                                        SendAction.onVoiceFinish(recognized);
                                    }
                                    status = AsrStatus.idle;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            asrResultOperate(result); // 增量结果
                        }
                    }
                }

                @Override
                public void onEvent(int type, int timeMs) {
                    switch (type) {
                        case 1104:
                            log_v("onSpeakStart");
                            break;
                        case 1122:
                            // volume changed
                            int db = (Integer) mUnderstander.getOption(1045);
                            onRmsChanged(db);
                            break;
                        case 1102:
                            log_v("onRecordingStop");
                            status = AsrStatus.recognizing;
                            break;
                        case 1103:
                            log_v("onVADTimeout");
                            // Stops the understander but leaves the overlay visible, unlike
                            // finish.
                            stopRecord();
                            break;
                        case 1119:
                            Log.e("yzs", "onEnd");
                            finish();
                            // finish hides the overlay, and idle lets the next session's final
                            // result be judged afresh.
                            status = AsrStatus.idle;
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onError(int status, String message) {
                    if (message != null) {
                        hitErrorMsg(message);
                    }
                }
            });
            // Set up once; later begin calls reuse this understander and its listener.
            mUnderstander.init("");
        }
    }


    /**
     * Only "change" results are handled; an action other than "success" stops recording, resets
     * status and runs on the UI thread.
     */
    private void asrResultOperate(String result) {
        try {
            JSONObject json = new JSONObject(result);
            JSONArray asr_array = json.getJSONArray("net_asr");
            JSONObject asr_obj = asr_array.getJSONObject(0);
            String asr_type = asr_obj.getString("result_type");
            if (asr_type.equals("change")) { // 增量结果
                Log.e("speech change", asr_obj.getString("recognition_result"));
                String act = SendAction.onVoice(asr_obj.getString("recognition_result"));
                if(!act.isEmpty())
                {
                    if(!act.equals("success"))
                    {
                        finish();
                        status = AsrStatus.idle;
                        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CmdHelper.ctrlAction(act, -1, "");
                            }
                        });
                    }
                    else {
                        // With "success", recognition continues unless more than 5 s have passed
                        // since begin. E.g. success at begin + 6000 ms stops it, while at begin +
                        // 3000 ms the timeout stops it later.
                        if(System.currentTimeMillis() - _start > 5000)
                            finish();
                    }

                }
                else
                    ToastUtil.makeText(asr_obj.getString("recognition_result"), Gravity.TOP);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void log_v(String value) {
        Log.v("demo", value);
    }

    private void log_e(String value) {
        Log.e("demo", value);
    }

    /**
     * Same stop as finish, without hiding the overlay.
     */
    public void stopRecord() {
        if (mUnderstander != null)
            mUnderstander.stop();
    }

    private void hitErrorMsg(String error) {
    }

    /**
     * Reuses the Baidu popup layout, and rebuilds the overlay on each call just as the Baidu
     * wrapper does.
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

        if(mUnderstander != null)
        {
            // Cancels any running session before begin starts a new one.
            mUnderstander.cancel();
        }
    }

    @Override
    public void begin() {
        init();
        initTips();
        if(speechTips != null)
            speechTips.setVisibility(View.VISIBLE);
        mUnderstander.start();
        // E.g. begin at 0 s and again at 3 s gives flags 1 and 2. The first timer fires at 5 s,
        // sees 1 != 2 and does nothing; the second finishes at 8 s.
        final int flag = ++_rflag;
        _start = System.currentTimeMillis();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(flag == _rflag)
                    finish();
            }
        }, 5000);
    }


    @Override
    public void finish() {
        if(mUnderstander != null)
        {
            mUnderstander.stop();
            if(speechTips != null)
                speechTips.setVisibility(View.GONE);
        }
    }

    @Override
    public void cancel() {
        if(mUnderstander != null)
        {
            mUnderstander.cancel();
            if(speechTips != null)
                speechTips.setVisibility(View.GONE);
        }
    }

    @Override
    public void destroy() {
        // Only cancels and hides the overlay. The understander is kept, so a later init reuses it.
        if(mUnderstander != null)
        {
            mUnderstander.cancel();
            if(speechTips != null)
                speechTips.setVisibility(View.GONE);
        }
    }

    /**
     * Same scaling as the Baidu wrapper: the original height is cached in a tag, multiplied by
     * rmsdB * 0.01 and floored at the measured width.
     */
    public void onRmsChanged(float rmsdB) {
        Integer recordHeight = (Integer) speechWave.getTag(0xFF00AA01);
        if (recordHeight == null) {
            recordHeight = speechWave.getLayoutParams().height;
            speechWave.setTag(0xFF00AA01, recordHeight);
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) speechWave.getLayoutParams();
        layoutParams.height = (int) (recordHeight * rmsdB * 0.01d);
        layoutParams.height = Math.max(layoutParams.height, speechWave.getMeasuredWidth());

        speechWave.setLayoutParams(layoutParams);
    }

}
