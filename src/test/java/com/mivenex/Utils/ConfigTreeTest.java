/*
 * Checks the config tree in three steps: TreeNode's dotted paths, LoadXml turning an XML file into
 * tree nodes, and UtilsApp.checkInit reloading the app config when the config version changes. The
 * tests share global state through UtilsVar's version and UtilsApp's config, which the @After
 * method puts back after each test.
 */
package com.mivenex.Utils;

import com.mivenex.export.UtilsVar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.*;

// The config tree the start rests on: TreeNode paths, LoadXml's mapping, checkInit's reload.
@RunWith(RobolectricTestRunner.class)
public class ConfigTreeTest {
	@After
	public void assetsAgain() {
		// Setting version "" and then calling checkInit loads the config that
		// checkInitReloadsOnVersionChange's last step compares against, so version "7" does not
		// carry over into other tests.
		UtilsVar.setCfgVer("");
		UtilsApp.checkInit();
	}

	@Test
	public void treeNodePaths() {
		TreeNode t = new TreeNode();
		assertEquals("", t.get("a.b"));
		assertFalse(t.has("a"));
		t.set("a.b.c", "1");
		t.node("a").set("x", "2");
		// a.b gets its own value "3" and keeps its child c, so one node holds a value and children
		// at once.
		t.set("a.b", "3");
		assertEquals("1", t.node("a.b").get("c"));
		assertEquals("3", t.get("a.b"));
		assertEquals(List.of("b", "x"), t.node("a").enumerator(-1));
		// Null clears only a.b's value: get returns "" but the child c still gives "1".
		t.set("a.b", null);
		assertEquals("", t.get("a.b"));
		assertEquals("1", t.get("a.b.c"));
	}

	// element -> node under its tag, attribute -> child, text -> value, in file order
	@Test
	public void loadXmlMapsElementsAttributesAndText() {
		UtilsVar.setCfgVer("7");
		new LoadXml().saveFile("dict7.xml", "<dict><z k=\"1\"><b y=\"2\">text</b></z><a/></dict>");
		TreeNode t = new TreeNode();
		new LoadXml().loaddict(LoadXml.dictname(), t);
		assertEquals(List.of("z", "a"), t.node("dict").enumerator(-1));
		assertEquals(List.of("k", "b"), t.node("dict.z").enumerator(-1));
		assertEquals("2", t.get("dict.z.b.y"));
		assertEquals("text", t.get("dict.z.b"));
		assertEquals("", t.get("dict.a"));
	}

	// a changed config version reloads the app config from that version's file
	@Test
	public void checkInitReloadsOnVersionChange() {
		String port = UtilsApp.gsAppCfg().get("application.server.port");
		new LoadXml().saveFile("application7.xml", "<application><server port=\"18091\"/></application>");
		UtilsApp.gsAppCfg().set("application.server.port", "1");
		UtilsApp.checkInit();
		assertEquals("1", UtilsApp.gsAppCfg().get("application.server.port"));
		UtilsVar.setCfgVer("7");
		UtilsApp.checkInit();
		assertEquals("18091", UtilsApp.gsAppCfg().get("application.server.port"));
		UtilsVar.setCfgVer("");
		UtilsApp.checkInit();
		assertEquals(port, UtilsApp.gsAppCfg().get("application.server.port"));
	}
}
