/*
 * Shows an action sheet of authorization or sharing choices. Each choice forwards to another named
 * action through CmdHelper.ctrlAction, passing the view id and a session name. In mode auth the
 * items depend on menu roles, and an alert replaces an empty sheet. In any other mode the items
 * depend on the app config switches for the mini program and the H5 app. Slot, config and view id
 * are stored in fields because the click listeners run after execute has returned.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.ActionSheetDialog;
import com.mivenex.View.ActionSheetDialog.OnSheetItemClickListener;
import com.mivenex.View.ActionSheetDialog.SheetItemColor;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsDialog;

/**
 * 第三方授权菜单
 * 
 * 
 */
public class ActionThirdAuth implements IAction {
	protected int _slot;
	protected TreeNode _cfg;
	protected int _vid;

	@Override
	public String type() {
		return "fldcmp";
	}

	// 执行动作
	@Override
	public int execute(TreeNode cfg, TreeNode params, int slot, int fid) {
		String mode = cfg.get("mode");
		_slot = slot;
		_cfg = cfg;
		_vid = fid;

		if (mode.equals("auth")) {
			// count ends equal to the number of items added. It starts at 1 to cover the auth_temp
			// item and drops to 0 when that role is missing. With only auth_watch granted it goes
			// 1, 0, then 1, so the sheet shows; with no roles it stays 0 and the alert appears
			// instead.
			int count = 1;
			ActionSheetDialog items = new ActionSheetDialog(MainActivity._mainActivity)
					.builder()
					.setCancelable(true)
					.setCanceledOnTouchOutside(true);
			if (ViewHelper.checkMenuRole("auth_temp")) {
				items.addSheetItem(Lang.get("lang.usr.menu.authaddtemp"), SheetItemColor.Blue,
					new OnSheetItemClickListener() {
						@Override
						public void onClick(int wch) {
							CmdHelper.ctrlAction("actions.third.auth.temp", _vid, _cfg.get("session_trans"));
						}
				});
			} else {
				count--;
			}
			if (ViewHelper.checkMenuRole("auth_tempusr")) {
				items.addSheetItem(Lang.get("lang.usr.menu.authaddtempusr"), SheetItemColor.Blue,
					new OnSheetItemClickListener() {
						@Override
						public void onClick(int wch) {
							CmdHelper.ctrlAction("actions.third.auth.tempusr", _vid, _cfg.get("session_trans"));
						}
				});
				count++;
	        }
			if (ViewHelper.checkMenuRole("auth_share")) {
				items.addSheetItem(Lang.get("lang.usr.menu.authaddbind"), SheetItemColor.Blue,
					new OnSheetItemClickListener() {
						@Override
						public void onClick(int wch) {
							CmdHelper.ctrlAction("actions.third.auth.share", _vid, _cfg.get("session_trans"));
						}
				});
				count++;
            }
			if (ViewHelper.checkMenuRole("auth_watch")) {
				items.addSheetItem(Lang.get("lang.usr.menu.authwatch"), SheetItemColor.Blue,
					new OnSheetItemClickListener() {
						@Override
						public void onClick(int wch) {
							CmdHelper.ctrlAction("actions.third.auth.watch", _vid, _cfg.get("session_trans"));
						}
				});
				count++;
            }
			if (count > 0) {
				items.show();
			} else {
		        UtilsDialog.showAlert("lang.common.alert.not_open", null);
			}
		}else{
			// Unlike the auth branch, this sheet is shown even when neither config switch adds an
			// item. Its click handlers also report completion to the slot, which the auth branch
			// items never do.
			ActionSheetDialog items = new ActionSheetDialog(MainActivity._mainActivity)
					.builder()
					.setCancelable(true)
					.setCanceledOnTouchOutside(true);
		    if (UtilsApp.gsAppCfg().get("application.wxapp.enable").equals("1")) {
				items.addSheetItem(Lang.get("lang.third.auth.wxapp"), SheetItemColor.Blue,
					new OnSheetItemClickListener() {
						@Override
						public void onClick(int wch) {
	                        if (mode.equals("in1")) {
				                // For mode in1 the session node auth_in1 is cleared and handed
				                // with the view id to ViewHelper.setField. It then gets an
				                // auth_lname built from its term_id, and its name is passed on as
				                // the session instead of the configured session_trans.
				                TreeNode auth_in1 = UtilsApp.gsTrans().node("auth_in1");
				                auth_in1.clear();
				                ViewHelper.setField(_vid, auth_in1);
				                auth_in1.set("auth_lname", "123" + auth_in1.get("term_id"));
				                CmdHelper.ctrlAction("actions.third.share.wxminiapp", _vid, "auth_in1");
							    CmdHelper.sendMessage(_slot, 0, null, true);
	                        } else {
								CmdHelper.ctrlAction("actions.third.share.wxminiapp", _vid, _cfg.get("session_trans"));
							    CmdHelper.sendMessage(_slot, 0, null, true); //发出回调
	                        }
						}
				});
            }
			if (UtilsApp.gsAppCfg().get("application.h5app.enable").equals("1")) {
				items.addSheetItem(Lang.get("lang.third.auth.wxh5"), SheetItemColor.Blue,
					new OnSheetItemClickListener() {
						@Override
						public void onClick(int wch) {
							CmdHelper.ctrlAction("actions.third.share.wxh5app", _vid, _cfg.get("session_trans")); 
						    CmdHelper.sendMessage(_slot, 0, null, true); //发出回调
						}
				});
				// The H5 switch adds two items: one shares through WeChat, the other shows a scan
				// code, and both pass the same session name.
				items.addSheetItem(Lang.get("lang.third.auth.h5scan"), SheetItemColor.Blue,
					new OnSheetItemClickListener() {
						@Override
						public void onClick(int wch) {
							CmdHelper.ctrlAction("actions.third.share.h5appscan", _vid, _cfg.get("session_trans")); 
						    CmdHelper.sendMessage(_slot, 0, null, true); //发出回调
						}
				});
			}
			items.show();
		}
		return 0;
	}

	@Override
	public void finish(TreeNode cfg, TreeNode params) {
	}
	
	// 动作完成回调
	Handler hCall = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Reports result -1 for the stored slot when this handler receives a message.
			CmdHelper.sendMessage(_slot, -1, null);
		}
	};
	
}
