package com.mivenex.Controller;

import android.content.Context;

import com.mivenex.Utils.UtilsApp;

/**
 * 首屏 widget.main: 配置生成的按钮, 点击执行各自的 action
 */
public class MainController extends ConfigController
{
	public MainController(Context context)
	{
		super(context);
		_vcfg = UtilsApp.gsAppCfg().node("widget.main");
	}

	@Override
	public void viewDidLoad()
	{
		findView();
		loadView(0);
	}
}
