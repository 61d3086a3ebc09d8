/*
 * Shows a device's recorded track for one chosen day on a map and replays it, with a slider, step
 * buttons, a play/stop toggle, satellite and traffic toggles, and an optional history list panel.
 * viewDidLoad builds the layout, the title bar and the configured controls, in that order, and
 * then creates the map. Picking a date sends command 901011. A reply with more than one row
 * becomes the UtilsMapPath track and starts playback. Playback is a main-looper Handler loop that
 * advances UtilsMapPath every 100 ms. The static _running, _pos and _count fields are shared by
 * every instance.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.Command;
import com.mivenex.Cmd.IAction;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMapPath;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;
import com.mivenex.map.HistoryListView;
import com.mivenex.map.IMap;
import com.mivenex.map.MapUtils;

import java.util.Date;

public class HistoryController extends ConfigController
{
    /**
     * Keeps its own reference to the context because the icon lookups through
     * AssetsUtil.getDrawable use _context.
     */
    public HistoryController(Context cc)
    {
        super(cc);
        _context = cc;
    }
    public String getName() {return this.getClass().getSimpleName();}

    protected View _baseView;

    /**
     * viewDidLoad assigns _vcfg before calling this, and mode is read from it here. Outside "list"
     * mode the list panel starts hidden and only the "swlist" control can bring it back.
     */
    @Override
    protected void findView()
    {
        //获取 fragment_map_history 布局中的组件
        _baseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_map_history, null);
        _titleView = _baseView.findViewById(R.id.title_bar);
        _root = _baseView.findViewById(R.id.root);
        _layout = _baseView.findViewById(R.id.frame);
        _list = _baseView.findViewById(R.id.list);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = 0;
        params.topMargin = 0;
        params.width = ConfigActivity._width;
        params.height = ConfigActivity.appheight();
        // Existing children are removed first, so repeated calls leave one inflated layout rather
        // than stacking copies.
        removeAllViews();
        addView(_baseView, params);
        mode = _vcfg.get("mode");
        if(mode.equals("list") == false) {
           _list.setVisibility(View.GONE);
        }
    }
    /**
     * Each control is looked up by name in the view tree registered under _vid, which
     * initTitleView creates, so that must run first. A name missing from the configuration leaves
     * its field null.
     */
    public void initView() {
        IViewCreator creator = ViewHelper.getCreator(_vid, "btnsatellite");
        if(creator != null) {
            _satellite = (Button) creator.getView();
            _satellite.setBackground(AssetsUtil.getDrawable(_context, UtilsApp.gsAppCfg().get("widget.map.config.icon.satellite.normal")));
            _satellite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The state is read before toggling, so the map receives the new state, which
                    // is the opposite of selected.
                    boolean selected = _satellite.isSelected();
                    if(_map != null) {
                        if (selected) {
                            _satellite.setBackground(AssetsUtil.getDrawable(_context, UtilsApp.gsAppCfg().get("widget.map.config.icon.satellite.normal")));
                        } else {
                            _satellite.setBackground(AssetsUtil.getDrawable(_context, UtilsApp.gsAppCfg().get("widget.map.config.icon.satellite.selected")));
                        }
                        _satellite.setSelected(!selected);
                        _map.setSatellite(selected == false);
                    }
                }
            });
        }
        creator = ViewHelper.getCreator(_vid, "btntraffic");
        if(creator != null) {
            _traffic = (Button) creator.getView();
            _traffic.setBackground(AssetsUtil.getDrawable(_context, UtilsApp.gsAppCfg().get("widget.map.config.icon.traffic.normal")));
            _traffic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The traffic toggle mirrors the satellite one: the icon swaps, the selected
                    // flag flips, and the map gets the new state.
                    boolean selected = _traffic.isSelected();
                    if(_map != null) {
                        if (selected) {
                            _traffic.setBackground(AssetsUtil.getDrawable(_context, UtilsApp.gsAppCfg().get("widget.map.config.icon.traffic.normal")));
                        } else {
                            _traffic.setBackground(AssetsUtil.getDrawable(_context, UtilsApp.gsAppCfg().get("widget.map.config.icon.traffic.selected")));
                        }
                        _traffic.setSelected(!selected);
                        _map.setTraffic(selected == false);
                    }
                }
            });
        }

        creator = ViewHelper.getCreator(_vid, "slider");
        if(creator != null) {
            _progress = (SeekBar) creator.getView();
            // onProgressChanged does not check fromUser. It also runs when the playback loop calls
            // setProgress, and each time it moves the path position and redraws.
            _progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    _pos = seekBar.getProgress();
                    UtilsMapPath.setPos(_pos);
                    onPlayNext();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Releasing the slider always resumes playback, because restartPlay sets
                    // _running to 1 even if playback was stopped.
                    _pos = seekBar.getProgress();
                    UtilsMapPath.setPos(_pos);
                    restartPlay();
                }
            });
        }

        creator = ViewHelper.getCreator(_vid, "backward");
        if(creator != null) {
            // The "backward" control calls UtilsMapPath.up and the "forward" control calls
            // UtilsMapPath.down. Neither touches the slider or _pos directly.
            _up = (Button) creator.getView();
            _up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UtilsMapPath.up();
                }
            });
            _up.setBackground(AssetsUtil.getDrawable(_context, UtilsApp.gsAppCfg().get("widget.map.config.his.forward")));
        }
        creator = ViewHelper.getCreator(_vid, "forward");
        if(creator != null) {
            _down = (Button) creator.getView();
            _down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UtilsMapPath.down();
                }
            });
            _down.setBackground(AssetsUtil.getDrawable(_context, UtilsApp.gsAppCfg().get("widget.map.config.his.backward")));
        }
        creator = ViewHelper.getCreator(_vid, "onplay");
        if(creator != null) {
            // The button starts with the "stop" image, matching the running state it shows once a
            // query begins playback.
            _play = (Button) creator.getView();
            _play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setRunning();
                }
            });
            _play.setBackground(AssetsUtil.getDrawable(_context, UtilsApp.gsAppCfg().get("widget.map.config.his.stop")));
        }
        creator = ViewHelper.getCreator(_vid, "info");
        if(creator != null) {
            _info = (TextView) creator.getView();
        }
        creator = ViewHelper.getCreator(_vid, "submit");//查询按钮
        if(creator != null) {
            _query = (Button) creator.getView();
            // Picking a date queries a whole day. The picker's type array enables only year, month
            // and day, and setOutSideCancelable(false) keeps a tap outside it from dismissing it.
            TimePickerView.Builder builder = new TimePickerView.Builder(_activity, new TimePickerView.OnTimeSelectListener()
            {
                @Override
                public void onTimeSelect(Date date, View v)
                {
                    // Date.setHours and the calls after it work in the local time zone. Leftover
                    // milliseconds are not cleared, but the integer division by 1000 drops them.
                    // For a local midnight of 1,000,000,000 s, the range becomes 1,000,000,000 to
                    // 1,000,086,400.
                    date.setHours(0);
                    date.setMinutes(0);
                    date.setSeconds(0);
                    _bgdt = date.getTime() / 1000;
                    _eddt = _bgdt + 24 * 3600;
                    onQueryHis(_bgdt, _eddt);
                }

                @Override
                public void onCancel()
                {
                    // _bgdt stays 0 until a date has been chosen. Cancelling before any query has
                    // been made closes the whole screen, because there would be nothing to show.
                    if (_bgdt == 0)
                    {
                        ControllerHelper.popController(true);
                    }
                }
            }).setOutSideCancelable(false);
            builder.setType(new boolean[]{true, true, true, false, false, false});
            _pvTime = builder.build();
            _query.setText(Lang.get("lang.common.keys.hisqry"));
            _query.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _pvTime.show();
                }
            });
        }
        creator = ViewHelper.getCreator(_vid, "swlist");//切换列表
        if(creator != null) {
            _swlist = (Button) creator.getView();
            _swlist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This button can only open the list. Hiding it again is left to the title
                    // bar's right button and the list's own flow.
                    if(_list.getVisibility() == View.GONE) {
                        _list.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        creator = ViewHelper.getCreator(_vid, "date");//日期
        if(creator != null) {
            _date = (TextView) creator.getView();
        }
        creator = ViewHelper.getCreator(_vid, "mapview");
        if(creator != null) {
            _mapview = creator.getView();
        }
    }
    //停止和开始
    protected Button _play;
    protected Button _query;
    protected Button _swlist;
    protected Button _up;
    protected Button _down;
    protected TextView _info;
    protected TextView _date;
    protected IMap _map;
    protected Button _satellite;//卫星地图
    protected Button _traffic;//交通
    protected long _timebase;
    protected RelativeLayout _root;
    protected MyRelativeLayout _layout;
    private MyRelativeLayout _list;
    HistoryListView _listview;
    // 时间选择器
    TimePickerView _pvTime;
    protected SeekBar _progress;
    protected boolean _setbg = false;
    protected long _bgdt = 0;
    protected long _eddt = 0;
    /**
     * Static, so every instance shares these. _running is 0 when stopped and positive while the
     * loop is advancing. _pos mirrors the UtilsMapPath position.
     */
    protected static int _running = 0;
    protected static int _count = 0;
    protected static int _pos = 0;
    protected Context _context;
    String mode;
    /**
     * Set to 1 the first time the date picker is auto-shown, so later appearances do not pop it up
     * again.
     */
    private int _init = 0;
    public View _mapview;
    /**
     * Does nothing until the map exists. Otherwise it flips the shared _running flag and lets
     * doRun update the button and the handler loop.
     */
    public void setRunning()
    {
        if (_map != null)
        {
            if (_running == 0)
            {
                _running = 1;
                doRun(true);
            }
            else
            {
                _running = 0;
                doRun(false);
            }
        }
    }
    /**
     * _play must be non-null here. The icon shows the action the next press will take: "stop"
     * while playing and "start" while stopped.
     */
    public void doRun(boolean st)
    {
        if (st)
        {
            _play.setBackground(AssetsUtil.getDrawable(_context, UtilsApp.gsAppCfg().get("widget.map.config.his.stop")));
            restartPlay();
        }
        else
        {
            _play.setBackground(AssetsUtil.getDrawable(_context, UtilsApp.gsAppCfg().get("widget.map.config.his.start")));
            stopPlay();
        }
    }
    /**
     * Redraws the current path position and the info line.
     */
    protected void onPlayNext()
    {

        if (_map != null)
        {
            int mp = UtilsMapPath.maxPos();
            // The slider maximum only grows here, so a shorter path never shrinks it. The query
            // callback is the place that sets it exactly.
            if (_progress.getMax() <= mp) {
                _progress.setMax(mp);
            }
            _map.onPlay();
            int tdt = UtilsMapPath.tdt();
            int spd = UtilsMapPath.speed();
            double mil = UtilsMapPath.mileage();
            // A zero timestamp means there is no current point, so the line is blanked. Mileage is
            // passed divided by 1000, so 12345 is shown as 12.345.
            if (tdt > 0) {
                _info.setText(String.format(Lang.get("lang.map.history.hisfmt"), DateTime.format(tdt, "Y-m-d h:i:s", 0), spd, mil / 1000));
            } else {
                _info.setText("");
            }
        }
    }

    protected Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One step of playback. While running, it advances the path, then redraws and moves the
     * slider.
     */
    protected Runnable runnable = new Runnable()
    {
        @Override
        public void run() {
            if (_running > 0) {
                UtilsMapPath.next();
                _pos = UtilsMapPath.pos();
                // Reaching the last position stops playback through setRunning, which removes
                // pending callbacks. The early return also skips re-posting.
                if (_pos >= UtilsMapPath.maxPos()) {
                    setRunning();
                    return;
                }
                onPlayNext();
                _progress.setProgress(_pos);
            }
            // Re-posting keeps the loop alive at 100 ms per step until stopPlay removes it.
            handler.postDelayed(this, 100);
        }
    };
    protected void restartPlay()
    {
        if (handler != null)
        {
            // Pending callbacks are removed before posting, so only one loop exists. Without this,
            // each restart would add a parallel loop and multiply the playback speed.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 50);
            _running = 1;
            Log.i("lzhstopPlay","restartPlay");
        }
    }
    protected void stopPlay()
    {
        handler.removeCallbacks(runnable);
        _running = 0;
        Log.i("lzhstopPlay","stopPlay");
    }
    /**
     * The range is sent twice, under bgdt/eddt and under bgsdt/edsdt, as decimal strings of epoch
     * seconds. The reply is routed to hDtl through the slot.
     */
    public void onQueryHis(long bgdt, long eddt)
    {
        _bgdt = bgdt;
        _eddt = eddt;
        UtilsDialog.showWaiting();
        String sbgdt = String.format("%d", bgdt);
        String seddt = String.format("%d", eddt);
        TreeNode param = new TreeNode();
        param.set("tid", UtilsField.tid());
        param.set("bgdt", sbgdt);
        param.set("eddt", seddt);
        param.set("bgsdt", sbgdt);
        param.set("edsdt", seddt);
        _slot = CmdHelper.getSlot(hDtl, true);
        // The shared "rows" node is cleared and set as the path before sending. This way the old
        // track is no longer drawn while the new query is pending.
        UtilsApp.gsSwap().node("rows").clear();
        UtilsMapPath.setPath(UtilsApp.gsSwap().node("rows"));
        Command.send("901011", param, param, 0, _slot);
    }
    IAction.Delegate hDtl = new IAction.Delegate()
    {

        public void beginExecute(int ctx, TreeNode param)
        {
        }

        public void endExecute(int ctx, TreeNode param)
        {
        }

        // A ctx of 0 is treated as success. The waiting dialog is hidden and the slot is released
        // whatever the result.
        public void finishExecute(int ctx, TreeNode param)
        {
            UtilsDialog.hideWaiting();
            CmdHelper.delSlot(_slot);
            if (ctx == 0)
            {
                TreeNode rows = param.node("body.rows");
                // At least two rows are required to form a track. A reply with zero or one row
                // only shows the empty-result alert.
                if (rows.size() > 1)
                {
                    UtilsMapPath.setPath(rows);
                    UtilsMapPath.setRunning(2);
                    UtilsMapPath.setPos(0);
                    // The view changes are posted through runOnUiThread. The list panel is hidden,
                    // the slider is reset, and playback starts from position 0 before the slider
                    // maximum is set to the new path length.
                    _activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (_list != null)
                                _list.setVisibility(View.GONE);
                            _progress.setProgress(0);
                            _map.setMode(2);
                            doRun(true);
                            _progress.setMax(UtilsMapPath.maxPos());
                            _date.setText(DateTime.format(_bgdt, "Y-m-d", 0));
                        }
                    });
                }
                else
                {
                    UtilsDialog.showAlert("lang.alert.device.901011_empty", null);
                }
            }
        }

        public void exceptionExecute(int ctx, TreeNode param)
        {
            UtilsDialog.hideWaiting();
        }
    };

    //生命周期
    @Override
    public void onCreate(Bundle savedInstanceState)
    {

    }
    private int _lstvid = 0;
    /**
     * Builds the title bar, the main control area under _vid, and the history list panel under
     * _lstvid.
     */
    private void initTitleView() {
        //标题栏信息
        Rect rc = new Rect();
        int cth = (int)getResources().getDimension(R.dimen.fragment_title_head);
        // A configured title height, converted from dip, can only enlarge the default height. For
        // example, 40 dip at density 2 gives 80 px, which replaces a 48 px default.
        if (_vcfg.has("titlebar.layout.height"))
        {
            int sth = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.layout.height"));
            if (sth > cth)
            {
                cth = sth;
            }
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // In full-screen mode the title bar's own height includes the status bar height _sttop, so
        // its content stays below the status bar.
        if (ScreenUtil.showFullScreen())
        {
            params.leftMargin = 0;
            params.topMargin = 0;
            params.width = ConfigActivity._width;
            params.height = cth + ConfigActivity._sttop;
        }
        else
        {
            params.leftMargin = 0;
            params.topMargin = 0;
            params.width = ConfigActivity._width;
            params.height = cth;
        }
        _titleView.setLayoutParams(params);
        rc.set(0, 0, ConfigActivity._width, cth);
        _titleView.initView(rc);
        _titleView.setCommonTitle(0, 0, 8, 8);
        _titleView.setConfig(this, _vcfg);
        _titleView.setBtnLeftOnclickListener(new android.view.View.OnClickListener()
        {
            public void onClick(View v)
            {
                // In list mode, back first returns from the map to the list, and only closes the
                // screen when the list is already showing.
                if(_vcfg.get("mode").equals("list")) {
                    if(_list.getVisibility() == View.VISIBLE){
                        ControllerHelper.popController(true);
                    }else {
                        _list.setVisibility(View.VISIBLE);
                    }
                } else {
                    ControllerHelper.popController(true);
                }
            }
        });
        _titleView.setBtnRightOnclickListener(new android.view.View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(_list != null && mode.equals("list")) {
                    if (_list.getVisibility() == View.GONE) {
                        _list.setVisibility(View.VISIBLE);
                    } else {
                        _list.setVisibility(View.GONE);
                    }
                }
            }
        });
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // With full-screen on, "full" equal to "1" lets the control area cover the whole app
        // height. Any other value starts it below the status bar and shortens it by the same
        // amount.
        if (ScreenUtil.showFullScreen())
        {
            String sfull = _vcfg.get("full");
            if (sfull.equals("1"))
            {
                params.leftMargin = 0;
                params.topMargin = 0;
                params.width = ConfigActivity._width;
                params.height = _activity._app_height;
            }
            else
            {
                params.leftMargin = 0;
                params.topMargin = ConfigActivity._sttop;
                params.width = ConfigActivity._width;
                params.height = _activity._app_height - ConfigActivity._sttop;
            }
        }
        else
        {
            params.leftMargin = 0;
            params.topMargin = 0;
            params.width = ConfigActivity._width;
            params.height = _activity._app_height;
        }
        // The layout gets both its actual pixel size (_iw, _ih) and the configured width and
        // height from the widget configuration.
        _layout._iw = params.width;
        _layout._ih = params.height;
        TreeNode vinf = UtilsApp.gsAppCfg().node("widget.map.mapHistoryList");
        _layout._vw = vinf.getInt("width");
        _layout._vh = vinf.getInt("height");
        _layout.setLayoutParams(params);
        rc.set(0, 0, params.width, params.height);
        _vid = ViewHelper.create(vinf, _layout, rc);
        ViewHelper.setTrans(_vid, _trans);

        // 历史列表区域
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = 0;
        // The list sits below the status bar plus the title, whatever the full-screen mode. With
        // an app height of 2000, _sttop of 60 and cth of 120, it starts at 180 and is 1820 tall.
        params.topMargin = ConfigActivity._sttop + cth;
        params.width = ConfigActivity._width;
        params.height = _activity._app_height - ConfigActivity._sttop - cth;
        _list._iw = params.width;
        _list._ih = params.height;
        vinf = UtilsApp.gsAppCfg().node("widget.map.historyListView");
        _list._vw = vinf.getInt("width");
        _list._vh = vinf.getInt("height");
        _list.setLayoutParams(params);
        rc.set(0, 0, params.width, params.height);
        _lstvid = ViewHelper.create(vinf, _list, rc);
        ViewHelper.setTrans(_lstvid, _trans);
        _listview = new HistoryListView(getContext(), vinf, this);
        _listview.initView(_lstvid, _list);
    }
    /**
     * Runs only once a current device exists and a title is set. The device row is read again
     * inside the UI runnable, so it reflects the state when the update runs.
     */
    @Override
    public void refreshData(int result, TreeNode refresh)
    {
        if((UtilsField.curdev() != null) && (_title != null)) {

            ConfigActivity.topActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    TreeNode row = UtilsField.curdev();
                    ViewHelper.updateField(_vid, row);
                    //更新标题栏
                    if (_titleView != null) {
                        _titleView.refreshData(row);
                    }
                }
            });
        }
    }
    /**
     * The order matters. findView needs _vcfg for the mode, initTitleView needs the views found
     * there and creates _vid, initView needs _vid, and the map needs _mapview from initView.
     */
    @Override
    public void viewDidLoad() {
        _vcfg = UtilsApp.gsAppCfg().node("widget.map.mapHistoryList");
        findView();
        initTitleView();
        initView();
        _map = MapUtils.getMapView(UtilsField.getMapType(), _mapview);
        _map.onCreate(_activity._savedInstanceState);
        _map.setMode(2);
    }
    /**
     * In list mode the list view handles appearance. Otherwise the date picker opens automatically
     * on the first appearance only.
     */
    @Override
    public void viewDidAppear()
    {
        ControllerHelper.regNotify(this);
        if(_vcfg != null )
        {
            if (_vcfg.get("mode").equals("list")) {
                if (_listview != null) {
                    _listview.viewDidAppear();
                }
            } else if(_init == 0) {
                if (_pvTime != null) {
                    _init = 1;
                    _pvTime.show();
                }
            }
        }
    }
    @Override
    public void viewDidDisappear()
    {
        ControllerHelper.unregNotify(this);
        if (_listview != null) {
            _listview.viewDidDisappear();
        }
    }
    /**
     * In list mode, when the list is hidden, back reopens it and returns true. Every other case
     * returns false.
     */
    @Override
    public boolean popController() {
        if(mode.equals("list")) {
            if (_list != null && _list.getVisibility() == View.GONE) {
                _list.setVisibility(View.VISIBLE);
                return true;
            }
        }
        return false;
    }
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        if (_map != null)
        {
            _map.onSaveInstanceState(outState);
        }
    }
    @Override
    public void onResume()
    {
        if (_map != null)
        {
            _map.onResume();
            // Playback restarts only if it was running when paused.
            if (_lastst > 0) {
                // The saved state is cleared before restarting, so a later resume without an
                // intervening pause does not restart playback again.
                _lastst = 0;
                doRun(true);
            }
        }
    }

    /**
     * The playback state captured by onPause. Any positive value means playback is resumed on the
     * next onResume.
     */
    int _lastst = 0;
    @Override
    public void onPause()
    {
        if (_map != null)
        {
            // The running state is saved before setRunning toggles playback off. setRunning acts
            // only when the map exists.
            _map.onPause();
        }
        if (_running > 0)
        {
            _lastst = _running;
            setRunning();
        }
    }

    @Override
    public void onDestroy()
    {
        if (_map != null)
        {
            _map.onDestroy();
        }
    }
    /**
     * Notifications registered in viewDidAppear are forwarded to the list view once it has been
     * created.
     */
    public void onNotify(TreeNode node, TreeNode kid)
    {
        if (_listview != null)
            _listview.onNotify(node, kid);
    }
}
