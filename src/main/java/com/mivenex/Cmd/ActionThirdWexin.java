/*
 * Runs WeChat login, binding and sharing through the social API of MyApplication, chosen by the
 * config's method value. Login and bind start a chain: MyAuthListener receives an authorization
 * code, the token handler trades it for an access token, and the openid handler fetches the
 * profile, stores it in the swap store and reports success. Each HTTP step runs on an
 * HttpsPostThread and posts back to a main-looper handler, and failures report an error code to
 * the same slot. The share methods build a mini program card, QR image or web page for WeChat, or
 * show the QR code locally.
 */
package com.mivenex.Cmd;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.allure.thirdlogin.PlatformType;
import com.allure.thirdlogin.listener.AuthListener;
import com.allure.thirdlogin.listener.ShareListener;
import com.allure.thirdlogin.share_media.ShareImageMedia;
import com.allure.thirdlogin.share_media.ShareMiniProgram;
import com.allure.thirdlogin.share_media.ShareWebMedia;
import com.amap.api.maps.model.LatLng;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;
import com.mivenex.map.MapUtils;
import com.mivenex.scancode.QRCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

/**
 * 第三方登录、仿登录
 * 
 * 
 */
public class ActionThirdWexin implements IAction {
	/**
	 * Slot reported to from the asynchronous callbacks, which run after execute has returned.
	 */
	protected int _slot;
	/**
	 * Set by execute and read again by finish, so finish relies on execute having run first.
	 */
	protected TreeNode _cfg;

	@Override
	public String type() {
		return "fldcmp";
	}

	// 执行动作
	@Override
	public int execute(TreeNode cfg, TreeNode params, int slot, int fid) {
		String method = cfg.get("method");
		String info = cfg.get("info");
		_slot = slot;
		_cfg = cfg;
		// 授权数据，有会话时取会话中的节点
		TreeNode trans = params;

		if (method.equals("bind")) {
			MyApplication.getInstance().getSocialApi().doOauthVerify(ConfigActivity.topActivity(),
					PlatformType.WEIXIN,
	                new MyAuthListener());
		} else if (method.equals("login")) {
			// Login differs from bind only in marking third.chnl as wx in the swap store before
			// the same OAuth flow.
			UtilsApp.gsSwap().set("third.chnl", "wx");
			MyApplication.getInstance().getSocialApi().doOauthVerify(ConfigActivity.topActivity(),
					PlatformType.WEIXIN,
	                new MyAuthListener());
		} else if (method.equals("sharewxapp")) { //分享到小程序
			String icon = cfg.get("logo");
			String authappid = cfg.get("orid");
			// The tid comes from params unless the config names a session_trans, in which case it
			// comes from that node of the trans store.
			if (!_cfg.get("session_trans").isEmpty()) trans = UtilsApp.gsTrans().node(_cfg.get("session_trans"));
			// Example: with an empty url setting, uid u1 and tid t9, the link is the
			// Server.getWxMinAuth() base followed by ?uid=u1&tid=t9. A configured url only
			// replaces the base.
			String url = cfg.get("url").isEmpty() ? Server.getWxMinAuth() + "?uid=" + UtilsField.uid() + "&tid=" + trans.get("tid") : 
			    cfg.get("url") + "?uid=" + UtilsField.uid() + "&tid=" + trans.get("tid");
		    String title = cfg.get("title");
		    ShareMiniProgram data = new ShareMiniProgram();
		    data.setTitle(title);
		    data.setAppid(authappid);
		    data.setParam("/pages/index/index?o_p=" + UtilsField.lphone());
		    data.setDescription("");
		    data.setWebPageUrl(url);
		    // A configured logo asset becomes the card image; otherwise the main activity's icon
		    // resource is decoded through readBitMap.
		    if (!icon.isEmpty()) data.setThumb(AssetsUtil.getBitmap(MainActivity._mainActivity, icon));
		    else data.setThumb(readBitMap(MyApplication.getInstance().getApplicationContext(), ConfigActivity._mainActivity.getIcon()));
		    // MyShareListener ignores every outcome, so no share method sends a result to the
		    // slot.
		    MyApplication.getInstance().getSocialApi().doShare(ConfigActivity.topActivity(), PlatformType.WEIXIN, 
		    		data, new MyShareListener());
		} else if (method.equals("miniapp")) { //授权登记小程序分享
			// Unlike sharewxapp, the logo and app id here come from the app config rather than the
			// action config.
			String icon = UtilsApp.gsAppCfg().get("application.wxapp.logo_auth");
			String authappid = UtilsApp.gsAppCfg().get("application.wxapp.orid");
			if (!_cfg.get("session_trans").isEmpty()) trans = UtilsApp.gsTrans().node(_cfg.get("session_trans"));
			String url = cfg.get("url").isEmpty() ? Server.getWxMinAuth() + "?uid=" + UtilsField.uid() + "&tid=" + trans.get("tid") : 
			    cfg.get("url") + "?uid=" + UtilsField.uid() + "&tid=" + trans.get("tid");
		    // The title joins localized text with the device name and the auth end time. The
		    // description gives the begin-to-end window, with each time formatted using the
		    // pattern Y-m-d h:i:s.
		    String title = Lang.get("lang.third.auth.auth_car") + trans.get("dev_name") + Lang.get("lang.third.auth.auth_exp") + 
		    		DateTime.format(trans.get("auth_end"), "Y-m-d h:i:s", 0);
		    String txt = Lang.get("lang.third.auth.vecl_exp") + 
		    		DateTime.format(trans.get("auth_begin"), "Y-m-d h:i:s", 0) + "-" + DateTime.format(trans.get("auth_end"), "Y-m-d h:i:s", 0);
		    ShareMiniProgram data = new ShareMiniProgram();
		    data.setTitle(title);
		    data.setAppid(authappid);
		    // The code in the mini program path is read from params even when the tid came from a
		    // session node.
		    data.setParam("/pages/tab/ctrl?a_c=" + params.get("code"));
		    data.setDescription(txt);
		    data.setWebPageUrl(url);
		    if (!icon.isEmpty()) data.setThumb(AssetsUtil.getBitmap(MainActivity._mainActivity, icon));
		    else data.setThumb(readBitMap(MyApplication.getInstance().getApplicationContext(), ConfigActivity._mainActivity.getIcon()));
		    MyApplication.getInstance().getSocialApi().doShare(ConfigActivity.topActivity(), PlatformType.WEIXIN, 
		    		data, new MyShareListener());
		} else if (method.equals("wxh5app")) { //分享到微信
			// The QR code encodes the H5 app url with the code from params. It is drawn 1024 by
			// 1024 pixels, black on white, at error correction level H, with the decoded app icon
			// bitmap also passed in.
			Bitmap qcode = QRCode.createQRCodeBitmap(UtilsApp.gsAppCfg().get("application.h5app.url") + "?code=" + params.get("code"), 
					1024, 1024, "UTF-8", "H", "", Color.BLACK, Color.WHITE, 
					readBitMap(MyApplication.getInstance().getApplicationContext(), ConfigActivity._mainActivity.getIcon()), 0.2F);
		    ShareImageMedia data = new ShareImageMedia();
		    data.setImage(qcode);
		    MyApplication.getInstance().getSocialApi().doShare(ConfigActivity.topActivity(), PlatformType.WEIXIN, 
		    		data, new MyShareListener());
		} else if (method.equals("h5scan")) { 
			// Builds the same QR code as wxh5app but shows it in a local dialog instead of sending
			// it to WeChat.
			Bitmap qcode = QRCode.createQRCodeBitmap(UtilsApp.gsAppCfg().get("application.h5app.url") + "?code=" + params.get("code"), 
					1024, 1024, "UTF-8", "H", "", Color.BLACK, Color.WHITE, 
					readBitMap(MyApplication.getInstance().getApplicationContext(), ConfigActivity._mainActivity.getIcon()), 0.2F);
	        Context context = MainActivity._mainActivity;
	        // 获取布局
	        View view = LayoutInflater.from(context).inflate(
	                R.layout.auth_scancode_view, null); 
	        // 默认布局没有填充整个dialog，所以我们给他设置最小宽度为屏幕的宽度
	        // ，这样就填充了整个dialog
	        view.setMinimumWidth(((WindowManager) context
	                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth());
	        ImageView img = view.findViewById(R.id.scan);
	        img.setImageBitmap(qcode);
	        // 此Dialog非彼dialog
	        Dialog dlg = new Dialog(context,
	                R.style.ActionSheetDialogStyle);
	        dlg.setContentView(view); // 先设置布局内容，再显示才有效果
	        Window dlgWindow = dlg.getWindow();
	        dlgWindow.setGravity(Gravity.CENTER); // 设置对话框在窗体中的位置
		    dlg.show();
		} else if (method.equals("share")) { //分享到微信
	        String title = Lang.get("lang.third.share.normal.title");
	        String desc = Lang.get("lang.third.share.normal.desc");
	        // The shared link is the localized base url with the user id appended.
	        String url = Lang.get("lang.third.share.normal.url") + UtilsField.uid();
	        ShareWebMedia data = new ShareWebMedia();
			data.setTitle(title);
			data.setDescription(desc);
			data.setWebPageUrl(url);
			data.setThumb(readBitMap(MyApplication.getInstance().getApplicationContext(), ConfigActivity._mainActivity.getIcon()));
		    MyApplication.getInstance().getSocialApi().doShare(ConfigActivity.topActivity(), PlatformType.WEIXIN, 
		    		data, new MyShareListener());
		} else if (method.equals("shareaddr")) { // 导航地址
	        TreeNode node = UtilsField.curdev();
	        String title = Lang.get(info + ".title");
	        String desc = Lang.get(info + ".desc");
	        String url = Lang.get(info + ".url");
	        url = url + UtilsField.uid();
	        // The localized strings are read before this check. Without a current device nothing
	        // is shared and no message is sent to the slot.
	        if (node == null) return 0;
			// Coordinates pass through MapUtils.gdMars before use. The stored address is appended
			// to the description after a colon only when it is not empty.
			LatLng ll = MapUtils.gdMars(node.getDouble("lloc.lat"), node.getDouble("lloc.lng"));
			if (!node.get("lloc.addr").isEmpty()) desc += (":" + node.get("lloc.addr"));
		    try {
		    	// Replaces the localized url with an Amap navigation link. Locale.US keeps the
		    	// decimal point a dot on any device locale, and longitude comes first: lat 31.2304
		    	// and lng 121.4737 give 121.473700,31.230400, encoded as 121.473700%2C31.230400.
		    	url = "https://m.amap.com/navi/?dest=" + URLEncoder.encode(String.format(Locale.US, "%.6f,%.6f", ll.longitude, ll.latitude), "UTF-8") +
		    			"&destName=" + URLEncoder.encode(UtilsField.getTName(node), "UTF-8") + "&hideRouteIcon=1" + 
		    			"&key=YOUR_AMAP_KEY";
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always supported on Java, so this is not reached in practice. If it
				// were, url would keep the localized value plus uid.
				e.printStackTrace();
			}
	        ShareWebMedia data = new ShareWebMedia();
			data.setTitle(title);
			data.setDescription(desc);
			data.setWebPageUrl(url);
			data.setThumb(readBitMap(MyApplication.getInstance().getApplicationContext(), ConfigActivity._mainActivity.getIcon()));
		    MyApplication.getInstance().getSocialApi().doShare(ConfigActivity.topActivity(), PlatformType.WEIXIN, 
		    		data, new MyShareListener());
		} else { // pay, 支付
		}
		return 0;
	}

	@Override
	public void finish(TreeNode cfg, TreeNode params) {
		// Every branch below is empty, so finish only reads the method. It needs the _cfg set by
		// an earlier execute.
		String method = _cfg.get("method");
		
		if (method.equals("bind")) {
		} else if (method.equals("login")) {
	    } else if (method.equals("share")) {
		} else { // pay
		}
	}

	/**
	 * Decodes a raw resource into an RGB_565 bitmap, which stores 2 bytes per pixel with no alpha,
	 * half the memory of ARGB_8888. The stream is closed after decoding, and a failed close is
	 * only logged. The result is null when the resource cannot be decoded.
	 */
	private Bitmap readBitMap(Context context, int resId){
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		//获取资源图片
		InputStream is = context.getResources().openRawResource(resId);
		Bitmap bmp = BitmapFactory.decodeStream(is,null,opt);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmp;

	}

	//授权回调
	public class MyAuthListener implements AuthListener {
	    /**
	     * 授权完成的回调
	     * @param platformType 授权的平台类型
	     * @param data 返回的用户数据
	     */
	    @Override
	    public void onComplete(PlatformType platformType, Map<String, String> data) {
	    	// Trades the code from the auth result for an access token, using the app id and
	    	// secret from app config. The reply is delivered to the token handler on the main
	    	// thread.
	    	String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + UtilsApp.gsAppCfg().get("application.third.weixin.appid")
	    			 + "&secret=" + UtilsApp.gsAppCfg().get("application.third.weixin.secret") 
	    			 + "&code=" + data.get("code")
	    			 + "&grant_type=authorization_code";
	    	HttpsPostThread r = new HttpsPostThread(token, url);
	    	r.start();
	    }
	
	    /**
	     * 授权失败的回调
	     * @param platformType 授权的平台类型
	     * @param errMsg 错误详情
	     */
	    @Override
	    public void onError(PlatformType platformType, String errMsg) {
			// Failure and cancel both report EC2100, which sets an aborted authorization apart
			// from the EC2101 reported when a later request in the chain fails.
			TreeNode node = new TreeNode();
			UtilsField.setRetCode(node, "EC2100");
			CmdHelper.sendMessage(_slot, 0, node);
	    }
	
	    /**
	     * 授权取消的回调
	     * @param platformType 授权的平台类型
	     */
	    @Override
	    public void onCancel(PlatformType platformType) {
			TreeNode node = new TreeNode();
			UtilsField.setRetCode(node, "EC2100");
			CmdHelper.sendMessage(_slot, 0, node);
	    }
	}
	
	// 用授权码换取的令牌再请求用户信息
	Handler token = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// what 0 is treated as a reply holding the token JSON in obj. The access_token and
			// openid from it build the profile request, whose reply goes to the openid handler.
			// Any other what reports EC2101.
			if (msg.what == 0) {
				TreeNode node = new TreeNode();
				TreeJson.parse(node, (String)msg.obj);
				String url = "https://api.weixin.qq.com/sns/userinfo?access_token=" + node.get("access_token")
						+ "&openid=" + node.get("openid");
		    	HttpsPostThread r = new HttpsPostThread(openid, url);
		    	r.start();
			} else {
				TreeNode node = new TreeNode();
				UtilsField.setRetCode(node, "EC2101");
				CmdHelper.sendMessage(_slot, 0, node);
			}
		}
	};
	Handler openid = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// This is the last step of the login chain. It parses the profile JSON and turns
			// escaped slashes in the avatar url back into plain slashes. It stores avatar,
			// nickname, union id and open id under third.wx in the swap store, shows the waiting
			// indicator, and reports 0 with no data.
			if (msg.what == 0) {
				TreeNode node = new TreeNode();
				TreeJson.parse(node, (String)msg.obj);
				UtilsDialog.showWaiting();
				UtilsApp.gsSwap().set("third.wx.avatar", node.get("headimgurl").replace("\\/", "/"));
				UtilsApp.gsSwap().set("third.wx.nickname", node.get("nickname"));
				UtilsApp.gsSwap().set("third.wx.union_id", node.get("unionid"));
				UtilsApp.gsSwap().set("third.wx.open_id", node.get("openid"));
				CmdHelper.sendMessage(_slot, 0, null, false);
			} else {
				TreeNode node = new TreeNode();
				UtilsField.setRetCode(node, "EC2101");
				CmdHelper.sendMessage(_slot, 0, node);
			}
		}
	};
	
	//分享回调，主要用于具体操作中
	public static class MyShareListener implements ShareListener {
	    /**
	     * 分享完成的回调
	     * @param platformType 分享的平台类型
	     */
	    @Override
	    public void onComplete(PlatformType platformType) {
	    }
	
	    /**
	     * 分享取消的回调
	     * @param platformType 分享的平台类型
	     */
	    @Override
	    public void onCancel(PlatformType platformType) {
	    }
	
	    /**
	     * 分享失败的回调
	     * @param platformType 分享的平台类型
	     * @param errMsg 错误详情
	     */
	    @Override
	    public void onError(PlatformType platformType, String errMsg) {
	    }
	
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
