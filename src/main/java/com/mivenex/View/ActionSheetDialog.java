/*
 * Bottom-sheet option menu built fluently. builder() must run first because every other method
 * uses the dialog and item list it makes. Each addSheetItem appends a row and fixes its 1-based
 * number at that moment. Tapping a row dismisses the dialog and then reports that number to the
 * row's listener.
 */
package com.mivenex.View;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivenex.core.R;

/**
 * 底部弹出的选项菜单: 每行一个选项, 点击后关闭并回调 onClick(序号, 从 1 开始)
 */
public class ActionSheetDialog {
	public enum SheetItemColor {
		/**
		 * The value is an ARGB colour, passed straight to setTextColor.
		 */
		Blue(0xFF037BFF);

		final int color;

		SheetItemColor(int color) {
			this.color = color;
		}
	}

	public interface OnSheetItemClickListener {
		void onClick(int which);
	}

	protected Context _context;
	protected Dialog _dialog;
	protected LinearLayout _items;

	public ActionSheetDialog(Context context) {
		_context = context;
	}

	public ActionSheetDialog builder() {
		_items = new LinearLayout(_context);
		_items.setOrientation(LinearLayout.VERTICAL);
		_items.setBackgroundColor(Color.WHITE);
		_dialog = new Dialog(_context, R.style.ActionSheetDialogStyle);
		_dialog.setContentView(_items);
		Window win = _dialog.getWindow();
		win.setGravity(Gravity.BOTTOM);
		// The window is stretched to full width and wrapped in height, so the sheet spans the
		// bottom edge.
		win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		_dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		_dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	public ActionSheetDialog addSheetItem(String text, SheetItemColor color, final OnSheetItemClickListener listener) {
		// The number is taken from the current row count: the first row is 1 and the third is 3.
		final int which = _items.getChildCount() + 1;
		TextView item = new TextView(_context);
		item.setText(text);
		item.setTextColor(color.color);
		item.setTextSize(18);
		item.setGravity(Gravity.CENTER);
		// Padding is in raw pixels, not dp.
		item.setPadding(0, 30, 0, 30);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing before the callback lets the listener open another dialog without
				// this one on top.
				_dialog.dismiss();
				listener.onClick(which);
			}
		});
		_items.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return this;
	}

	public void show() {
		_dialog.show();
	}
}
