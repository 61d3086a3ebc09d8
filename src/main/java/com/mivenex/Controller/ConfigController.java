/*
 * Base screen, a RelativeLayout that ControllerHelper pushes onto the main root. The constructor
 * loads widget.<simple class name> from the app config into _vcfg and reads its title. Subclasses
 * call findView to add the title bar, then loadView to build the configured views below it through
 * ViewHelper. That gives a view id _vid, which release frees when the controller is popped. The
 * other lifecycle hooks are empty for subclasses to override.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;

/**
 * 配置界面控制器基类; 界面配置为 widget.<类名>, 由 ControllerHelper 压栈显示
 */
public class ConfigController extends RelativeLayout
{
	protected ConfigActivity _activity;
	protected Context _context;
	protected int _slot = -1;
	protected String _title;
	protected TitleBarView _titleView;
	protected TreeNode _trans = new TreeNode();
	protected TreeNode _vcfg;
	protected int _vid = -1;

	public ConfigController(Context context)
	{
		super(context);
		// The context must be a ConfigActivity or this cast throws.
		_activity = (ConfigActivity) context;
		_context = context;
		// Subclasses may replace _vcfg after super(), as MainController does.
		_vcfg = UtilsApp.gsAppCfg().node("widget." + getClass().getSimpleName());
		_title = _vcfg.get("title");
	}

	// 标题栏: 顶部固定高度, 左键返回 (首屏无左键)
	protected void findView()
	{
		// The title height comes from a dimen resource, and the bar spans the full screen width.
		int th = (int) getResources().getDimension(R.dimen.fragment_title_head);
		_titleView = new TitleBarView(getContext());
		addView(_titleView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, th));
		_titleView.initView(new Rect(0, 0, ConfigActivity._width, th));
		_titleView.setConfig(this, _vcfg);
		// 首屏没有可返回的界面
		if (ControllerHelper._stack.indexOf(this) > 0)
			_titleView.setBtnLeftOnclickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Pops this screen; ControllerHelper leaves the bottom screen in place.
					ControllerHelper.popController(true);
				}
			});
	}

	// 按 _vcfg 在标题栏下方创建界面; 无配置返回 -1
	protected int loadView(int index)
	{
		// A null or empty config returns -1 and leaves _vid unchanged.
		if (_vcfg == null || _vcfg.size() == 0)
			return -1;
		// Views start below the title bar only if findView ran; for example a title of 48 and an
		// app height of 1848 give the rect (0, 48, width, 1848).
		int th = _titleView == null ? 0 : (int) getResources().getDimension(R.dimen.fragment_title_head);
		_vid = ViewHelper.create(_vcfg, this, new Rect(0, th, ConfigActivity._width, _activity._app_height));
		ViewHelper.setTrans(_vid, _trans);
		return 0;
	}

	// 出栈时释放界面
	protected void release()
	{
		// The -1 check and reset keep a second release call from freeing the id twice.
		if (_vid != -1)
		{
			ViewHelper.release(_vid);
			_vid = -1;
		}
	}

	// 背景图: widget.config.bg.<name>
	public void setBackground(String name)
	{
		// A missing config key gives "", so the drawable is null and any background is cleared.
		setBackground(AssetsUtil.getDrawable(getContext(), UtilsApp.gsAppCfg().get("widget.config.bg." + name)));
	}

	// flag 为 true 时点击视图返回(出栈)
	public void setTouchBack(View view, boolean flag)
	{
		if (flag)
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ControllerHelper.popController(true);
				}
			});
	}

	public void viewDidLoad()
	{
	}

	public void viewDidAppear()
	{
	}

	public void viewDidDisappear()
	{
	}

	// 返回 true 表示已处理返回, 不出栈
	public boolean popController()
	{
		// Subclasses return true to consume back themselves, and ControllerHelper then leaves the
		// stack unchanged.
		return false;
	}

	public void refreshData(int result, TreeNode node)
	{
	}

	public void onCreate(Bundle savedInstanceState)
	{
	}

	public void onResume()
	{
	}

	public void onPause()
	{
	}

	public void onDestroy()
	{
	}

	public void onSaveInstanceState(Bundle outState)
	{
	}
}
