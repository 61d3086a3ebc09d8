/*
 * RelativeLayout carrying two public size pairs that other code sets and reads.
 */
package com.mivenex.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 记录像素尺寸(_iw,_ih)及配置设计尺寸(_vw,_vh)的布局
 */
public class MyRelativeLayout extends RelativeLayout {
	/**
	 * Neither pair is set by this class; both stay 0 until assigned.
	 */
	public int _iw;
	public int _ih;
	public int _vw;
	public int _vh;

	public MyRelativeLayout(Context context) {
		super(context);
	}

	public MyRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
