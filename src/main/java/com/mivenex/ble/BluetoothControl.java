package com.mivenex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsUUID;


/**
 * The BLE link to the vehicle's module. Scanning reports every device (a nameless one with a null
 * name) to the registered MyApplication.BleCallback and connects to the one named like the
 * current device's tid. The link counts as connected for BLESend once the module's services,
 * frame characteristic and notifications are set. The
 * GATT events and a 1 s tick (BLESend.checkThread) run on the main looper, so BLESend and its
 * handlers see them one at a time.
 */
public class BluetoothControl {
	/** The connected device, shown first in the scan list. */
	public static class LeService {
		public String mTid = "";
		public String mAddr = "";
	}

	public LeService mBluetoothLeService = new LeService();

	private static final Handler _main = new Handler(Looper.getMainLooper());
	private static Context _ctx;
	private static BluetoothAdapter _adapter;
	private static BluetoothLeScanner _scanner;
	private static BluetoothGatt _gatt;
	private static BluetoothGattCharacteristic _chr;
	private static String _gattTid = "";
	private static boolean _connected;

	/**
	 * Runs every second on the main looper. It retries the scan until a scanner exists, then
	 * drives BLESend's periodic work.
	 */
	private static final Runnable _tick = new Runnable() {
		@Override
		public void run() {
			if (_scanner == null)
				startScan();
			BLESend.checkThread();
			_main.postDelayed(this, 1000);
		}
	};

	private static final ScanCallback _scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			onScan(result);
		}
	};

	private static final BluetoothGattCallback _gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
			// GATT callbacks arrive on a binder thread. Posting keeps connection changes in order
			// with the tick and with received data.
			_main.post(new Runnable() {
				@Override
				public void run() {
					onState(gatt, newState);
				}
			});
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Without the module's service or notify characteristic, the link never counts as
			// connected.
			BluetoothGattService svc = gatt.getService(UtilsUUID.SERVICE);
			if (svc == null)
				return;
			_chr = svc.getCharacteristic(UtilsUUID.CHAR_WRITE);
			BluetoothGattCharacteristic nt = svc.getCharacteristic(UtilsUUID.CHAR_NOTIFY);
			if (nt == null)
				return;
			gatt.setCharacteristicNotification(nt, true);
			BluetoothGattDescriptor cccd = nt.getDescriptor(UtilsUUID.CCCD);
			if (cccd != null) {
				cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(cccd);
			}
			// Connected is reported only after notifications have been requested, so BLESend never
			// writes before it can hear replies.
			_main.post(new Runnable() {
				@Override
				public void run() {
					BLESend.setConnect(true);
				}
			});
		}

		// Android 13+ delivers the value here
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic chr, byte[] value) {
			onData(value);
		}

		// before Android 13
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic chr) {
			onData(chr.getValue());
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS)
				UtilsApp.gsIbeacon().setRssi(rssi);
		}
	};

	// switches Bluetooth on, starts the LE scan and (re)starts the 1 s tick
	public static void enableBLE(Context ctx) {
		_ctx = ctx.getApplicationContext();
		BluetoothManager bm = (BluetoothManager) _ctx.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter ad = bm == null ? null : bm.getAdapter();
		if (ad == null)
			return;
		if (ad != _adapter) {
			// another adapter (Bluetooth stack restarted): nothing of the old link is valid
			_adapter = ad;
			_scanner = null;
			_gatt = null;
			_chr = null;
			_connected = false;
		}
		if (!_adapter.isEnabled())
			_adapter.enable();
		if (_scanner == null)
			startScan();
		// Removing first keeps a single tick running, however often enableBLE is called.
		_main.removeCallbacks(_tick);
		_main.postDelayed(_tick, 1000);
	}

	// the scanner exists only while Bluetooth is on; the tick retries until it does
	private static void startScan() {
		if (_adapter == null || !_adapter.isEnabled())
			return;
		_scanner = _adapter.getBluetoothLeScanner();
		if (_scanner != null)
			_scanner.startScan(null, new ScanSettings.Builder().build(), _scanCallback);
	}

	private static void onScan(ScanResult result) {
		BluetoothDevice dev = result.getDevice();
		ScanRecord rec = result.getScanRecord();
		String name = dev.getName();
		// Some devices give their name only in the advertisement record.
		if (name == null && rec != null)
			name = rec.getDeviceName();
		MyApplication.BleCallback cb = MyApplication.getInstance().getBleCallback();
		if (cb != null)
			cb.addBle(name, dev.getAddress());
		// Only the device named like the current tid is connected, and only while no GATT object
		// exists. The scan keeps running, so scanRecord follows each new advertisement.
		if (name != null && name.equals(UtilsField.tid())) {
			BLESend.scanRecord = rec == null ? null : rec.getBytes();
			if (_gatt == null) {
				_gattTid = name;
				_gatt = dev.connectGatt(_ctx, false, _gattCallback, BluetoothDevice.TRANSPORT_LE);
			}
		}
	}

	private static void onState(BluetoothGatt gatt, int state) {
		// Events from a GATT object that has been dropped or replaced are ignored.
		if (gatt != _gatt)
			return;
		if (state == BluetoothProfile.STATE_CONNECTED) {
			_connected = true;
			UtilsApp.gsBtCtrl().mBluetoothLeService.mTid = _gattTid;
			UtilsApp.gsBtCtrl().mBluetoothLeService.mAddr = gatt.getDevice().getAddress();
			gatt.discoverServices();
		}
		else if (state == BluetoothProfile.STATE_DISCONNECTED) {
			_connected = false;
			_chr = null;
			// Clearing _gatt lets the next matching scan result connect again.
			_gatt = null;
			gatt.close();
			// the disconnect is recorded first, so a quick reconnect keeps the lock counters
			BLESend.setDisConnect();
			BLESend.setConnect(false);
		}
	}

	private static void onData(final byte[] value) {
		// The hex string is built before posting, so the posted task holds its own copy of the
		// frame.
		if (value == null)
			return;
		final String hex = Hex.bytesToHex(value);
		_main.post(new Runnable() {
			@Override
			public void run() {
				BLESend.onReceive(hex);
			}
		});
	}

	public static boolean isConnected() {
		return _connected;
	}

	// 1 when Bluetooth is off and must be switched on, 0 when on, -1 without an adapter
	public static int isBLEOK(Context ctx) {
		BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter ad = bm == null ? null : bm.getAdapter();
		if (ad == null)
			return -1;
		return ad.isEnabled() ? 0 : 1;
	}

	/**
	 * The result arrives in onReadRemoteRssi and feeds the distance level.
	 */
	public static void onReadRemoteRssi() {
		if (_gatt != null && _connected)
			_gatt.readRemoteRssi();
	}

	// key while the link is not yet valid: this phone's client id
	public static String getMask() {
		return UtilsUUID.getClientBtMac();
	}

	public static void sendCfg(String hex) {
		write(hex);
	}

	public static void sendCtrl(String hex) {
		write(hex);
	}

	// the module has one characteristic for frames of both kinds
	private static void write(String hex) {
		// Writes are dropped while there is no link, no frame characteristic, or nothing to send.
		if (_gatt == null || _chr == null || hex == null || hex.isEmpty())
			return;
		_chr.setValue(Hex.hexToBytes(hex));
		_gatt.writeCharacteristic(_chr);
	}
}
