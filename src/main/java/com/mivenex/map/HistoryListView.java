/*
 * Fills the screen's "list" view with the last few days, today first, and keeps each row's
 * local-midnight time in seconds in the same order. Tapping a row asks the owning
 * HistoryController for that day's track. The list is rebuilt on creation, when the view appears
 * and on every notify, so the dates follow the current day.
 */
package com.mivenex.map;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.HistoryController;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 历史轨迹列表 (list 模式): 最近几天, 最新在前; 点击一天查询当天轨迹
 */
public class HistoryListView {
    private Context _context;
    private TreeNode _vinf;
    private ConfigController _owner;
    private ListView _list;
    // 每行对应当天零点 (秒)
    private List<Long> _days = new ArrayList<Long>();

    public HistoryListView(Context ctx, TreeNode vinf, ConfigController owner) {
        _context = ctx;
        _vinf = vinf;
        _owner = owner;
    }

    public void initView(int vid, MyRelativeLayout layout) {
        // This is the list item ViewHelper created for this view id. Without it, _list stays null
        // and refresh does nothing.
        IViewCreator creator = ViewHelper.getCreator(vid, "list");
        if (creator == null) {
            return;
        }
        _list = (ListView) creator.getView();
        _list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes _days directly because rows and _days are filled in the
                // same order; the query covers 86400 seconds from that midnight.
                long bgdt = _days.get(position);
                ((HistoryController) _owner).onQueryHis(bgdt, bgdt + 86400);
            }
        });
        refresh();
    }

    // 重新生成日期列表: 今天起往前 days 天 (未配置时 7 天)
    private void refresh() {
        if (_list == null) {
            return;
        }
        // The "days" setting from the view config; zero or negative falls back to 7.
        int n = _vinf.getInt("days");
        if (n <= 0) {
            n = 7;
        }
        // The calendar is truncated to today's local midnight.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        _days.clear();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < n; i++) {
            long t = cal.getTimeInMillis() / 1000;
            _days.add(t);
            names.add(DateTime.format(t, "Y-m-d", 0));
            // Calendar rolls across month and year boundaries. For example, with n = 3 on March 2,
            // the rows are March 2, March 1 and the last day of February.
            cal.add(Calendar.DAY_OF_MONTH, -1);
        }
        _list.setAdapter(new ArrayAdapter<String>(_context, android.R.layout.simple_list_item_1, names));
    }

    public void viewDidAppear() {
        refresh();
    }

    public void viewDidDisappear() {
    }

    public void onNotify(TreeNode node, TreeNode kid) {
        refresh();
    }
}
