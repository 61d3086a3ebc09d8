/*
 * Home screen built from widget.main. On load it adds the title bar and configured views and wires
 * a hold-to-talk voice button. While visible it registers for data notifications so the current
 * device is shown in the fields and the title.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.speech.SpeechRecognizer;

/**
 * 首屏 widget.main: 配置生成的按钮, 点击执行各自的 action; 显示当前设备
 */
public class MainController extends ConfigController
{
	public MainController(Context context)
	{
		super(context);
		// Replaces the config the base constructor loaded from the class-name key.
		_vcfg = UtilsApp.gsAppCfg().node("widget.main");
	}

	@Override
	public void viewDidLoad()
	{
		findView();
		loadView(0);
		// 语音按钮按住说话: 按下执行其动作, 松开结束识别
		IViewCreator voice = ViewHelper.getCreator(_vid, "voice");
		// If the layout has no voice view, no listener is set.
		if (voice != null)
			voice.getView().setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Pressing runs voice.action with this screen's vid, and releasing calls
					// SpeechRecognizer.finish.
					if (event.getAction() == MotionEvent.ACTION_DOWN)
						CmdHelper.ctrlAction(_vcfg.get("voice.action"), _vid, "");
					else if (event.getAction() == MotionEvent.ACTION_UP)
						SpeechRecognizer.finish();
					// Returning true keeps the touch stream, so the ACTION_UP event arrives.
					return true;
				}
			});
	}

	@Override
	public void viewDidAppear()
	{
		ControllerHelper.regNotify(this);
		// An immediate refresh makes the shown data current as soon as the screen appears.
		refreshData(0, null);
	}

	@Override
	public void viewDidDisappear()
	{
		ControllerHelper.unregNotify(this);
	}

	// 当前设备: 标题栏设备名, 带 field 的文本
	@Override
	public void refreshData(int result, TreeNode refresh)
	{
		TreeNode row = UtilsField.curdev();
		// Without a current device the views keep their previous content.
		if (row == null)
			return;
		ViewHelper.updateField(_vid, row);
		_titleView.refreshData(row);
	}
}
