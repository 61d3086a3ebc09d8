/*
 * Tests BleScanController, opened from the main screen's button, against Robolectric's Bluetooth
 * shadows. start() launches the app, selects device 860100000001 and takes the scan callback the
 * app registered with the LE scanner. scanned() feeds a result through that callback and runs the
 * main looper, so rows() can read the list adapter straight after. The tests check that a repeated
 * address gives a single row, that the connected device is marked, and that results no longer
 * reach a list once its screen is left or when the list never loaded.
 */
package com.mivenex.Controller;

import static com.mivenex.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivenex.TestApp;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.core.R;
import com.mivenex.sjkc.wxapi.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.List;

// Main screen -> actions.blescan -> BleScanController lists scanned devices (server's device list).
@RunWith(RobolectricTestRunner.class)
public class BleScanControllerTest {
	/**
	 * Three addresses that differ only in the last byte; A carries the selected tid as its name
	 * and is the one connected in the first test.
	 */
	static final String A = "00:11:22:33:44:55", B = "00:11:22:33:44:66", C = "00:11:22:33:44:77";
	MainActivity act;
	ScanCallback scan;
	BluetoothAdapter ad;

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each test calls this itself. The first callback registered when the app started is taken, so
	 * next() throws if the app registered none.
	 */
	void start() throws Exception {
		act = TestApp.start();
		UtilsField.updateSelDev("860100000001");
		assertEquals("860100000001", UtilsField.tid());
		ad = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothLeScanner sc = Shadow.extract(ad.getBluetoothLeScanner());
		scan = sc.getScanCallbacks().iterator().next();
	}

	BluetoothDevice scanned(String name, String addr) {
		BluetoothDevice dev = ad.getRemoteDevice(addr);
		shadowOf(dev).setName(name);
		// Callback type 1 and rssi -60 are fixed; idling lets the work the controller posts to the
		// main thread reach the list.
		scan.onScanResult(1, new ScanResult(dev, null, -60, 0));
		idle();
		return dev;
	}

	// the main screen's button for actions.blescan
	BleScanController open() {
		find(act.getWindow().getDecorView(), Lang.get("lang.main.blescan")).performClick();
		idle();
		assertTrue(ControllerHelper.top() instanceof BleScanController);
		return (BleScanController) ControllerHelper.top();
	}

	static List<String> rows(BleScanController c) {
		// rows() reads the controller's list directly; getView with a null convertView builds a
		// fresh row for each index.
		ListView lv = c.mListView;
		List<String> r = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			r.add(((TextView) row.findViewById(R.id.device_name)).getText() + " " + ((TextView) row.findViewById(R.id.device_address)).getText());
		}
		return r;
	}

	@Test
	public void listsEachDeviceOnceAndMarksTheConnectedOne() throws Exception {
		start();
		// Scanning a device named after the selected tid leads the app to open a GATT link to it,
		// and the first recorded link is taken.
		BluetoothGatt gatt = shadowOf(scanned("860100000001", A)).getBluetoothGatts().get(0);
		// the module's service: the link counts as connected once it is discovered
		BluetoothGattService svc = new BluetoothGattService(UtilsUUID.SERVICE, 0);
		svc.addCharacteristic(new BluetoothGattCharacteristic(UtilsUUID.CHAR_WRITE, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
		((ShadowBluetoothGatt) Shadow.extract(gatt)).addDiscoverableService(svc);
		((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyConnection(A);
		idle();
		assertTrue(BluetoothControl.isConnected());
		BleScanController c = open();
		scanned("OTHER", B);
		scanned("OTHER", B);
		scanned("860100000001", A);
		scanned(null, C);
		// A stays first though B was scanned first after opening. B's two results give one row,
		// A's repeat adds none, and a null name shows as unknown.
		assertEquals(List.of("860100000001(" + Lang.get("lang.ble.dict.bt.2") + ") " + A, "OTHER " + B, "unknown " + C), rows(c));
	}

	@Test
	public void unconnectedRowUnmarkedAndScansStopAfterLeaving() throws Exception {
		start();
		BleScanController c = open();
		assertFalse(BluetoothControl.isConnected());
		scanned("860100000001", A);
		// A second result for the same address keeps the name from the first.
		scanned("RENAMED", A);
		assertEquals(List.of("860100000001 " + A), rows(c));
		act.onBackPressed();
		idle();
		assertNotSame(c, ControllerHelper.top());
		// Leaving the screen clears the app's BLE callback, so the later result leaves the old
		// list at one row.
		assertNull(MyApplication.getInstance().getBleCallback());
		scanned("OTHER", B);
		assertEquals(1, c.mListView.getAdapter().getCount());
	}

	// a result reported off the UI thread reaches the list on it; a screen whose list did not load
	// ignores results
	@Test
	public void resultsOffUiThreadAndScreenWithoutList() throws Exception {
		start();
		BleScanController c = open();
		BluetoothDevice dev = ad.getRemoteDevice(B);
		shadowOf(dev).setName("OTHER");
		// The result arrives on another thread; the count of 0 before idling shows the update is
		// posted to the main looper, not applied in place.
		Thread t = new Thread(() -> scan.onScanResult(1, new ScanResult(dev, null, -60, 0)));
		t.start();
		t.join();
		assertEquals(0, c.mListView.getAdapter().getCount());
		idle();
		assertEquals(List.of("OTHER " + B), rows(c));
		act.onBackPressed();
		idle();
		// The controller's config is saved and cleared so the screen opens without a list; the
		// finally block restores it even if an assert fails.
		TreeNode cfg = UtilsApp.gsAppCfg().node("widget.BleScanController"), saved = new TreeNode();
		saved.copy(cfg);
		cfg.clear();
		try {
			assertNull(open().mListView);
			// With no list, a result must be ignored without throwing.
			scanned("OTHER", C);
		} finally {
			cfg.copy(saved);
		}
	}
}
