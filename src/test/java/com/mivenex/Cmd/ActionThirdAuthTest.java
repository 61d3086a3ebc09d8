package com.mivenex.Cmd;

import android.app.AlertDialog;
import android.app.Dialog;

import com.allure.thirdlogin.share_media.ShareMiniProgram;
import com.mivenex.TestApp;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.sjkc.wxapi.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.mivenex.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// The auth menu sheet by the device's roles, the share menu by app config (wxapp / h5app).
@RunWith(RobolectricTestRunner.class)
public class ActionThirdAuthTest {
	MainActivity activity;

	@Before
	public void start() throws Exception {
		activity = TestApp.start();
	}

	@After
	public void restoreConfig() {
		// Tests change the selected device, its roles and the app config, so the empty selection
		// is restored and the config reloaded after each test.
		UtilsField.updateSelDev("");
		UtilsApp.checkreload();
	}

	// rows of the sheet shown last
	static List<String> sheet() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return texts(d.getWindow().getDecorView());
	}

	void click(String text) {
		find(activity.getWindow().getDecorView(), text).performClick();
	}

	// the current device's roles, in order; the share menu's mini-app row shares the shown vehicle
	@Test
	public void authMenuByRoleThenShareMenuShares() {
		click("Authorize");
		// Rows follow the roles the device holds, in order.
		assertEquals(List.of("Temporary key", "Temporary user", "Share binding", "Watch only"), sheet());
		click("Share");
		assertEquals(List.of("WeChat mini program", "WeChat web page", "QR code"), sheet());
		// the vehicle shown on the main screen
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "WeChat mini program").performClick();
		ShareMiniProgram m = (ShareMiniProgram) MyApplication.getInstance().getSocialApi().getLastShare();
		assertEquals("http://127.0.0.1:18090/wxauth?uid=u10001&tid=860100000001", m.getWebPageUrl());
		assertTrue(m.getTitle(), m.getTitle().startsWith("Vehicle HM car authorized until"));
	}

	// another device holds other roles; none held -> not_open alert and no sheet
	@Test
	public void roleSheetFollowsDeviceRoles() {
		UtilsField.updateSelDev("860100000002");
		click("Authorize");
		assertEquals(List.of("Watch only"), sheet());
		// The second device held only this role, so clearing it leaves it with none.
		UtilsField.curdev().set("role.auth_watch", "0");
		Dialog before = ShadowDialog.getLatestDialog();
		click("Authorize");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The alert is the newest dialog and differs from the earlier sheet, so no new sheet
		// opened.
		assertSame(alert, ShadowDialog.getLatestDialog());
		assertNotSame(before, alert);
		assertEquals("This function is not open.", shadowOf(alert).getMessage().toString());
	}

	// the share sheet lists the mini program only with wxapp.enable=1 and the web/QR rows only with h5app.enable=1
	@Test
	public void shareSheetFollowsAppConfig() {
		// Edited in place. restoreConfig reloads it after the test.
		TreeNode app = UtilsApp.gsAppCfg().node("application");
		app.set("wxapp.enable", "0");
		CmdHelper.ctrlAction("actions.share", -1, "");
		assertEquals(List.of("WeChat web page", "QR code"), sheet());
		app.set("wxapp.enable", "1");
		app.set("h5app.enable", "0");
		CmdHelper.ctrlAction("actions.share", -1, "");
		assertEquals(List.of("WeChat mini program"), sheet());
	}
}
