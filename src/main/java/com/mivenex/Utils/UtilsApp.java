/*
 * Holds the app's shared configuration trees and Bluetooth helpers as static fields, and loads
 * those trees from XML files. init fills runtime data, the file list, and the application and
 * action XML into gsAppCfg, then sets up the server config. load adds window layout, dictionary
 * and language data. checkInit and checkWnd compare the stored config version with loadver and
 * read the sys_load_init and sys_load_wnd flags to decide whether to rerun init or load.
 * checkupdate and updatecfg download newer config files and record the new version only after all
 * of them are saved.
 */
package com.mivenex.Utils;

import com.mivenex.Cmd.SendHttps;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.ble.UtilsIBeacon;
import com.mivenex.export.UtilsVar;

public class UtilsApp {
	//运*行*时设备*相关配置信息
	public static TreeNode gsRuntime = new TreeNode();
	//应*用*运*行*配置数据
	public static TreeNode gsSwap = new TreeNode();
	//程*序*编*辑*配置信息
	public static TreeNode gsAppCfg = new TreeNode();
	//接*收*的*数*据*格*式*信息
	public static TreeNode gsTxnRecv = new TreeNode();
	//发*送*的*数*据*格*式*信息
	public static TreeNode gsTxnSend = new TreeNode();
	//缓*存*交*易*数*据*信息
	public static TreeNode gsCache = new TreeNode();
	//本*地*交*易*配*置*信息
	public static TreeNode gsTrans = new TreeNode();
	//当*前*正*在*编*辑*的*设*备*信息
	public static TreeNode gsEditDev = null;
	//语*言*数*据*格*式*信息
	public static Lang gsLang = new Lang();
	//蓝*牙*数*据*格*式*及*控*制*
	public static BLESend gsBleSend = new BLESend();
	//Ibeacon定*位*基*站*信息
	public static UtilsIBeacon gsIBeacon = new UtilsIBeacon();
	//基*站*蓝*牙*控*制*；
	public static BluetoothControl gsBtCtrl = new BluetoothControl();

	//当*前*加*载*的*配*置*版*本*
	public static String loadver = "";
	//加*载*状*态*
	public static int loading = 0;

	public static BluetoothControl gsBtCtrl() { return gsBtCtrl; }

	public static BLESend gsBleSend() { return gsBleSend; }

	public static UtilsIBeacon gsIbeacon() { return gsIBeacon; }

	//设*备*信*息*/*加*载*配*置*信*息*/应*用*运*行*配*置*/接*收*数*据*/发*送*数*据*
	public static TreeNode gsRuntime() { try { UtilsApp.gsRuntime.node("device"); } catch (Exception e) {} return gsRuntime; }
	public static TreeNode gsSwap() { return gsSwap; }
	/**
	 * Every read through this accessor may trigger a full init when the stored config version has
	 * changed or init never finished.
	 */
	public static TreeNode gsAppCfg() {
		checkInit();
		return gsAppCfg;
	}
	public static TreeNode gsTxnRecv() { return gsTxnRecv; }
	public static TreeNode gsTxnSend() { return gsTxnSend; }
	public static TreeNode gsTxnCache() { return gsCache; }
	public static TreeNode gsTrans() { return gsTrans; }

	//应*用*入*口*初始化启动信息
	public static synchronized void init() {
		// loadver is taken before loading, so checkInit treats the version being loaded as
		// current.
		loadver = UtilsVar.cfgVer();
		loading = 1;
		//初*始*化*环*境*信*息*及*基*站*读*取*控*制*信*息*
		UtilsVar.load();
		UtilsBt.load();
		//应*用*分*发*信*息*获*取*及*运*行*信*息
		UtilsField.load(gsRuntime);
		gsRuntime.set("app.version", Distribute.getAppVersion());
		//加*载*配*置*文*件*数*据*信*息
		LoadXml loadxml = new LoadXml();
		//加*载*文*件*列*表
		gsAppCfg.node("filelist").clear();
		// A non-zero result clears the stored config version and retries the file list load once.
		if (0 != loadxml.loadflst(Distribute.distribute() + "/filelist.xml", gsAppCfg)) {
			UtilsVar.setCfgVer("");
			loadxml.loadflst(Distribute.distribute() + "/filelist.xml", gsAppCfg);
		}
		//加*载*程*序*配*置*信*息
		loadxml.loadapp(Distribute.getAppApplication(), gsAppCfg);
		//加*载*本*地*交*易*数*据
		loadxml.loadact(Distribute.getAppAction(), gsAppCfg);
		//缓*存*数*据*数*组*信*息
		UtilsField.init();
		// The init flag is set only after all XML is loaded, and the window flag is cleared so
		// checkWnd reruns load.
		gsAppCfg.set("sys_load_init", "1");
		gsAppCfg.set("sys_load_wnd", "");
		// loading drops before Server.init because the gsAppCfg() call there runs checkInit, which
		// now sees the version matching and sys_load_init at "1", so it does not re-enter init.
		loading = 0;
		//服*务*器*配*置*信*息*
		Server.init(gsAppCfg().node("application.server"));
	}

	//语*言*选*择*切*换*信*息
	public static void changeLang() {
		//加*载*window配*置*数*据*信*息
		UtilsApp.load();
	}

	//加*载*window配*置*数*据*信*息
	public static synchronized void load() {
		LoadXml loadxml = new LoadXml();
		loading = 1;
		//加*载*文*件*同*步*列*表*文*件*
		gsAppCfg.node("fileload").clear();
		loadxml.loadfload(Distribute.distribute() + "/fileload.xml", gsAppCfg);
		//加*载*配*置*界*面*和*布*局*信*息*
		loadxml.loadwnd(Distribute.getAppCfg(), gsAppCfg);
		loadxml.loaddict(Distribute.getDict(), gsAppCfg);
		loadxml.loadlang(gsLang._lang);
		gsRuntime.set("app.version", Distribute.getAppVersion());
		// checkWnd reads this flag to skip reloading window data.
		gsAppCfg.set("sys_load_wnd", "1");
		loading = 0;
	}

	//检*查*配*置*加*载*状*态*
	public static synchronized void checkInit() {
		// A version change clears both flags and forces init; with a matching version, init runs
		// only if it never completed and no load is in progress.
		if (!UtilsVar.cfgVer().equals(loadver)) {
			gsAppCfg.set("sys_load_init", "");
			gsAppCfg.set("sys_load_wnd", "");
			init();
		} else if (!gsAppCfg.get("sys_load_init").equals("1") && loading == 0) init();
	}

	/**
	 * Repeats init's environment steps but loads loading.xml and string_cn.xml instead of the file
	 * list, application and action files. loading stays at 1, so the checkInit inside gsAppCfg()
	 * skips init unless the version changed.
	 */
	public static synchronized boolean checkLoading() {
		loadver = UtilsVar.cfgVer();
		loading = 1;
		//初*始*化*环*境*信*息*及*基*站*读*取*控*制*信*息*
		UtilsVar.load();
		UtilsBt.load();
		//应*用*分*发*信*息*获*取*及*运*行*信*息
		UtilsField.load(gsRuntime);
		gsRuntime.set("app.version", Distribute.getAppVersion());
		LoadXml loadxml = new LoadXml();
		loadxml.load("loading.xml", gsAppCfg);
		loadxml.load("string_cn.xml", gsLang._lang);
		//缓*存*数*据*数*组*信*息
		UtilsField.init();
		//服*务*器*配*置*信*息*
		Server.init(gsAppCfg().node("application.server"));
		return false;
	}

	//检*查*界*面*配*置*信*息*
	public static synchronized boolean checkWnd() {
		// Returns true when it reloaded anything; a version change reruns both init and load.
		if (!UtilsVar.cfgVer().equals(loadver)) {
			init();
			load();
			return true;
		}
		checkInit();
		if (!gsAppCfg.get("sys_load_wnd").equals("1") && loading == 0) {
			gsAppCfg.set("sys_load_wnd", "");
			load();
			return true;
		}
		return false;
	}

	//检*查*更*新*配*置*信*息*
	public static synchronized void checkupdate() {
		// The HTTP request runs on its own thread so the caller is not blocked. An update happens
		// only for a non-empty reply that compares greater than the stored version, ignoring case.
		Thread checkThread = new Thread() {
			@Override
			public void run() {
				// For example, stored "A1" against reply "a2" compares '1' with '2' ignoring case,
				// giving a negative result, so the update runs.
				String ver = SendHttps.httpGet(Server.getConfig() + Distribute.distribute() + "/cfg/" + Distribute.getAppVersion() + "/infojson");
				if (!ver.isEmpty() && 0 > UtilsVar.cfgVer().compareToIgnoreCase(ver))
					updatecfg(ver);
			}
		};
		checkThread.start();
	}

	//更*新*配*置*信*息*
	public static void updatecfg(String ver) {
		LoadXml loadxml = new LoadXml();
		// Files are fetched in fixed order: app, action, window, dictionary, language. An empty
		// reply stops the sequence before the version is stored, so any partly saved versioned
		// files remain.
		String cfg = SendHttps.httpGet(Server.getConfig() + Distribute.distribute() + "/cfg/" + Distribute.getAppVersion() + "/" + ver + "/" + LoadXml.appname() + ".xml");
		if (cfg.isEmpty()) return;
		loadxml.saveFile(LoadXml.appname() + ver + ".xml", cfg);
		cfg = SendHttps.httpGet(Server.getConfig() + Distribute.distribute() + "/cfg/" + Distribute.getAppVersion() + "/" + ver + "/" + LoadXml.actname() + ".xml");
		if (cfg.isEmpty()) return;
		loadxml.saveFile(LoadXml.actname() + ver + ".xml", cfg);
		cfg = SendHttps.httpGet(Server.getConfig() + Distribute.distribute() + "/cfg/" + Distribute.getAppVersion() + "/" + ver + "/" + LoadXml.wndname() + ".xml");
		if (cfg.isEmpty()) return;
		loadxml.saveFile(LoadXml.wndname() + ver + ".xml", cfg);
		cfg = SendHttps.httpGet(Server.getConfig() + Distribute.distribute() + "/cfg/" + Distribute.getAppVersion() + "/" + ver + "/" + LoadXml.dictname() + ".xml");
		if (cfg.isEmpty()) return;
		loadxml.saveFile(LoadXml.dictname() + ver + ".xml", cfg);
		cfg = SendHttps.httpGet(Server.getConfig() + Distribute.distribute() + "/cfg/" + Distribute.getAppVersion() + "/" + ver + "/" + LoadXml.lngname() + ".xml");
		if (cfg.isEmpty()) return;
		loadxml.saveFile(LoadXml.lngname() + ver + ".xml", cfg);
		// The version is stored last, so the next checkInit or checkWnd sees it differ from
		// loadver and reloads.
		UtilsVar.setCfgVer(ver);
	}

	//清*空*并*重*新*加*载*配*置*
	public static void checkreload() {
		// Clearing also drops the sys_load_init and sys_load_wnd flags before checkWnd decides
		// what to reload.
		gsAppCfg.clear();
		checkWnd();
	}
}
