package com.mivenex.Utils;

import android.util.Log;
import android.util.Xml;

import com.mivenex.export.UtilsVar;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

/**
 * Reads config XML into a TreeNode: an element is a child under its tag name, each attribute a
 * child holding its value, the element's text the node's value; the root goes under its tag.
 * Files come from the assets of the distribution, or from a downloaded <base><cfgVer>.xml.
 */
public class LoadXml {
	public static String appname() {
		return Distribute.getAppApplication();
	}

	public static String actname() {
		return Distribute.getAppAction();
	}

	public static String wndname() {
		return Distribute.getAppCfg();
	}

	public static String dictname() {
		return Distribute.getDict();
	}

	public static String lngname() {
		return "lang";
	}

	// 0 when the file was read
	public int loadflst(String file, TreeNode cfg) {
		// Returns -1 on any open or parse failure; target may then hold part of the file.
		return read(file, cfg);
	}

	public void loadfload(String file, TreeNode cfg) {
		read(file, cfg);
	}

	public void loadapp(String file, TreeNode cfg) {
		read(file, cfg);
	}

	public void loadact(String file, TreeNode cfg) {
		read(file, cfg);
	}

	public void loadwnd(String file, TreeNode cfg) {
		read(file, cfg);
	}

	public void loaddict(String file, TreeNode cfg) {
		read(file, cfg);
	}

	public void loadlang(TreeNode lang) {
		read(lngname(), lang);
	}

	public void load(String file, TreeNode target) {
		read(file, target);
	}

	// Writes downloaded config text to the cfg folder
	public void saveFile(String name, String content) {
		// open() only finds the file when name has the form <base><cfgVer>.xml.
		try (OutputStream os = new FileOutputStream(UtilsFile.getPath("cfg") + name)) {
			os.write(content.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// A failure is only logged; the caller is not told.
			Log.e("LoadXml", "save " + name, e);
		}
	}

	// Asset path under the distribution folder, or the downloaded file of the current version
	private InputStream open(String file) throws IOException {
		// The extension and the distribution folder are added only when missing, so "widget",
		// "widget.xml" and "<dist>/widget.xml" open the same asset.
		if (!file.endsWith(".xml")) file += ".xml";
		String dist = Distribute.distribute() + "/";
		if (!file.startsWith(dist)) file = dist + file;
		String ver = UtilsVar.cfgVer();
		// With no config version, only the assets are read.
		if (!ver.isEmpty()) {
			// This is the base name without folder or ".xml": "<dist>/widget.xml" at version 12
			// looks for cfg/widget12.xml.
			String base = file.substring(file.lastIndexOf('/') + 1, file.length() - 4);
			File f = new File(UtilsFile.getPath("cfg") + base + ver + ".xml");
			// A downloaded file wins over the asset; if it does not exist, the asset is used.
			if (f.exists()) return new FileInputStream(f);
		}
		return MyApplication.getInstance().getAssets().open(file);
	}

	/**
	 * Merges into target without clearing it. Sibling elements with the same tag merge into one
	 * child, so later attributes overwrite earlier ones.
	 */
	private int read(String file, TreeNode target) {
		try (InputStream is = open(file)) {
			XmlPullParser p = Xml.newPullParser();
			p.setInput(is, "UTF-8");
			ArrayDeque<TreeNode> stack = new ArrayDeque<>();
			TreeNode cur = target;
			for (int ev = p.next(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
				if (ev == XmlPullParser.START_TAG) {
					// The stack holds parents so END_TAG can step back up; the first push is
					// target itself.
					stack.push(cur);
					cur = cur.node(p.getName());
					// Attributes become children of the element, e.g. <server ip="x"> gives
					// server.ip.
					for (int i = 0; i < p.getAttributeCount(); i++)
						cur.set(p.getAttributeName(i), p.getAttributeValue(i));
				} else if (ev == XmlPullParser.END_TAG) {
					cur = stack.pop();
				} else if (ev == XmlPullParser.TEXT) {
					String text = p.getText().trim();
					// Text becomes the element's own value (empty key); whitespace-only text
					// between tags is skipped.
					if (!text.isEmpty()) cur.set("", text);
				}
			}
			return 0;
		} catch (Exception e) {
			Log.e("LoadXml", "load " + file, e);
			return -1;
		}
	}
}
