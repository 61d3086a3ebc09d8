/*
 * Builds the views of one configured screen under a parent layout and records them under a new
 * view id. Later calls use that id: getCreator fetches a single view, updateField and setField
 * copy data between the views that have a field and a TreeNode, and release removes them all.
 * Static maps hold this state for every live view id at once.
 */
package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * 按界面配置创建视图: 配置节点有 width/height(设计尺寸), 每个带 type 的子节点是一个视图
 * (button text slider list image map), 位置 x y w h 按比例缩放到 rc; text 为语言项, image 为皮肤图片,
 * field 为 updateField 显示的数据项, action 为点击执行的动作。
 */
public class ViewHelper {
	/**
	 * Pairs a created view with its data field; the field is empty when the item has no "field"
	 * entry.
	 */
	static class Creator implements IViewCreator {
		View _view;
		String _field;

		Creator(View view, String field) {
			_view = view;
			_field = field;
		}

		@Override
		public View getView() {
			return _view;
		}
	}

	/**
	 * Next view id to hand out; ids start at 1 and increase with each create call.
	 */
	static int _next = 1;
	/**
	 * Per view id, the item views keyed by child name, in the order they were created.
	 */
	static HashMap<Integer, LinkedHashMap<String, Creator>> _views = new HashMap<>();
	/**
	 * TreeNode stored per view id by setTrans; release drops it together with the views.
	 */
	static HashMap<Integer, TreeNode> _trans = new HashMap<>();

	public static int create(TreeNode vinf, ViewGroup parent, Rect rc) {
		// vid is final so the click listeners below can capture it.
		final int vid = _next++;
		LinkedHashMap<String, Creator> items = new LinkedHashMap<>();
		_views.put(vid, items);
		// At least 1, so the scaling divisions below never divide by zero when the design size is
		// missing or zero.
		int vw = Math.max(1, vinf.getInt("width"));
		int vh = Math.max(1, vinf.getInt("height"));
		Context ctx = parent.getContext();
		for (String name : vinf.enumerator(-1)) {
			TreeNode c = vinf.node(name);
			View v = newView(ctx, c.get("type"));
			// A child whose type is unknown or absent gets no view and no entry in items.
			if (v == null)
				continue;
			// The cast holds for button and text items, because Button extends TextView.
			if (!c.get("text").isEmpty())
				((TextView) v).setText(Lang.get(c.get("text")));
			if (!c.get("image").isEmpty())
				v.setBackground(AssetsUtil.getDrawable(ctx, c.get("image")));
			final String action = c.get("action");
			if (!action.isEmpty()) {
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The action runs with this screen's view id, so the command side knows
						// which set of views it came from.
						CmdHelper.ctrlAction(action, vid, "");
					}
				});
			}
			// Design units scale to pixels by multiplying before dividing, which keeps integer
			// precision. For example, with a design width of 400, an rc width of 800, w 100 and x
			// 50, the view is 200 px wide and its left margin is rc.left + 100.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(c.getInt("w") * rc.width() / vw, c.getInt("h") * rc.height() / vh);
			lp.leftMargin = rc.left + c.getInt("x") * rc.width() / vw;
			lp.topMargin = rc.top + c.getInt("y") * rc.height() / vh;
			parent.addView(v, lp);
			items.put(name, new Creator(v, c.get("field")));
		}
		return vid;
	}

	static View newView(Context ctx, String type) {
		switch (type) {
		case "button":
			return new Button(ctx);
		case "text": {
			TextView tv = new TextView(ctx);
			tv.setTextColor(0xFF202020);
			return tv;
		}
		case "slider":
			return new SeekBar(ctx);
		case "list":
			return new ListView(ctx);
		case "image":
			return new ImageView(ctx);
		case "map":
			return new MapView(ctx);
		}
		// Unknown types return null, which create skips.
		return null;
	}

	public static IViewCreator getCreator(int vid, String name) {
		LinkedHashMap<String, Creator> items = _views.get(vid);
		// Null both for an unknown or released view id and for an unknown name.
		return items == null ? null : items.get(name);
	}

	/**
	 * Afterwards getCreator returns null for this id.
	 */
	public static void release(int vid) {
		LinkedHashMap<String, Creator> items = _views.remove(vid);
		_trans.remove(vid);
		if (items == null)
			return;
		for (Creator c : items.values()) {
			ViewGroup p = (ViewGroup) c._view.getParent();
			if (p != null)
				p.removeView(c._view);
		}
	}

	public static void setTrans(int vid, TreeNode trans) {
		_trans.put(vid, trans);
	}

	// 数据显示到带 field 的视图
	public static void updateField(int vid, TreeNode data) {
		LinkedHashMap<String, Creator> items = _views.get(vid);
		if (items == null)
			return;
		for (Creator c : items.values()) {
			// Only items with a field that are TextViews, including Buttons, take the value of
			// that field from data.
			if (!c._field.isEmpty() && c._view instanceof TextView)
				((TextView) c._view).setText(data.get(c._field));
		}
	}

	// 带 field 的视图内容写入 target
	public static void setField(int vid, TreeNode target) {
		LinkedHashMap<String, Creator> items = _views.get(vid);
		if (items == null)
			return;
		for (Creator c : items.values()) {
			// This is the reverse of updateField: the text of each field view is written back
			// under its field name.
			if (!c._field.isEmpty() && c._view instanceof TextView)
				target.set(c._field, ((TextView) c._view).getText().toString());
		}
	}

	// roles the user holds for the current device, from its data in the device list
	public static boolean checkMenuRole(String role) {
		TreeNode dev = UtilsField.curdev();
		// True only when there is a current device and its "role.<role>" value is exactly "1".
		return dev != null && dev.get("role." + role).equals("1");
	}
}
