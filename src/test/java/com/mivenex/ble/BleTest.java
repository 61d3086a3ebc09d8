package com.mivenex.ble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.Command;
import com.mivenex.Cmd.IAction;
import com.mivenex.TestApp;
import com.mivenex.Utils.*;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.sjkc.wxapi.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

// BLESend and its handlers over Robolectric's BLE shadows (scanner, GATT) playing the module.
@RunWith(RobolectricTestRunner.class)
public class BleTest {
	/**
	 * link gives the scanned device the tid as its name.
	 */
	static final String TID = "A00000000001", ADDR = "00:11:22:33:44:55";
	/**
	 * 32 hex characters; the validation frame uses substring(20), its last 12.
	 */
	static final String BTKEY = "00112233445566778899AABBCCDDEEFF";
	final List<String> replies = new ArrayList<>();
	BluetoothGatt gatt;
	ShadowBluetoothGatt sg;
	BluetoothGattCharacteristic ch;

	/**
	 * Replaces the device list with a single device of the given dtype and selects it. checkInit
	 * first puts back the app config a previous test may have changed.
	 */
	void devs(String dtype) {
		UtilsApp.checkInit();
		UtilsApp.gsTxnRecv().clear();
		UtilsApp.gsTxnRecv().set("devs.0.tid", TID);
		UtilsApp.gsTxnRecv().set("devs.0.dtype", dtype);
		UtilsApp.gsTxnRecv().set("devs.0.btkey", BTKEY);
		UtilsApp.gsTxnRecv().set("devs.0.lloc.lat", "22.5");
		UtilsField.updateSelDev(TID);
	}

	void connect(String dtype) {
		devs(dtype);
		link(TID);
	}

	// as MainActivity: BLE on, the module's advert is scanned, GATT connects
	void link(String tid) {
		BluetoothControl.enableBLE(RuntimeEnvironment.getApplication());
		BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothLeScanner sc = Shadow.extract(ad.getBluetoothLeScanner());
		BluetoothDevice dev = ad.getRemoteDevice(ADDR);
		shadowOf(dev).setName(tid);
		// Only the first registered scan callback is fed. The result has no scan record and an
		// RSSI of -50.
		sc.getScanCallbacks().iterator().next().onScanResult(1, new ScanResult(dev, null, -50, 0));
		// The last GATT on the device is the one this link made; earlier links in the same test
		// leave older ones in the list.
		gatt = shadowOf(dev).getBluetoothGatts().get(shadowOf(dev).getBluetoothGatts().size() - 1);
		sg = Shadow.extract(gatt);
		BluetoothGattService svc = new BluetoothGattService(UtilsUUID.SERVICE, 0);
		ch = new BluetoothGattCharacteristic(UtilsUUID.CHAR_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
		svc.addCharacteristic(ch);
		// The service and characteristic are registered before notifyConnection, so they already
		// exist when the connection is reported.
		sg.addDiscoverableService(svc);
		sg.allowCharacteristicNotification(ch);
		sg.notifyConnection(ADDR);
		idle();
		assertTrue(BluetoothControl.isConnected());
	}

	void disconnect() {
		sg.notifyDisconnection(ADDR);
		idle();
		assertFalse(BluetoothControl.isConnected());
		// A disconnect also drops validation.
		assertFalse(BLESend.isValid());
	}

	void recv(String hex) {
		sg.getGattCallback().onCharacteristicChanged(gatt, ch, Hex.hexToBytes(hex));
		idle();
	}

	String written() {
		// When nothing has been written yet, this reads as "".
		return sg.getLatestWrittenBytes() == null ? "" : Hex.bytesToHex(sg.getLatestWrittenBytes());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(int s) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
	}

	int slot() {
		// Each call gives a new slot whose delegate appends the reply's retcode, or "exception",
		// to replies.
		return CmdHelper.getSlot(new IAction.Delegate() {
			public void beginExecute(int c, TreeNode p) {}
			public void endExecute(int c, TreeNode p) {}
			public void finishExecute(int c, TreeNode p) { replies.add(p.get("retcode")); }
			public void exceptionExecute(int c, TreeNode p) { replies.add("exception"); }
		}, true);
	}

	void send(String trcd) {
		Command.send(trcd, new TreeNode(), new TreeNode(), 1, slot());
		idle();
	}

	// a request that expires in 500 ms (app code runs on the real clock): no answer -> timeout reply
	void sendAndExpire(String trcd) throws InterruptedException {
		CmdRequest req = new CmdRequest();
		req._keys = new TreeNode();
		req._trcd = trcd;
		req._slot = slot();
		req._mode = 1;
		// Timed with System.currentTimeMillis because app code reads the real clock, not the
		// looper's.
		req._expire = System.currentTimeMillis() + 500;
		int n = replies.size();
		BLESend.sendCmd(req);
		// idleFor moves only the looper clock, so a request timed on the real clock has not
		// expired yet and no reply may come.
		idleFor(1);
		assertEquals(n, replies.size());
		// 600 ms of real time passes the 500 ms expiry; the next idle lets the timeout reply
		// through.
		Thread.sleep(600);
		idleFor(1);
		assertEquals(n + 1, replies.size());
	}

	@After
	public void tearDown() {
		// Disconnects only when a link was made and is still up, so the asserts in disconnect do
		// not fail for tests that never linked or already disconnected.
		if (sg != null && BluetoothControl.isConnected())
			disconnect();
	}

	// The stand-in's HM car; the main screen's Lock button sends the command, the module's
	// status shows on the main screen
	@Test
	public void hm01LockButtonValidateCommandStatus() throws Exception {
		MainActivity act = TestApp.start();
		String tid = UtilsField.tid(), btkey = UtilsField.btkey();
		link(tid);
		// validation frame, once the services are set: tid + last 12 of btkey + crc
		assertTrue(written().startsWith("55AAEE" + tid + btkey.substring(20).toUpperCase()));
		assertFalse(BLESend.isValid());
		recv("55AAEE010D0A");
		assertTrue(BLESend.isValid());
		TestApp.find(act.getWindow().getDecorView(), Lang.get("lang.main.lock")).performClick();
		idle();
		assertEquals("55AACC00010D0A", written());
		int slot = CmdHelper.getSlot(null, true) - 1; // the Lock action's
		recv("55AACC00010D0A");
		// The reply frame frees the Lock action's slot.
		assertFalse(CmdHelper.hasSlot(slot));
		assertNull(ShadowToast.getTextOfLatestToast());
		// status: locked, trunk open, acc on, 30 degrees
		recv("55AABB00210000001E0D0A");
		// _vid is private, so it is read by reflection to reach the "lockst" view of the top
		// controller.
		Field vid = ConfigController.class.getDeclaredField("_vid");
		vid.setAccessible(true);
		TextView lock = (TextView) ViewHelper.getCreator(vid.getInt(ControllerHelper.top()), "lockst").getView();
		assertEquals("1", lock.getText().toString());
		TreeNode lloc = UtilsField.curdev().node("lloc");
		assertEquals("1", lloc.get("lockst"));
		assertEquals("1", lloc.get("trunk"));
		assertEquals("1", lloc.get("acc"));
		assertEquals("1", lloc.get("btst"));
		assertEquals("30", lloc.get("temp"));
		assertEquals("22.543096", lloc.get("lat"));
		disconnect();
	}

	// bytes before 55AA are dropped, two frames in one notification both count, a split frame waits
	@Test
	public void hm01FramesSplitAndJoined() {
		connect("HM001");
		recv("0102" + "55AAEE010D0A");
		assertTrue(BLESend.isValid());
		send("303110");
		recv("55AACC00010D0A" + "55AABB00210000001E0D0A");
		assertEquals(List.of("000000"), replies);
		TreeNode lloc = UtilsField.curdev().node("lloc");
		assertEquals("1", lloc.get("lockst"));
		recv("55AABB0008000000");
		assertEquals("1", lloc.get("lockst"));
		recv("1E0D0A");
		assertEquals("0", lloc.get("lockst"));
		// a status short of the command's target state answers nothing; the one that reaches it, once
		send("303110");
		recv("55AABB00080000001E0D0A");
		// Still one reply: this status does not complete the second command.
		assertEquals(1, replies.size());
		recv("55AABB00000000001E0D0A");
		// A repeated status does not answer the command a second time.
		recv("55AABB00000000001E0D0A");
		assertEquals(List.of("000000", "000000"), replies);
		disconnect();
	}

	@Test
	public void hm01ErrorsAndTimeoutReachTheSlot() throws Exception {
		connect("HM001");
		recv("55AAEE010D0A");
		// A trcd with no frame is answered with EC0179 at once, before the commands after it.
		send("303999");	// no frame for it
		send("303110");
		recv("55AABB0029000500" + "1E0D0A");	// refused: TE20 + byte 3
		send("303115");
		recv("55AABB0021000007" + "1E0D0A");	// refused: TE27 + byte 4
		assertEquals(List.of("EC0179", "TE2005", "TE2707"), replies);
		sendAndExpire("303110");
		assertEquals(List.of("EC0179", "TE2005", "TE2707", "EC0177"), replies);
	}

	@Test
	public void handlerFollowsDtypeAndAnswersWhenNotReady() throws Exception {
		// AT*: JSON reply on _hb; HM / no handler: empty message; BleBt03: EC0179 to the slot
		// last: BLE mode, the configured OFBT1 (BleOFBT1) instead of the device's AT101
		String[][] cases = { { "AT101", "json" }, { "AT102", "json" }, { "AT103", "json" }, { "HM001", "empty" },
				{ "AT104", "empty" }, { "AT201", "empty" }, { "BT300", "EC0179" }, { "AT101", "EC0179" } };
		// finally puts OF.enable back to "0" even when an assert fails, so later tests do not run
		// in BLE mode.
		try {
			for (String[] c : cases) {
				devs(c[0]);
				// Compared by reference, so only the last row turns OF on, even though its dtype
				// repeats the first row's.
				if (c == cases[cases.length - 1])
					UtilsApp.gsAppCfg().set("application.btble.OF.enable", "1");
				BluetoothControl.enableBLE(RuntimeEnvironment.getApplication());
				// Nothing is connected in any case, so each answer checked is the not-ready one.
				assertFalse(BluetoothControl.isConnected());
				final List<String> hb = new ArrayList<>();
				replies.clear();
				CmdRequest req = new CmdRequest();
				req._keys = new TreeNode();
				req._trcd = "303110";
				req._slot = slot();
				// The 15 s expiry lies far beyond the test, so no timeout reply mixes in.
				req._expire = System.currentTimeMillis() + 15000;
				req._hb = new Handler(Looper.getMainLooper()) {
					// A message with no object counts as "empty", and any object as "json".
					public void handleMessage(Message m) { hb.add(m.obj == null ? "empty" : "json"); }
				};
				BLESend.sendCmd(req);
				idle();
				List<String> got = new ArrayList<>(hb);
				got.addAll(replies);
				// Exactly one answer per case, from either _hb or the slot.
				assertEquals(c[0], List.of(c[1]), got);
				assertEquals(c[0], -1, BLESend.bleLock());
			}
			// BLE mode keeps the handler built for the configured dtype from call to call
			Field h = BLESend.class.getDeclaredField("_ble");
			h.setAccessible(true);
			Object ble = h.get(UtilsApp.gsBleSend());
			// isValid is called between the two reads to show that it does not rebuild the
			// handler.
			BLESend.isValid();
			assertSame(ble, h.get(UtilsApp.gsBleSend()));
		} finally {
			UtilsApp.gsAppCfg().set("application.btble.OF.enable", "0");
		}
	}

	@Test
	public void at02ValidatesOnLoginReplyAndTimesOut() throws Exception {
		connect("AT102");
		recv("00");
		recv("28033301112233");	// login refused
		assertFalse(BLESend.isValid());
		recv("00");
		recv("280333");	// login accepted, in two pieces
		// The first piece of an accepted login reply is not enough; validation waits for the rest.
		assertFalse(BLESend.isValid());
		recv("00112233");
		assertTrue(BLESend.isValid());
		sendAndExpire("303110");
	}

	@Test
	public void at03BaudValidStatusAndTimeout() throws Exception {
		connect("AT103");
		recv("000031");
		recv("00");	// other baud: set 32, not valid
		assertEquals("32", written());
		assertFalse(BLESend.isValid());
		BLESend.checkValid();	// connect setup again
		recv("0032");	// after the 2 hex chars the framer keeps: baud 32 at offset 4
		recv("00");
		assertTrue(BLESend.isValid());
		recv("2104" + "00620000");
		TreeNode lloc = UtilsField.curdev().node("lloc");
		assertEquals("1", lloc.get("lockst"));
		assertEquals("1", lloc.get("trunk"));
		recv("2104" + "00000000");
		assertEquals("0", lloc.get("lockst"));
		assertEquals("0", lloc.get("trunk"));
		recv("21FF");	// a length past the limit: its header is dropped, the next status still counts
		recv("2104" + "00620000");
		assertEquals("1", lloc.get("lockst"));
		sendAndExpire("303110");
	}

	// the login frame carries the password computed from the device's key (mode 02: "02" + key;
	// AT01: the key), once the stored password is dropped after the third connect setup
	@Test
	public void atLoginPasswordFromDeviceKey() {
		UtilsApp.gsAppCfg().set("application.btble.OF.mode", "02");
		try {
			for (String[] c : new String[][] { { "AT101", "001122" }, { "AT102", "020011" }, { "AT103", "020011" } }) {
				connect(c[0]);
				// These two calls, after the setup connect triggers, make the third setup, which
				// drops the stored password; sendValid then writes the login frame.
				BLESend.checkValid();
				BLESend.checkValid();
				BLESend.sendValid();
				// The frame is "EFC4" followed by the password's ASCII bytes in hex, e.g. "001122"
				// becomes "303031313232".
				assertEquals(c[0], "EFC4" + Hex.bytesToHex(c[1].getBytes()), written());
				disconnect();
			}
		} finally {
			UtilsApp.gsAppCfg().set("application.btble.OF.mode", "01");
		}
	}
}
