/*
 * Routes Bluetooth device operations to a device-specific IBleCmd handler chosen from the current
 * device's dtype string, or from the configured dtype when BLE mode is on. Each static entry point
 * fetches the shared BLESend instance through UtilsApp.gsBleSend(), calls check() to build or
 * replace the handler, then delegates to it. A separate OBD handler, registered through setBleObd,
 * is served by sendObd, isObdConn and checkThread without going through check(). Static fields
 * record the last disconnect time and tid, along with lock and unlock counters that setConnect
 * resets unless the same device reconnects quickly.
 */
package com.mivenex.ble;

import android.content.Context;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

public class BLESend
{
	/**
	 * Handler that every delegating call goes to. Only check() replaces it, and it is null when
	 * the dtype maps to no handler.
	 */
	private IBleCmd _ble;
	/**
	 * The dtype that _ble was built for, which check() compares against the current dtype. The
	 * empty start value means the first check() with a non-empty dtype replaces the default
	 * handler.
	 */
	public String _bleins;

	/**
	 * OBD handler kept apart from _ble. check() never touches it; it stays null until setBleObd is
	 * called.
	 */
	private static IBleCmd bleobd;

	public BLESend()
	{
		_ble = new BleBt03();
		_bleins = "";
	}
		
	/**
	 * Returns true only when a handler exists after selection. If there is still no current device
	 * after UtilsApp.checkInit(), it returns false and leaves _ble and _bleins unchanged.
	 */
	private boolean check()
	{
		TreeNode item = UtilsField.curdev();
		if(item == null)
		{
			UtilsApp.checkInit();
			item = UtilsField.curdev();
			if(item == null)
				return false;
		}
		// In BLE mode the device record's own dtype is ignored and the configured value is used in
		// its place.
		String dtype = UtilsField.bleMode() ? UtilsApp.gsAppCfg().get("application.btble.OF.dtype") : item.get("dtype");
		// A new handler is built only when this dtype (configured in BLE mode) differs from the one the current
		// handler was built for, or when there is no handler. If no branch below matches, _ble
		// stays null and _bleins keeps its old value, so every later call repeats this selection.
		if(!_bleins.equals(dtype) || _ble == null)
		{
			if(_ble != null)
			{
				// The old handler is asked to clear before its reference is dropped, so it is not
				// abandoned mid-operation.
				UtilsApp.gsBleSend()._ble.clear();
				_ble = null;
			}
			if(UtilsField.bleMode())
			{
				String ble = UtilsApp.gsAppCfg().get("application.btble.OF.dtype");
				// BLE mode needs exactly five characters, and characters 2 to 4 pick the class;
				// for example, "xxCY2" gives typ "CY2" and BleOFCY2. Any other length leaves _ble
				// null.
				if(ble.length() == 5)
				{
					String typ = ble.substring(2, 5);
					if(typ.equals("BT1"))
					{
						_ble = new BleOFBT1();
						_bleins = ble;
					}
					else if(typ.equals("CY2"))
					{
						_ble = new BleOFCY2();
						_bleins = ble;
					}
					else if(typ.equals("ZX1"))
					{
						_ble = new BleZX01();
						_bleins = ble;
					}
					else if(typ.equals("CD1"))
					{
						_ble = new BleZX01();
						_bleins = ble;
					}
				}
			}
			else
			{
				// The dtype is split into mdl (chars 0-1), prf (char 2) and typ (chars 2-4); for
				// example, "TQ3ab" gives mdl "TQ" and prf "3", which selects BleTQ03. A dtype
				// shorter than five characters gets no handler.
				if(dtype.length() >= 5)
				{
					String prf = dtype.substring(2, 3);
					String typ = dtype.substring(2, 5);
					String mdl = dtype.substring(0, 2);
					if(dtype.substring(0, 2).equals("CY"))
					{
						_ble = new BleCY02();
						_bleins = dtype;
					}
					else if(mdl.equals("TF"))
					{
						if(prf.equals("1"))
						{
							_ble = new BleTf01();
							_bleins = dtype;
						}
						else if(prf.equals("2"))
						{
							
						}
					}
					else if(mdl.equals("AT"))
					{
						if(prf.equals("1"))
						{
							// Inside the AT family with prf "1", the fifth character (index 4)
							// picks the class; for example, "AT1x2" gives BleAT02.
							if(dtype.charAt(4) == '1')
							{
								_ble = new BleAT01();
								_bleins = dtype;
							}
							else if(dtype.charAt(4) == '2')
							{
								_ble = new BleAT02();
								_bleins = dtype;
							}
							else if(dtype.charAt(4) == '3')
							{
								_ble = new BleAT03();
								_bleins = dtype;
							}
						}
					}
					else if(mdl.equals("YZ"))
					{
						if(prf.equals("1"))
						{
							_ble = new BleYZ01();
							_bleins = dtype;
						}
						else if(prf.equals("2"))
						{
							_ble = new BleYZ02();
							_bleins = dtype;
						}
						else if(prf.equals("3"))
						{
							_ble = new BleYZ03();
							_bleins = dtype;
						}
						else
						{
							_ble = new BleYZ00();
							_bleins = dtype;
						}
					}
					else if(mdl.equals("TD"))
					{
						if(prf.equals("5"))
						{
							_ble = new BleTD05();
							_bleins = dtype;
						}
						else 						
						{
							_ble = new BleTD01();
							_bleins = dtype;
						}
					}
					else if(mdl.equals("G8"))
					{
						if(prf.equals("0"))
						{
							_ble = new BleG801();
							_bleins = dtype;
						}
					}
					else if(mdl.equals("HM"))
					{
						_ble = new BleHM01();
						_bleins = dtype;
					}
					else if(mdl.equals("BT"))
					{
						if(prf.equals("0"))
						{
							_ble = new BleBt01();
							_bleins = dtype;
						}
						else if(prf.equals("1"))
						{
							_ble = new BleBt01();
							_bleins = dtype;
						}
						else if(prf.equals("3"))
						{
							_ble = new BleBt03();
							_bleins = dtype;
						}
						else if(prf.equals("4"))
						{
							_ble = new BleTD01();
							_bleins = dtype;
						}
						else if(prf.equals("5"))
						{
							_ble = new BleNx01();
							_bleins = dtype;
						}
						else if(prf.equals("O"))
						{
							_ble = new BleNx01();
							_bleins = dtype;
						}
					}
					else if(mdl.equals("TQ"))
					{
						if(prf.equals("1"))
						{
							_ble = new BleNx01();
							_bleins = dtype;
						}
						else if(prf.equals("2"))
						{
							_ble = new BleZD01();
							_bleins = dtype;
						}
						else if(prf.equals("3"))
						{
							_ble = new BleTQ03();
							_bleins = dtype;
						}
						else if(prf.equals("4"))
						{
							_ble = new BleTQ04();
							_bleins = dtype;
						}
						else if(prf.equals("5"))
						{
							_ble = new BleTQ05();
							_bleins = dtype;
						}
						else if(prf.equals("6"))
						{
							_ble = new BleTQ04();
							_bleins = dtype;
						}
						else if(prf.equals("9"))
						{
							_ble = new BleTQ09();
							_bleins = dtype;
						}
					}
					else if(mdl.equals("NX"))
					{
						_ble = new BleNx01();
						_bleins = dtype;
					}
					else if(mdl.equals("YH"))
					{
						if(prf.equals("1"))
						{
							_ble = new BleYH01();
							_bleins = dtype;
						}
					}
					else if(mdl.equals("OF"))
					{
						// Because contains is tested against the three-character typ, the letters
						// may sit at index 2-3 or 3-4 of dtype. The first test in the order YZ,
						// CY, BT wins, and a prf of "1" with none of those letters still gets
						// BleOFBT3.
						if(typ.contains("YZ"))
						{
							_ble = new BleOFYZ1();
							_bleins = dtype;
						}
						else if(typ.contains("CY"))
						{
							_ble = new BleOFCY2();
							_bleins = dtype;
						}
						else if(typ.contains("BT"))
						{
							_ble = new BleOFBT3();
							_bleins = dtype;
						}
						else if(prf.contains("1"))
						{
							_ble = new BleOFBT3();
							_bleins = dtype;
						}
					}
				}
			}
		}
		return _ble != null;
	}
	
	public static String getValid()
	{
		// Returns "" when no handler can be selected.
		if(UtilsApp.gsBleSend().check())
			return UtilsApp.gsBleSend()._ble.getValid();
		return "";
	}
	
	public static void setBleObd(IBleCmd obd)
	{
		bleobd = obd;
	}
	
	public static boolean isObdConn()
	{
		// False until a handler has been registered through setBleObd.
		if(bleobd == null)
			return false;
		return bleobd.isValid();
	}
	
	/**
	 * The tid recorded at the last disconnect; setConnect compares it with the current tid.
	 */
	public static String _ltid = "";
	/**
	 * Time in milliseconds of the last disconnect, or of the last state reset in setConnect.
	 */
	public static long _lastconn = 0;
	public static byte[] scanRecord;
	/**
	 * The OBD handler is serviced even while the main link is down. The device handler is serviced
	 * only while BluetoothControl reports a connection.
	 */
	public static void checkThread()
	{
		if(bleobd != null)
			bleobd.checkThread();
		if(!BluetoothControl.isConnected())
			return;
		if(UtilsApp.gsBleSend().check())
			UtilsApp.gsBleSend()._ble.checkThread();
	}
	
	public static void sendCmd(CmdRequest req)
	{
		// When no handler exists, the caller is still answered: its Handler gets message 0 if one
		// is set, otherwise the waiting dialog is hidden.
		if(UtilsApp.gsBleSend().check())
			UtilsApp.gsBleSend()._ble.sendCmd(req);
		else if(req._hb != null)
			req._hb.sendEmptyMessage(0);
		else
			UtilsDialog.hideWaiting();
	}
	
	public static boolean sendObd(CmdRequest req)
	{
    	// Returns false without sending when no OBD handler is registered or it is not valid. True
    	// only means the request was handed over.
    	if(bleobd == null || !bleobd.isValid())
    		return false;
		bleobd.sendCmd(req);
		return true;
	}
	
	public static void sendValid()
	{
		if(UtilsApp.gsBleSend().check())
			UtilsApp.gsBleSend()._ble.sendValid();
	}
	
	public static void onReceive(String result)
	{
		if(UtilsApp.gsBleSend().check())
			UtilsApp.gsBleSend()._ble.onReceive(result);
	}

	public static boolean isValid()
	{
		if(UtilsApp.gsBleSend().check())
			return UtilsApp.gsBleSend()._ble.isValid();
		return false;
	}
	
	public static boolean isConnected()
	{
		return BluetoothControl.isConnected();
	}
	
	public static boolean needOpenBLE(Context context)
	{
		// True when isBLEOK reports a positive value.
		return BluetoothControl.isBLEOK(context) > 0;
	}

	public static void setScreen(boolean bl)
	{
		if(UtilsApp.gsBleSend().check())
			UtilsApp.gsBleSend()._ble.setScreen(bl);
	}
	
	public static void setConnect(boolean bl)
	{
		// The control action fires on every call, even when check() then finds no handler.
		CmdHelper.ctrlAction("actions.device.303599", -1, "");
		if(UtilsApp.gsBleSend().check())
		{
			UtilsApp.gsBleSend()._ble.setConnect(bl);

			// lock state is kept when the same device reconnects shortly after a disconnect
			long currtime = System.currentTimeMillis();
			// For example, after a disconnect at time t, the same tid reconnecting at t+3000 ms
			// keeps the counters (unless the beacon distance is 3), while a reconnect at t+5000 ms
			// resets them.
			if(currtime - _lastconn > 4 * 1000 || (_ltid != null && !_ltid.equals(UtilsField.tid())) || UtilsApp.gsIbeacon().getDistance() == 3)
			{
				UtilsApp.gsIbeacon().init();
				_lastconn = currtime;
	            _locked = 0;
	            _unlocked = 0;
	            _tmlock = 0;
	            _tmunlock = 0;
	            _timelock = 0;
	            _timeunlock = 0;
			}
		}
	}
	
	/**
	 * Lock and unlock counters and timestamps. setConnect zeroes all of them except _timmlock.
	 */
	public static long _tmlock = 0;
	public static long _timelock = 0;	
	public static long _tmunlock = 0;
	public static long _timeunlock = 0;
	public static int _locked = 0;
	public static int _unlocked = 0;
	public static long _timmlock = 0;
	/**
	 * Passes the connect flag to the handler without firing the control action and without
	 * touching the lock state.
	 */
	public static void resetConnect(boolean bl)
	{
		if(UtilsApp.gsBleSend().check())
			UtilsApp.gsBleSend()._ble.setConnect(bl);
	}
	
	public static void setDisConnect()
	{
		// Records the values that setConnect uses to decide whether a reconnect is quick and from
		// the same device.
		long currtime = System.currentTimeMillis();
		_ltid = UtilsField.tid();
		_lastconn = currtime;
	}

	public static void sendFirmInfo(String wday)
	{
		if(UtilsApp.gsBleSend().check())
			UtilsApp.gsBleSend()._ble.sendFirmInfo(wday);
	}
	
	public static void sendFirm(String wday)
	{
		if(UtilsApp.gsBleSend().check())
			UtilsApp.gsBleSend()._ble.sendFirm(wday);
	}

	public static void sendFirmCheck(String file)
	{
		if(UtilsApp.gsBleSend().check())
			UtilsApp.gsBleSend()._ble.sendFirmCheck(file);
	}

	public static void sendFirmUpdate(String stcmd)
	{
		if(UtilsApp.gsBleSend().check())
			UtilsApp.gsBleSend()._ble.sendFirmUpdate(stcmd);
	}

	public static void initFirmUpdate(IBleCmd.OnBleMsg hb, int length)
	{
		if(UtilsApp.gsBleSend().check())
			UtilsApp.gsBleSend()._ble.initFirmUpdate(hb, length);
	}

	public static int bleLockSet()
	{
		// Returns -1 when there is no handler or the handler is not valid; otherwise it returns
		// the handler's own result. The same rule holds for bleLock and bleUnlock.
		if(UtilsApp.gsBleSend().check() && UtilsApp.gsBleSend()._ble.isValid())
			return UtilsApp.gsBleSend()._ble.sendBleLockSet();
		return -1;
	}
	
	public static int bleLock()
	{
		if(UtilsApp.gsBleSend().check() && UtilsApp.gsBleSend()._ble.isValid())
			return UtilsApp.gsBleSend()._ble.sendBleLock();
		return -1;
	}

	public static int bleUnlock()
	{
		if(UtilsApp.gsBleSend().check() && UtilsApp.gsBleSend()._ble.isValid())
			return UtilsApp.gsBleSend()._ble.sendBleUnlock();
		return -1;
	}

	public static void Shake()
	{
		if(UtilsApp.gsBleSend().check() && UtilsApp.gsBleSend()._ble.isValid())
			UtilsApp.gsBleSend()._ble.sendShake();
	}

	public static void Lock()
	{
		// Runs only when PKE or shake mode is on. The request is filled with the server endpoints,
		// an expiry of now plus the timeout, and transaction code 303110. It goes straight to the
		// handler, so the no-handler fallback in sendCmd does not apply.
		if(UtilsApp.gsBleSend().check() && (UtilsField.isBlePke() || UtilsField.isShake()))
		{
			CmdRequest req = new CmdRequest();
			req._keys = new TreeNode();
	        req._ip = Server.getIp();
	        req._domain = Server.getDomain();   
	        req._domain2 = Server.getDomain2();   
	        req._domain3 = Server.getDomain3();   
			req._port = Server.getPortCmd();
			req._timeout = Server.getTimeout();
			req._expire = System.currentTimeMillis() + req._timeout;
			req._slot = -1;
			req._mode = 1;
			req._trcd = "303110";
			UtilsApp.gsBleSend()._ble.sendCmd(req);
		}		
	}
	
	public static void Unlock()
	{
		// Same request as Lock except for transaction code 303115, behind the same PKE or shake
		// gate.
		if(UtilsApp.gsBleSend().check() && (UtilsField.isBlePke() || UtilsField.isShake()))
		{
			CmdRequest req = new CmdRequest();
			req._keys = new TreeNode();
	        req._ip = Server.getIp();
	        req._domain = Server.getDomain(); 
	        req._domain2 = Server.getDomain2();
	        req._domain3 = Server.getDomain3();
			req._port = Server.getPortCmd();
			req._timeout = Server.getTimeout();
			req._expire = System.currentTimeMillis() + req._timeout;
			req._slot = -1;
			req._mode = 1;
			req._trcd = "303115";
			UtilsApp.gsBleSend()._ble.sendCmd(req);
		}		
	}
	
	public static void BleForceUnlock()
	{
		// Unlike Unlock, there is no PKE or shake gate here. It also stamps _tmsend with the send
		// time and uses transaction code 303117.
		if(UtilsApp.gsBleSend().check())
		{
			CmdRequest req = new CmdRequest();
			req._keys = new TreeNode();
	        req._ip = Server.getIp();
	        req._domain = Server.getDomain();  
	        req._domain2 = Server.getDomain2();  
	        req._domain3 = Server.getDomain3();  
			req._port = Server.getPortCmd();
			req._timeout = Server.getTimeout();
			req._tmsend = System.currentTimeMillis();
			req._expire = System.currentTimeMillis() + req._timeout;
			req._slot = -1;
			req._mode = 1;
			req._trcd = "303117";
			UtilsApp.gsBleSend()._ble.sendCmd(req);
		}		
	}

	public static void checkValid()
	{
		// Asks an existing but not-valid handler to connect. Nothing happens when there is no
		// handler or it is already valid.
		if(UtilsApp.gsBleSend().check() && !UtilsApp.gsBleSend()._ble.isValid())
		{
			UtilsApp.gsBleSend()._ble.setConnect(true);
		}
	}	
}
