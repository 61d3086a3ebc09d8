/*
 * Turns recognized speech into config actions and opens payment pages. onVoice checks the
 * application.voice entries in order, matching each entry's localized text, or its raw text when
 * there is no translation, as a substring of the input; the first match's action is used.
 * onVoiceFinish runs that action through CmdHelper.ctrlAction. The payment methods open a browser
 * at a configured URL with tid appended.
 */
package com.mivenex.Cmd;

import android.content.Intent;
import android.net.Uri;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

/**
 * 语音指令及支付页面
 */
public class SendAction {
	// 识别文字对应的动作, 无匹配返回 ""
	public static String onVoice(String text) {
		TreeNode voice = UtilsApp.gsAppCfg().node("application.voice");
		for (String s : voice.enumerator(-1)) {
			TreeNode item = voice.node(s);
			String phrase = Lang.get(item.get("text"));
			// An empty Lang result means no translation, so the key text itself is matched.
			if (phrase.isEmpty())
				phrase = item.get("text");
			// Empty phrases are skipped because contains("") would match any input.
			if (!phrase.isEmpty() && text.contains(phrase))
				return item.get("action");
		}
		return "";
	}

	// 识别结束: 执行匹配的动作并返回其名称
	public static String onVoiceFinish(String text) {
		String act = onVoice(text);
		if (act.isEmpty())
			return "";
		CmdHelper.ctrlAction(act, -1, "");
		return act;
	}

	public static void payController(TreeNode arg) {
		open(UtilsApp.gsAppCfg().get("application.payment.url"));
	}

	public static void payExpireController(TreeNode arg) {
		String url = UtilsApp.gsAppCfg().get("application.payment.expire_url");
		// When expire_url is empty, the plain payment URL is opened instead.
		if (url.isEmpty())
			url = UtilsApp.gsAppCfg().get("application.payment.url");
		open(url);
	}

	// 浏览器打开支付页面
	static void open(String url) {
		Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url + "?tid=" + UtilsField.tid()));
		// Started from the top activity because these static methods receive no Context.
		ConfigActivity.topActivity().startActivity(it);
	}
}
