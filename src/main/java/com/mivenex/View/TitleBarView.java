/*
 * Title bar made in code. Its title comes from a view config's language key, and the current
 * device name shows as a subtitle. Both constructors build the same children through init. The
 * back and list buttons stay hidden until a click listener is attached. The subtitle stays hidden
 * until refreshData first runs.
 */
package com.mivenex.View;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Controller.ConfigController;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * 标题栏: 左侧返回按钮, 中间标题(及设备名), 右侧按钮(两个按钮都在设置监听后显示)
 */
public class TitleBarView extends RelativeLayout {
	protected TextView _left;
	protected TextView _right;
	protected TextView _title;
	protected TextView _subtitle;

	public TitleBarView(Context context) {
		super(context);
		init(context);
	}

	public TitleBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// The blue background and white text are fixed here rather than read from skin config.
		setBackgroundColor(0xFF1E6FD9);
		// The button labels are read from the language tree at construction, so the language must
		// be loaded before this view is created.
		_left = button(context, Lang.get("lang.common.keys.back"));
		_left.setVisibility(View.GONE);
		_right = button(context, Lang.get("lang.common.keys.list"));
		_right.setVisibility(View.GONE);
		LinearLayout center = new LinearLayout(context);
		center.setOrientation(LinearLayout.VERTICAL);
		center.setGravity(Gravity.CENTER);
		_title = text(context, 18);
		_subtitle = text(context, 12);
		_subtitle.setVisibility(View.GONE);
		center.addView(_title);
		center.addView(_subtitle);
		// The centre column is added before the buttons, so buttons draw over the title where they
		// overlap.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(center, lp);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		addView(_left, lp);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		addView(_right, lp);
	}

	private TextView text(Context context, int size) {
		TextView tv = new TextView(context);
		tv.setTextColor(0xFFFFFFFF);
		tv.setTextSize(size);
		tv.setGravity(Gravity.CENTER);
		return tv;
	}

	private TextView button(Context context, String label) {
		TextView tv = text(context, 16);
		tv.setText(label);
		// Side padding is 24 raw pixels, widening the tap area.
		tv.setPadding(24, 0, 24, 0);
		return tv;
	}

	// 标题栏区域 (像素)
	public void initView(Rect rc) {
		// Only the minimum height is applied; the width of rc is not used.
		setMinimumHeight(rc.height());
	}

	public void setCommonTitle(int left, int top, int right, int bottom) {
		// Padding in pixels, typically used to push content below a status bar.
		setPadding(left, top, right, bottom);
	}

	// 标题为界面配置 title 的语言项
	public void setConfig(ConfigController ctrl, TreeNode vcfg) {
		// The config's title holds a language key, not display text; an unknown key shows as
		// empty.
		_title.setText(Lang.get(vcfg.get("title")));
	}

	public void setBtnLeftOnclickListener(View.OnClickListener listener) {
		_left.setOnClickListener(listener);
		_left.setVisibility(View.VISIBLE);
	}

	public void setBtnRightOnclickListener(View.OnClickListener listener) {
		_right.setOnClickListener(listener);
		_right.setVisibility(View.VISIBLE);
	}

	// 当前设备名显示为副标题
	public void refreshData(TreeNode row) {
		// The device's dev_name is shown, or its tid when the name is empty; the subtitle stays
		// visible afterwards.
		_subtitle.setText(UtilsField.getTName(row));
		_subtitle.setVisibility(View.VISIBLE);
	}
}
