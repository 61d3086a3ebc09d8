/*
 * Starts speech recognition and at once posts a finish with code 0 and no node to the slot. This
 * also hides the waiting dialog, so the caller's delegate completes without waiting for speech.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.speech.SpeechRecognizer;

/**
 * 动作：语音识别, 识别结果经 SendAction.onVoice 执行配置的动作
 */
public class ActionVoice implements IAction {

	@Override
	public String type() {
		return "fldcmp";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode params, int slot, int vid) {
		SpeechRecognizer.begin();
		CmdHelper.sendMessage(slot, 0, null, true);
		return 0;
	}

	@Override
	public void finish(TreeNode cfg, TreeNode params) {
	}
}
