/*
 * Tests the ActionThirdWexin share and sign-in actions, most of them started by name through
 * CmdHelper.ctrlAction. Each outcome is read from the share the social API recorded last, from a
 * slot delegate, or from the dialog or toast shown. Every test starts the app afresh with
 * TestApp.start, and the expected urls all embed the session's uid. QR results are checked by
 * decoding the bitmap with ZXing, not by comparing pixels.
 */
package com.mivenex.Cmd;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.allure.thirdlogin.share_media.ShareImageMedia;
import com.allure.thirdlogin.share_media.ShareMedia;
import com.allure.thirdlogin.share_media.ShareMiniProgram;
import com.allure.thirdlogin.share_media.ShareWebMedia;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mivenex.TestApp;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.core.R;
import com.mivenex.sjkc.wxapi.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.mivenex.TestApp.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ActionThirdWexinTest {
	MainActivity activity;

	@Before
	public void start() throws Exception {
		activity = TestApp.start();
		// The urls asserted below contain uid=u10001, so a session with another uid fails here
		// first instead of in each url check.
		assertEquals("u10001", UtilsApp.gsTxnRecv().get("uid"));
	}

	/**
	 * Each share replaces what the social API holds, so this must be read right after the action
	 * under test.
	 */
	static ShareMedia last() {
		return MyApplication.getInstance().getSocialApi().getLastShare();
	}

	// The app's web page share with the app icon
	@Test
	public void shareAppSharesWebPage() throws Exception {
		CmdHelper.ctrlAction("actions.shareapp", -1, "");
		ShareWebMedia m = (ShareWebMedia) last();
		assertEquals("Vehicle app", m.getTitle());
		assertEquals("Control your vehicle from the phone", m.getDescription());
		assertEquals("http://127.0.0.1:18090/share?uid=u10001", m.getWebPageUrl());
		assertNotNull(m.getThumb());
	}

	// bind and login: the stand-in reports no WeChat client -> the slot gets EC2100; a failed
	// token request -> EC2101
	@Test
	public void signInErrorsReachTheSlot() throws Exception {
		// A one-element array lets the anonymous delegate store the reply node it receives.
		final TreeNode[] got = new TreeNode[1];
		int slot = CmdHelper.getSlot(new IAction.Delegate() {
			public void beginExecute(int ret, TreeNode node) {}
			public void endExecute(int ret, TreeNode node) {}
			public void finishExecute(int ret, TreeNode node) { got[0] = node; }
			public void exceptionExecute(int ret, TreeNode node) {}
		}, true);
		ActionThirdWexin act = null;
		// Both actions reply to the same slot and got[0] is overwritten, so each check sees only
		// the latest reply; act ends as the wxlogin instance.
		for (String name : new String[] {"actions.wxbind", "actions.wxlogin"}) {
			act = new ActionThirdWexin();
			// The action's config comes from the app config node named after it, and its data from
			// the root of the transaction tree.
			act.execute(UtilsApp.gsAppCfg().node(name), UtilsApp.gsTrans().node(""), slot, -1);
			idle();
			assertEquals(name, "EC2100", got[0].get("retcode"));
		}
		assertEquals("wx", UtilsApp.gsSwap().get("third.chnl"));
		// Message what 1 on the last instance's token handler is the path that answers EC2101; the
		// looper is run before the reply is read.
		act.token.sendEmptyMessage(1);
		idle();
		assertEquals("EC2101", got[0].get("retcode"));
	}

	// an action's reply with a retcode other than 000000 is shown and its slot freed: WeChat login
	// from the main screen without the WeChat client
	@Test
	public void failedActionReplyIsShown() throws Exception {
		find(activity.getWindow().getDecorView(), Lang.get("lang.main.wxlogin")).performClick();
		idle();
		assertEquals(Lang.get("lang.retcode.EC2100"), ShadowToast.getTextOfLatestToast());
		// _next - 1 is the slot most recently handed out, the one taken by the button's action,
		// and it must be freed once the reply is shown.
		assertFalse(CmdHelper.hasSlot(CmdHelper._next - 1));
	}

	// address share: the current device's position and name in an AMap navigation link
	@Test
	public void shareAddrLinksCurrentDevice() throws Exception {
		CmdHelper.ctrlAction("actions.shareaddr", -1, "");
		ShareWebMedia m = (ShareWebMedia) last();
		assertEquals("Vehicle position", m.getTitle());
		assertEquals("Navigate to the vehicle:Futian, Shenzhen", m.getDescription());
		String url = m.getWebPageUrl();
		// Only fixed parts are checked: dest begins with the longitude 114.0, then an encoded
		// comma (%2C) and the latitude 22.5, and the space in the name is encoded as +.
		assertTrue(url, url.startsWith("https://m.amap.com/navi/?dest=114.0"));
		assertTrue(url, url.contains("%2C22.5") && url.contains("&destName=HM+car&"));
		assertNotNull(m.getThumb());
	}

	// mini-app shares: page, app id and url built from the config and the session
	@Test
	public void miniAppShares() throws Exception {
		TreeNode t = UtilsApp.gsTrans().node("auth_in1");
		// Clearing drops fields left by earlier calls, since the action reads this node by the
		// name auth_in1.
		t.clear();
		t.set("tid", "860100000002");
		t.set("dev_name", "AT car");
		t.set("auth_begin", "1700000000");
		t.set("auth_end", "1700086400");
		t.set("code", "c42");
		CmdHelper.ctrlAction("actions.third.share.wxminiapp", -1, "auth_in1");
		ShareMiniProgram m = (ShareMiniProgram) last();
		// The expected dates come from DateTime.format with the same pattern, so the test follows
		// that formatter's output instead of fixed text.
		String end = DateTime.format("1700086400", "Y-m-d h:i:s", 0);
		assertEquals("Vehicle AT car authorized until " + end, m.getTitle());
		assertEquals("Valid: " + DateTime.format("1700000000", "Y-m-d h:i:s", 0) + "-" + end, m.getDescription());
		assertEquals("gh_000000000000", m.getAppid());
		assertEquals("/pages/tab/ctrl?a_c=c42", m.getParam());
		assertEquals("http://127.0.0.1:18090/wxauth?uid=u10001&tid=860100000002", m.getWebPageUrl());
		assertNotNull(m.getThumb());

		// The same node feeds the wxapp share: the same app id and url, but a different page and
		// an empty o_p parameter.
		CmdHelper.ctrlAction("actions.third.share.wxapp", -1, "auth_in1");
		m = (ShareMiniProgram) last();
		assertEquals("gh_000000000000", m.getAppid());
		assertEquals("/pages/index/index?o_p=", m.getParam());
		assertEquals("http://127.0.0.1:18090/wxauth?uid=u10001&tid=860100000002", m.getWebPageUrl());
		assertNotNull(m.getThumb());
	}

	// QR share carries a QR of the h5 url with the session's code; h5scan shows the same QR in a dialog
	@Test
	public void qrCodeShareAndDialog() throws Exception {
		UtilsApp.gsTrans().node("auth_in1").set("code", "c42");
		CmdHelper.ctrlAction("actions.third.share.wxh5app", -1, "auth_in1");
		assertEquals("http://127.0.0.1:18090/h5auth?code=c42", decode(((ShareImageMedia) last()).getImage()));

		CmdHelper.ctrlAction("actions.third.share.h5appscan", -1, "auth_in1");
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		// The dialog shows the QR in the view with id scan; its drawable is a BitmapDrawable, so
		// the bitmap can be decoded the same way.
		ImageView img = dlg.findViewById(R.id.scan);
		assertEquals("http://127.0.0.1:18090/h5auth?code=c42", decode(((BitmapDrawable) img.getDrawable()).getBitmap()));
	}

	/**
	 * Copies the pixels into an ARGB int array and passes them through a luminance source and a
	 * binarizer to QRCodeReader. That reader throws if the image holds no readable QR.
	 */
	static String decode(Bitmap bm) throws Exception {
		int w = bm.getWidth(), h = bm.getHeight();
		int[] px = new int[w * h];
		bm.getPixels(px, 0, w, 0, 0, w, h);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
	}
}
