package com.mivenex;

import android.content.Context;

import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.LoadXml;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsFile;
import com.mivenex.Utils.UtilsZip;
import com.mivenex.export.UtilsVar;
import com.mivenex.sjkc.wxapi.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import static com.mivenex.TestApp.*;
import static org.junit.Assert.*;

// Launcher activity, skin extraction, config load, main screen, device list.
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherStartsMainScreenWithDevices() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(MainActivity.class.getName(),
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
		MainActivity a = TestApp.start();
		String def = UtilsFile.getPath("default");
		assertTrue(new File(def + "filelist.log").exists());
		assertTrue(new File(def + "images/logo.png").length() > 0);
		// the buttons, the current vehicle's name (title bar and field) and tid; no back on the first screen
		List<String> texts = texts(a.getWindow().getDecorView());
		// Only the first 16 texts are compared; anything later on screen is ignored.
		assertEquals(List.of("Vehicle", "HM car", "HM car", "860100000001", "", "", "Track history", "BLE devices",
				"Lock", "Unlock", "Authorize", "Share", "Share app", "Share position", "WeChat login", "Hold to talk"),
				texts.subList(0, 16));
		assertEquals("u10001", UtilsField.uid());
		assertEquals(2, UtilsField.devices().size());
		assertEquals("860100000001", UtilsField.tid());
	}

	// checkSkin: new app version -> extract; new action name -> extract; complete list -> kept;
	// a listed file missing -> extracted again
	@Test
	public void skinExtractionRules() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File logo = new File(UtilsFile.getPath("default") + "images/logo.png");
		// The first call extracts and records the app version as cfgSkin.
		UtilsZip.checkSkin(app);
		assertEquals(Distribute.getAppVersion(), UtilsVar.cfgSkin());
		assertTrue(logo.length() > 1);
		UtilsZip.checkSkin(app);
		assertEquals(Distribute.getAppAction(), UtilsVar.expSkin());
		// The logo is overwritten with 1 byte. The next call keeps it, so a complete list means
		// nothing is re-extracted.
		try (FileWriter w = new FileWriter(logo)) { w.write("x"); }
		UtilsZip.checkSkin(app);
		assertEquals(1, logo.length());
		// Deleting a listed file makes the next call extract it again.
		assertTrue(logo.delete());
		UtilsZip.checkSkin(app);
		assertTrue(logo.length() > 1);
	}

	// an unreadable downloaded file list drops the stored version and loads the assets
	@Test
	public void brokenDownloadedConfigFallsBackToAssets() {
		UtilsVar.setCfgVer("9");
		// A truncated list stored under the version set above.
		new LoadXml().saveFile("filelist9.xml", "<filelist><application");
		UtilsApp.checkWnd();
		// The unreadable list clears the stored version, and the values below come from the
		// assets.
		assertEquals("", UtilsVar.cfgVer());
		assertEquals("Vehicle", Lang.get("lang.main.title"));
		assertEquals("ActionThirdAuth", UtilsApp.gsAppCfg().get("actions.authmenu.class"));
		assertEquals("application.xml", UtilsApp.gsAppCfg().get("filelist.application.file"));
	}
}
