/*
 * Shows device-expiry warnings. When today differs from the stored pay date, checkExpire reloads
 * the warning windows through initDate and walks the device tree. For the first device whose
 * expire_date falls in a window, it fills the shared swap tree with the day count and device name
 * and shows a localized tip bound to _h. If no device matches, it hides the tips instead. _tid and
 * _delay pass that device to _h, which on message 0 selects the device and starts the charge or
 * expired flow.
 */
package com.mivenex.payment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.TreeUtils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

public class PayUtils {

    final static long _daysec = 86400;
    final static long _show = 30 * _daysec; //设置每月显示提示
    /**
     * Windows in seconds that initDate overwrites from config, e.g. application.payment.show = 15
     * gives 15 * 86400 = 1296000.
     */
    static long show=_show;
    final static long _alert = 7 * _daysec; //设置 每日显示提示
    static long alert=_alert;
    final static long line = 360 * 3 * _daysec;
    static long _delay = 0;
    static String _tid = "";

    static public void initDate(){

        if(UtilsApp.gsAppCfg().getInt("application.payment.payshow") > 0)
            show = UtilsApp.gsAppCfg().getInt("application.payment.show")*_daysec;
        else
            show = _show;
        if(UtilsApp.gsAppCfg().getInt("application.payment.payalert") > 0)
            alert = UtilsApp.gsAppCfg().getInt("application.payment.alert")*_daysec;
        else
            alert = _alert;

    }

    static public void checkExpire(){
        TreeNode dev_list = UtilsField.devices();
        // threshold taken before initDate() refreshes it
        long day = show;
        // Epoch seconds, to match expire_date, which is compared against it in the same unit.
        long cur = System.currentTimeMillis()/1000;
        String today = DateTime.getCurDateTime();
        initDate();

        if(!today.equalsIgnoreCase(UtilsVar.payDate())
                && dev_list != null) {
            for (String s : dev_list.enumerator(-1)) {
                TreeNode node = dev_list.node(s);
                _tid = node.get("tid");
                long exp_date = node.getLong("expire_date");
                if (exp_date > 0) {
                    long span = exp_date - cur;

                    _delay = span;
                    // Between alert and the previous show window the tip appears only once per
                    // day, tracked by pay.aldate. A span of exactly alert, or of day or more,
                    // matches no branch, so the loop moves on to the next device.
                    if (span < day && span > alert) {
                        if (!today.equalsIgnoreCase(UtilsVar.getString("pay.aldate"))) {
                            UtilsVar.setString("pay.aldate", today);
                            UtilsApp.gsSwap().clear();
                            // Whole days, truncated: 10.9 days left shows 10.
                            UtilsApp.gsSwap().set("day", "" + (int) (span / _daysec));
                            UtilsApp.gsSwap().set("tname", node.get("dev_name"));
                            ConfigActivity._mainActivity.showTips(TreeUtils.formatLang(UtilsApp.gsSwap(), "lang.tooltip.charge"), _h, 8000);
                        }
                        return;
                    } else if (span < alert && span >= 0) {
                        UtilsVar.setString("pay.aldate", "");
                        UtilsApp.gsSwap().set("day", "" + (int) (span / _daysec));
                        UtilsApp.gsSwap().set("tname", node.get("dev_name"));
                        ConfigActivity._mainActivity.showTips(TreeUtils.formatLang(UtilsApp.gsSwap(), "lang.tooltip.charge"), _h, 10000);
                        return;
                    } else if (span < 0) {
                        UtilsVar.setString("pay.aldate", "");
                        // Negated so the overdue count is positive, e.g. span -172800 gives 2.
                        UtilsApp.gsSwap().set("day", "" + (int) (-span / _daysec));
                        UtilsApp.gsSwap().set("tname", node.get("dev_name"));
                        ConfigActivity._mainActivity.showTips(TreeUtils.formatLang(UtilsApp.gsSwap(), "lang.tooltip.expire"), _h, 15000);
                        return;
                    }
                }
            }
        }
        // Reached when no device matched, so _h has no device to act on.
        _tid = "";
        _delay = 0;
        ConfigActivity.topActivity().hideTips(false);
    }

    static Handler _h = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 0 && !_tid.isEmpty()){
                UtilsField.updateSelDev(_tid);
                // Compares against the fixed 7-day _alert, not the configured alert.
                if(_delay < _alert && _delay >= 0)
                    SendAction.payController(null);
                else if(_delay < 0)
                    SendAction.payExpireController(null);
            }

        }
    };
}
