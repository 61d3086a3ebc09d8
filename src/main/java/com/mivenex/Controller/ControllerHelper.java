/*
 * Keeps a static stack of ConfigControllers inside one root view. Pushing adds the new view on top
 * and hides the previous one. Popping removes the top unless it is the only one or it handles back
 * itself, then shows the one below again. A separate notify list receives refreshData calls posted
 * to the main thread. Lifecycle events reach only the top controller, except onDestroy, which
 * reaches every stacked controller.
 */
package com.mivenex.Controller;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mivenex.Utils.TreeNode;

import java.util.ArrayList;

/**
 * 控制器栈 (显示在主界面根视图上) 及数据刷新通知
 */
public class ControllerHelper
{
	static ViewGroup _root;
	static ArrayList<ConfigController> _stack = new ArrayList<ConfigController>();
	static ArrayList<ConfigController> _notify = new ArrayList<ConfigController>();

	// 新的主界面: 清空栈和通知列表
	public static void init(ViewGroup root)
	{
		_root = root;
		_stack.clear();
		_notify.clear();
	}

	public static ConfigController top()
	{
		return _stack.isEmpty() ? null : _stack.get(_stack.size() - 1);
	}

	public static void pushController(ConfigController c)
	{
		ConfigController prev = top();
		_stack.add(c);
		// Order: the new controller loads, the previous one disappears and is hidden, then the new
		// one appears.
		_root.addView(c, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		c.viewDidLoad();
		if (prev != null)
		{
			prev.viewDidDisappear();
			prev.setVisibility(View.GONE);
		}
		c.viewDidAppear();
	}

	// 控制器可先处理返回 (popController 返回 true); 栈底的主界面不出栈
	public static void popController(boolean animated)
	{
		ConfigController c = top();
		// Because of short-circuiting, the controller is asked about back only when at least two
		// are stacked.
		if (_stack.size() < 2 || c.popController())
			return;
		_stack.remove(_stack.size() - 1);
		c.viewDidDisappear();
		_root.removeView(c);
		// The removed controller is destroyed and its views released only after it has left the
		// root.
		c.onDestroy();
		c.release();
		ConfigController prev = top();
		prev.setVisibility(View.VISIBLE);
		prev.viewDidAppear();
	}

	// 返回键; 已在栈底时返回 false
	public static boolean back()
	{
		if (_stack.size() < 2)
			return false;
		popController(true);
		return true;
	}

	public static void regNotify(ConfigController c)
	{
		if (!_notify.contains(c))
			_notify.add(c);
	}

	public static void unregNotify(ConfigController c)
	{
		_notify.remove(c);
	}

	// 在主线程通知已注册的控制器
	public static void refreshData(final int what, final TreeNode node)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				// Iterating over a copy lets controllers register or unregister while they are
				// notified.
				for (ConfigController c : new ArrayList<ConfigController>(_notify))
					c.refreshData(what, node);
			}
		});
	}

	public static void onResume()
	{
		if (top() != null)
			top().onResume();
	}

	public static void onPause()
	{
		if (top() != null)
			top().onPause();
	}

	public static void onSaveInstanceState(Bundle outState)
	{
		if (top() != null)
			top().onSaveInstanceState(outState);
	}

	// 主界面销毁: 所有控制器销毁
	public static void onDestroy()
	{
		// Destroys the controllers from the top down, then empties both lists.
		for (int i = _stack.size() - 1; i >= 0; i--)
			_stack.get(i).onDestroy();
		_stack.clear();
		_notify.clear();
	}
}
