/*
 * Base for the app's activities. It holds screen metrics that MainActivity writes, and tracks the
 * most recently created or resumed instance as the top activity. Static helpers use the top
 * activity to start activities and build controllers. It also offers a tips bar across the top of
 * the content, built on first use, that hides itself after a delay or when tapped.
 */
package com.mivenex.Controller;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.AssetsUtil;

/**
 * 配置界面的 Activity 基类: 屏幕尺寸, 当前 Activity 及提示条
 */
public class ConfigActivity extends Activity
{
	/**
	 * The static metrics are written in MainActivity.onCreate and are 0 or null before that.
	 */
	public static MainActivity _mainActivity;
	public static int _width;
	public static int _sttop;
	static ConfigActivity _top;

	public int _app_height;
	public Bundle _savedInstanceState;

	TextView _tips;
	Handler _tipsHandler;

	// 当前前台 Activity
	public static ConfigActivity topActivity()
	{
		return _top;
	}

	public static int appheight()
	{
		// Valid only after MainActivity.onCreate has set _mainActivity.
		return _mainActivity._app_height;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		_top = this;
		_savedInstanceState = savedInstanceState;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Set again here as well as in onCreate, so returning to an activity makes it the top one
		// again.
		_top = this;
	}

	public void showTips(String text, Handler h, int ms)
	{
		showTips(text, null, h, ms);
	}

	// 屏幕顶部提示条, ms 后隐藏; 点击时向 h 发送 what 0 并隐藏
	public void showTips(String text, String icon, Handler h, int ms)
	{
		// Built once per activity and layered over the content at the top.
		if (_tips == null)
		{
			_tips = new TextView(this);
			_tips.setBackgroundColor(0xCC333333);
			_tips.setTextColor(Color.WHITE);
			_tips.setGravity(Gravity.CENTER_VERTICAL);
			_tips.setPadding(24, 16, 24, 16);
			_tips.setCompoundDrawablePadding(16);
			_tips.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (_tipsHandler != null)
						_tipsHandler.sendEmptyMessage(0);
					hideTips(false);
				}
			});
			addContentView(_tips, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		}
		Drawable d = null;
		if (icon != null && !icon.isEmpty())
		{
			d = AssetsUtil.getDrawable(this, icon);
			if (d != null)
			{
				// The icon is a square 1.5 times the text size, for example 32 px text gives a 48
				// px icon.
				int sz = (int) (_tips.getTextSize() * 1.5f);
				d.setBounds(0, 0, sz, sz);
			}
		}
		// A null drawable clears the icon from an earlier call.
		_tips.setCompoundDrawables(d, null, null, null);
		_tips.setText(text);
		_tipsHandler = h;
		// A pending hide is removed so only the new delay counts; a second show at 1000 ms with
		// 3000 ms hides at 4000 ms.
		_tips.removeCallbacks(_hide);
		_tips.setVisibility(View.VISIBLE);
		_tips.bringToFront();
		_tips.postDelayed(_hide, ms);
	}

	// flag: 动画, 未使用
	public void hideTips(boolean flag)
	{
		if (_tips == null)
			return;
		_tips.removeCallbacks(_hide);
		_tips.setVisibility(View.GONE);
		// Clearing the handler stops a later tap from signalling a handler that is no longer
		// current.
		_tipsHandler = null;
	}

	Runnable _hide = new Runnable()
	{
		@Override
		public void run()
		{
			hideTips(false);
		}
	};
}
