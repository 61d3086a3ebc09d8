package com.mivenex.Utils;

import android.os.Looper;

import com.mivenex.TestApp;
import com.mivenex.export.UtilsVar;
import com.mivenex.sjkc.wxapi.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// The start's checkupdate downloads the server's newer config version (2) and switches to it.
@RunWith(RobolectricTestRunner.class)
public class ConfigUpdateTest {
	static final String[] NAMES = {"application", "actions", "widget", "dict", "lang"};

	@Before
	public void prefs() {
		// Runs before each test so that each one starts with the title "Vehicle".
		UtilsApp.checkWnd();
	}

	@Test
	public void checkupdateSwitchesToVersion2() throws Exception {
		assertEquals("Vehicle", Lang.get("lang.main.title"));
		Robolectric.buildActivity(MainActivity.class).setup();
		// The update finishes without the main looper being idled, so a plain sleep loop waits for
		// it: 100 × 50 ms = 5 s at most.
		for (int i = 0; i < 100 && !UtilsVar.cfgVer().equals("2"); i++) Thread.sleep(50);
		assertEquals("2", UtilsVar.cfgVer());
		// Each of the five files is saved under the new version's name, e.g. application2.xml.
		for (String n : NAMES)
			assertTrue(n, new File(UtilsFile.getPath("cfg") + n + "2.xml").exists());
		// the next start reloads the config of the new version
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// idle runs the posted UI work so the title view shows the new text.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Vehicle 2", Lang.get("lang.main.title"));
		assertTrue(TestApp.find(a.getWindow().getDecorView(), "Vehicle 2").isShown());
	}

	// a version the server lacks saves nothing and keeps the version; the server's version, when it is
	// the stored one, fetches nothing
	@Test
	public void noSwitchWithoutCompleteNewerVersion() throws Exception {
		UtilsApp.updatecfg("9");
		// A version the server lacks leaves the stored version at "".
		assertEquals("", UtilsVar.cfgVer());
		assertFalse(new File(UtilsFile.getPath("cfg") + "application9.xml").exists());
		UtilsVar.setCfgVer("2");
		UtilsApp.checkupdate();
		// checkupdate finishes in the background; one second gives it time before the checks
		// below.
		Thread.sleep(1000);
		assertEquals("2", UtilsVar.cfgVer());
		assertFalse(new File(UtilsFile.getPath("cfg") + "application2.xml").exists());
		UtilsApp.checkWnd();
		assertEquals("Vehicle", Lang.get("lang.main.title"));
	}
}
