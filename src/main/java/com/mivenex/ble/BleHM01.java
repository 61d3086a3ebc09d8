/*
 * Drives a Bluetooth LE vehicle module through IBleCmd. Outgoing requests become hex frames of the
 * form 55AA + type + payload + 0D0A, and incoming hex text is reassembled into frames and
 * dispatched by type. On connect, btmode moves to MODE_GET_RAND and an EE frame carrying tid,
 * password and checksum is sent; an EE reply beginning "01" sets MODE_VALID. Only in that mode
 * does sendCmd transmit. At most one CmdRequest is pending in _req. It is completed by a CC/DD or
 * other reply, by a BB status frame showing the expected state, or by the timeout check in
 * runThread, which each checkThread call runs.
 */
package com.mivenex.ble;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.Utils.UtilsTips;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleHM01 extends IBleCmd {
	/**
	 * Guards _req between sendCmd and the completion branches of onMessage; _seqlock is only taken
	 * while this lock is already held.
	 */
	private Lock _cmdlock = new ReentrantLock();
	private Lock _seqlock = new ReentrantLock();

	private Timer _timer;
	/**
	 * The single in-flight request: each sendCmd replaces it, and a reply, an error status or a
	 * timeout sets it back to null.
	 */
	CmdRequest _req;
	int		_init;
	/**
	 * Send time of the latest command; _thtime is that time plus 5000 ms, the deadline runThread
	 * checks.
	 */
	long 	_stime;
	long	_thtime;
	/**
	 * Time of the most recent runThread tick, compared against both timeout limits.
	 */
	private long _stimer;
	
	final String gsFill = "00000000000000000000000000000000";
	
	/**
	 * Length in hex characters of the next frame, up to but not including 0D0A; onReceive sets it
	 * and getResponse consumes it and resets it to 0.
	 */
	int		mlen = 0;
	/**
	 * Password used in the EE and 33 frames; while it is empty sendValid sends nothing.
	 */
	String	_paswd = "";
	String  _uuid = "";

	String _setpaswd;
	char _spaswd;

	/**
	 * Set to 1 the first time sendValid finds no password available.
	 */
	int _clrlock = 0;
	/**
	 * Mirrors bit 64 of status byte 2; while it is 0 and the link is valid, runThread sends a
	 * wakeup frame on even ticks.
	 */
	int _wakeup = 0;
	/**
	 * Tick counter that only advances while the link is not valid or btrand is not 32 characters;
	 * every fourth value triggers sendValid, and even values trigger the RSSI read and wakeup.
	 */
	private int _validseq = 0;
	
	/**
	 * The modes are ordered, because sendValid and runThread compare with >= and <, not only with
	 * equality.
	 */
	final static int MODE_UNKNOWN = 0;
	final static int MODE_GET_RAND = 1;
	final static int MODE_SET_RAND = 2;
	final static int MODE_VALID = 3;
	
	public static boolean btencode = true;
	static String btfirm = "";
	/**
	 * Static, so the handshake state is shared by every BleHM01 instance.
	 */
	static int btmode;
	static String btrand = "";
	static String btrandkey = "";
	static String enbtfirm = "";
	static String enbtrand = "";
	static int gsSequence;
	static int gsi;
	
	/**
	 * The firmware update hooks have empty bodies here, so calling them has no effect.
	 */
	@Override
	public void initFirmUpdate(OnBleMsg bleMsg, int wayin) {
	}

	@Override
	public void sendFirmInfo(String appv) {
	}
	
	@Override
	public void sendFirmCheck(String ver) {
	}
	@Override
	public void sendFirm(String content){
	}
	@Override
	public void sendFirmUpdate(String content){
	}

	/**
	 * Lock, unlock and shake return 0 without sending any frame.
	 */
	@Override
	public int bleLock() {
		return 0;
	}

	@Override
	public int bleUnLock() {
		return 0;
	}

	@Override
	public int bleShake() {
		return 0;
	}

	/**
	 * True only after an EE reply beginning "01" has been received in onMessage.
	 */
	@Override
	public boolean isValid() {
		return btmode == MODE_VALID;
	}

	/**
	 * True from setConnect(true) until setConnect(false), including before validation.
	 */
	public boolean isConnect() {
		return btmode != MODE_UNKNOWN;
	}

	/**
	 * Accepts every frame, so parseMsg only rejects frames by length.
	 */
	public boolean chkRsp(String tmp) {
		return true;
	}

	@Override
	public String getValid() {
		return cmdValid();
	}

	/**
	 * Maps a transaction code to a CC frame with a four-hex-character payload; for example
	 * "303130" gives getCmd("CC","4000") = "55AACC40000D0A". Some codes share a payload:
	 * 303124/303125, 303110/303112 and 303115/303117. An unknown code yields "", which sendCmd
	 * answers with EC0179.
	 */
	@Override
	public String getCmd(String trcd, TreeNode keys) {
		// 后备箱开关
		if (trcd.equals("303130"))
		{
			return getCmd("CC", "4000", btencode);
		} 
		else if (trcd.equals("303131"))
		{
			return getCmd("CC", "8000", btencode);
		}
		else if (trcd.equals("303124"))
		{
			return getCmd("CC", "0400", btencode);
		}
		else if (trcd.equals("303125"))
		{
			return getCmd("CC", "0400", btencode);
		}
		else if (trcd.equals("303126"))
		{
			return getCmd("CC", "0401", btencode);
		}
		else if (trcd.equals("303127"))
		{
			return getCmd("CC", "0403", btencode);
		}
		// 打火开关
		else if (trcd.equals("303120"))
		{
			return getCmd("CC", "0200", btencode);
		}
		else if (trcd.equals("303121"))
		{
			return getCmd("CC", "0100", btencode);
		}
		else if (trcd.equals("303122"))
		{
			return getCmd("CC", "0204", btencode);
		}
		// 鸣笛
		else if (trcd.equals("303101"))
		{
			return getCmd("CC", "1000", btencode);
		}
		else if (trcd.equals("303109"))
		{
			return getCmd("CC", "2000", btencode);
		}
		else if (trcd.equals("303103"))
		{
			return getCmd("CC", "0000", btencode);
		}
		// 上锁开关
		else if (trcd.equals("303110"))
		{
			return getCmd("CC", "0001", btencode);
		}
		else if (trcd.equals("303111"))
		{
			return getCmd("CC", "0003", btencode);
		}
		else if (trcd.equals("303115"))
		{
			return getCmd("CC", "0800", btencode);
		}
		else if (trcd.equals("303116"))
		{
			return getCmd("CC", "0804", btencode);
		}
		// 车窗开关
		else if (trcd.equals("303132"))
		{
			return getCmd("CC", "0002", btencode);
		}
		else if (trcd.equals("303133"))
		{
			return getCmd("CC", "0004", btencode);
		}
		else if (trcd.equals("303112"))
		{
			return getCmd("CC", "0001", btencode);
		}
		else if (trcd.equals("303117"))
		{
			return getCmd("CC", "0800", btencode);
		}
		else if (trcd.equals("303599"))
		{
			// Four copies of the wakeup frame sent by sendWakeup, built directly rather than
			// through getCmd.
			return "55AACCFFFF0D0A55AACCFFFF0D0A55AACCFFFF0D0A55AACCFFFF0D0A";
		}
		
		return "";
	}

	@Override
	public void sendCmd(CmdRequest req) {
		// Runs the tick first so that a previous request that has already timed out is answered
		// before _req is overwritten.
		checkThread();

		// When the link is not validated or not connected, only req._hb is signalled and any
		// pending request is dropped without a slot reply.
		if (btmode != MODE_VALID || !BluetoothControl.isConnected()){
			if (req._hb != null){
				req._hb.sendEmptyMessage(0);
			}
			_req = null;
			return;
		}
		// Held while _req is assigned and the frame is sent, so onMessage cannot complete a partly
		// set request.
		_cmdlock.lock();
		
		_req = req;
		// onMessage's sequence branch compares this value against the reply's trsq.
		_req._seq = "";
		String scmd = getCmd(_req._trcd, _req._keys);

		_stime = System.currentTimeMillis();
		_thtime = _stime + 5000;
		// An empty frame means the code is unknown, so the slot gets EC0179 at once instead of a
		// frame being sent.
		if (scmd.isEmpty()) {
			TreeNode rsp = new TreeNode();
			UtilsField.setRetCode(rsp, "EC0179");
			CmdHelper.sendMessage(_req._slot, 0, rsp);
		}
		else {
            BluetoothControl.sendCfg(scmd);
		}
		_cmdlock.unlock();
	}
	
	/**
	 * Loads the key for the current tid. Only a 32-character value updates _paswd, to its last 12
	 * characters (substring from index 20); any other length keeps the previous password. Always
	 * returns 0.
	 */
	int getkey() {
		String tmpRand = UtilsField.btkey(UtilsField.tid());
		if (tmpRand.length() == 32) {
			_paswd = tmpRand.substring(tmpRand.length() - 12);
		}
		return 0;
	}

	/**
	 * Chooses the password from the configured mode. Modes "01" and "03" clear it when a BLE
	 * password exists. Mode "02" with a non-empty key uses "02" + getPaswd, reset to "" when
	 * nothing follows the prefix. The local btmode shadows the static field, and the method always
	 * returns true.
	 */
	boolean setkeyDef() {
		String tmpRand = UtilsField.btkey(UtilsField.tid());
		_uuid = UtilsUUID.getClientBtMac();
		String btmode = UtilsApp.gsAppCfg().get("application.btble.OF.mode");
		if (btmode.equals("01") && !UtilsBt.getBlePaswd().isEmpty()) {
			_paswd = "";
		}
		else if (btmode.equals("02") && !tmpRand.isEmpty()) {
			_paswd = "02" + UtilsBt.getPaswd("000000");
			if (_paswd.equals("02")) {
				_paswd = "";
			}
		}
		else if (btmode.equals("03") && !UtilsBt.getBlePaswd().isEmpty()) {
			_paswd = "";
		}

		return true;
	}

	/**
	 * Returns false only when _paswd is null. When _paswd has the "02" + getPaswd form, it reloads
	 * the key and sends a type 30 frame carrying it; otherwise it returns true without sending.
	 */
	boolean checkPaswd() {
		if (_paswd == null) {
			return false;
		}
		if (_paswd.equals("02" + UtilsBt.getPaswd("000000"))) {
			getkey();
			String cmd = getCmd("30", this._paswd, btencode);
            BluetoothControl.sendCfg(cmd);
		}
		
		return true;
	}

	/**
	 * Decodes the hex, XORs bytes 0..11, sums bytes 0..11 in a 16-bit char, XORs the two and keeps
	 * the low 8 bits. The input must hold at least 12 bytes (24 hex characters). Example: twelve
	 * 0x01 bytes give XOR 0x00 and sum 0x0C, so the result is "0C".
	 */
	public String getCrc(String msg) {
		char[] cmd = Hex.hex2char(msg);
		char crc = cmd[0];
		for (char c = 1;c < 12;c++){
			crc ^= cmd[c];
		}
		char csum = cmd[0];
		for (char c = 1;c < 12;c++){
			csum += cmd[c];
		}
		crc ^= csum;
		// The sum can reach 12*255 = 3060, so the XOR may exceed one byte; the modulo keeps the
		// low byte.
		crc %= 256;
		return String.format("%02X", (int) crc);
	}
	
	/**
	 * Sends one wakeup frame; runThread calls this while the module has not reported its wakeup
	 * bit.
	 */
	public void sendWakeup() {
		String wakeup = "55AACCFFFF0D0A";
        BluetoothControl.sendCfg(wakeup);
	}
	
	/**
	 * Sends nothing once valid or while unknown. Otherwise it ensures a password and sends an EE
	 * frame of tid + password + checksum. The closing checkThread can call back into sendValid,
	 * but that nesting stops after one level: _validseq is incremented before the %4 test, so
	 * going from 3 to 4 sends, and the nested call then sees 5.
	 */
	@Override
	public void sendValid() {
		if (btmode >= MODE_VALID) {
		}
		else if (btmode != MODE_UNKNOWN) {
			// 密码取自 32 位种子的后 12 位
			if ((_paswd == null || _paswd.isEmpty())) {
				getkey();
			}
			if ((_paswd == null || _paswd.isEmpty())) {
				if (_clrlock == 0) {
					_clrlock = 1;
				}
			}
			else {
				String cmd = UtilsField.tid() + _paswd;
				// The checksum covers exactly 12 bytes, so tid + password must be 24 hex
				// characters; with a 12-character password the tid must be 12 as well.
				if (cmd.length() != 24) {
					return;
				}
				cmd += getCrc(cmd);
				cmd = getCmd("EE", cmd, btencode);
                BluetoothControl.sendCfg(cmd);
			}
		}
		checkThread();
	}

	@Override
	public void setConnect(boolean connect) {
		if (!connect) {
			// Dropping to MODE_UNKNOWN makes sendCmd refuse requests and stops sendValid from
			// sending.
			btmode = MODE_UNKNOWN;
			clear();
			UtilsField.updateBtSt();
		}
		else {
			// The mode is set before sendValid because sendValid sends nothing in MODE_UNKNOWN.
			btmode = MODE_GET_RAND;
			checkThread();
			getkey();
			sendValid();
			UtilsField.updateBtSt();
			// Resetting this lets runThread send wakeup frames again once the new link validates.
			_wakeup = 0;
		}
	}

	/**
	 * Accumulates received hex text across calls; getResponse removes complete frames from the
	 * front.
	 */
	String buf;
	@Override
	public boolean onReceive(String msg) {
		buf += msg;
		while (buf.length() > 6){
			// 丢弃帧头 55AA 之前的数据
			while (buf.length() >= 6 && (!buf.substring(0, 2).equals("55") || !buf.substring(2, 4).equals("AA"))
					){
				// Drops two characters at a time so the text stays aligned on whole hex bytes.
				buf = buf.substring(2);
			}
			if (buf.indexOf("0D0A") <= 0){
				return true;
			}
			mlen = buf.indexOf("0D0A");
			onMessage();
		}
		
		return false;
	}
	
	/**
	 * Decodes a BB status payload of at least 6 bytes. Byte 0 holds window bits 0-3 and door bits
	 * 4-7, with wndst and dorst set to "1" if any bit is set. Byte 1 holds trunk, front, top,
	 * lock, acc and engine. Byte 2 holds the lights and the wakeup flag. Bytes 3 and 4 carry error
	 * codes, and byte 5 carries the temperature. The merged status is forwarded through
	 * SendTcpStatus.
	 */
	public void parserStatus(BtMsg msg) {
		TreeNode dev = UtilsField.curdev();
		TreeNode status = new TreeNode();
		char[] tmp = Hex.hex2char(msg.msg);
		TreeNode result = new TreeNode();
		if (dev != null && msg.msg.length() >= 12) {
			String trcd = "";
			if (_req != null) {
				trcd = _req._trcd;
			}
			// Starts from the last known state, so keys this frame does not carry keep their
			// previous values.
			status.copy(dev.node("lloc"));
			try {
				status.set("wndst", "0");
				if ((tmp[0] & 1) == 0) {
					status.set("wnd_lf", "0");
				}
				else {
					status.set("wnd_lf", "1");
					status.set("wndst", "1");
				}
				if ((tmp[0] & 2) == 0) {
					status.set("wnd_rf", "0");
				}
				else {
					status.set("wnd_rf", "1");
					status.set("wndst", "1");
				}
				if ((tmp[0] & 4) == 0) {
					status.set("wnd_lb", "0");
				}
				else {
					status.set("wnd_lb", "1");
					status.set("wndst", "1");
				}
				if ((tmp[0] & 8) == 0) {
					status.set("wnd_rb", "0");
				}
				else {
					status.set("wnd_rb", "1");
					status.set("wndst", "1");
				}
				status.set("dorst", "0");
				if ((tmp[0] & 16) == 0) {
					status.set("dor_lf", "0");
				}
				else {
					status.set("dor_lf", "1");
					status.set("dorst", "1");
				}
				if ((tmp[0] & 32) == 0) {
					status.set("dor_rf", "0");
				}
				else {
					status.set("dor_rf", "1");
					status.set("dorst", "1");
				}
				if ((tmp[0] & 64) == 0) {
					status.set("dor_lb", "0");
				}
				else {
					status.set("dor_lb", "1");
					status.set("dorst", "1");
				}
				if ((tmp[0] & 128) == 0) {
					status.set("dor_rb", "0");
				}
				else {
					status.set("dor_rb", "1");
					status.set("dorst", "1");
				}
				if ((tmp[1] & 1) > 0) {
					status.set("trunk", "1");
				}
				else {
					status.set("trunk", "0");
				}
				if ((tmp[1] & 2) > 0) {
					status.set("dor_frn", "1");
				}
				else {
					status.set("dor_frn", "0");
				}
				if ((tmp[1] & 4) > 0) {
					status.set("wnd_top", "1");
				}
				else {
					status.set("wnd_top", "0");
				}
				// The lock bit is inverted: bit 3 clear means lockst "1".
				if ((tmp[1] & 8) == 0) {
					status.set("lockst", "1");
				}
				else {
					status.set("lockst", "0");
				}
				if ((tmp[1] & (32)) > 0) {
					status.set("acc", "1");
				}
				else {
					status.set("acc", "0");
				}
				if ((tmp[1] & (64)) > 0) {
					status.set("eng", "1");
				}
				else {
					status.set("eng", "0");
				}
				// 大灯开关状态
				if ((tmp[2] & 2) > 0) {
					status.set("lig_big", "1");
				}
				else {
					status.set("lig_big", "0");
				}
				// 小灯开关状态
				if ((tmp[2] & 128) > 0) {
					status.set("lig_sml", "1");
				}
				else {
					status.set("lig_sml", "0");
				}
				
				if ((tmp[2] & 64) > 0) {
					_wakeup = 1;
				}
				else {
					_wakeup = 0;
				}
				
				// 应答失败
				if (tmp[3] > 1){
					if (_req != null && CmdHelper.hasSlot(_req._slot)){
						TreeNode res = new TreeNode();
						String code = "TE20" + msg.msg.substring(6, 8);
						MediaUtil.onError(code);
						UtilsField.setRetCode(res, code);
						CmdHelper.sendMessage(_req._slot, 0, res);
						_req = null;
					}else {
						String code = "TE20" + msg.msg.substring(6, 8);
						UtilsTips.showTips(Lang.get("lang.sys.code." + code), "images/cmd_warn.png");
					}
				}
				else if (tmp[4] > 0){
					if (_req != null && CmdHelper.hasSlot(_req._slot)){
						TreeNode res = new TreeNode();
						String code = "TE27" + msg.msg.substring(8, 10);
						MediaUtil.onError(code);
						UtilsField.setRetCode(res, code);
						CmdHelper.sendMessage(_req._slot, 0, res);
						_req = null;
					}else {
						String code = "TE27" + msg.msg.substring(8, 10);
						UtilsTips.showTips(Lang.get("lang.sys.code." + code), "images/cmd_warn.png");
					}
				}else{
					// Without an error, the request completes when the reported state matches the
					// action; for example "303132" completes when any window bit is set. Codes not
					// listed here wait for a reply frame or the timeout.
					if (!trcd.isEmpty()){
						if (trcd.equals("303132") && status.get("wndst").equals("1")){
							UtilsField.setRetCode(result, "000000");
							CmdHelper.sendMessage(_req._slot, 0, result);
							_req = null;
						}
						else if (trcd.equals("303133") && status.get("wndst").equals("0")){
							UtilsField.setRetCode(result, "000000");
							CmdHelper.sendMessage(_req._slot, 0, result);
							_req = null;
						}
						else if (trcd.equals("303110") && status.get("lockst").equals("1")){
							UtilsField.setRetCode(result, "000000");
							CmdHelper.sendMessage(_req._slot, 0, result);
							_req = null;
						}
						else if (trcd.equals("303115") && status.get("lockst").equals("0")){
							UtilsField.setRetCode(result, "000000");
							CmdHelper.sendMessage(_req._slot, 0, result);
							_req = null;
						}
						else if (trcd.equals("303120") && status.get("eng").equals("1")){
							UtilsField.setRetCode(result, "000000");
							CmdHelper.sendMessage(_req._slot, 0, result);
							_req = null;
						}
						else if (trcd.equals("303125") && status.get("eng").equals("0")){
							UtilsField.setRetCode(result, "000000");
							CmdHelper.sendMessage(_req._slot, 0, result);
							_req = null;
						}
						else if (trcd.equals("303130") && status.get("trunk").equals("1")){
							UtilsField.setRetCode(result, "000000");
							CmdHelper.sendMessage(_req._slot, 0, result);
							_req = null;
						}
						else if (trcd.equals("303131") && status.get("trunk").equals("0")){
							UtilsField.setRetCode(result, "000000");
							CmdHelper.sendMessage(_req._slot, 0, result);
							_req = null;
						}
						else if (trcd.equals("303101") && status.get("horn").equals("1")){
							UtilsField.setRetCode(result, "000000");
							CmdHelper.sendMessage(_req._slot, 0, result);
							_req = null;
						}
					}
				}
				// 温度
				if (tmp[5] > 128) {
					status.set("temp", "" + (tmp[5] - 128));
				}
				else {
					status.set("temp", "" + (int) tmp[5]);
				}
				
				// Marks the status as coming from the Bluetooth link before it is forwarded.
				status.set("btst", "1");
				SendTcpStatus.onStatusBt(status);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same decoding and request completion as parserStatus, except that byte 2 bit 64 does not
	 * update _wakeup.
	 */
	public void parserStatusCC(BtMsg msg) {
		TreeNode dev = UtilsField.curdev();
		TreeNode status = new TreeNode();
		char[] tmp = Hex.hex2char(msg.msg);
		TreeNode result = new TreeNode();
		if (dev != null && msg.msg.length() >= 12) {
			String trcd = "";
			if (_req != null) {
				trcd = _req._trcd;
			}
			status.copy(dev.node("lloc"));
			try {
				status.set("wndst", "0");
				if ((tmp[0] & 1) == 0) {
					status.set("wnd_lf", "0");
				}
				else {
					status.set("wnd_lf", "1");
					status.set("wndst", "1");
				}
				if ((tmp[0] & 2) == 0) {
					status.set("wnd_rf", "0");
				}
				else {
					status.set("wnd_rf", "1");
					status.set("wndst", "1");
				}
				if ((tmp[0] & 4) == 0) {
					status.set("wnd_lb", "0");
				}
				else {
					status.set("wnd_lb", "1");
					status.set("wndst", "1");
				}
				if ((tmp[0] & 8) == 0) {
					status.set("wnd_rb", "0");
				}
				else {
					status.set("wnd_rb", "1");
					status.set("wndst", "1");
				}
				status.set("dorst", "0");
				if ((tmp[0] & 16) == 0) {
					status.set("dor_lf", "0");
				}
				else {
					status.set("dor_lf", "1");
					status.set("dorst", "1");
				}
				if ((tmp[0] & 32) == 0) {
					status.set("dor_rf", "0");
				}
				else {
					status.set("dor_rf", "1");
					status.set("dorst", "1");
				}
				if ((tmp[0] & 64) == 0) {
					status.set("dor_lb", "0");
				}
				else {
					status.set("dor_lb", "1");
					status.set("dorst", "1");
				}
				if ((tmp[0] & 128) == 0) {
					status.set("dor_rb", "0");
				}
				else {
					status.set("dor_rb", "1");
					status.set("dorst", "1");
				}
				if ((tmp[1] & 1) > 0) {
					status.set("trunk", "1");
				}
				else {
					status.set("trunk", "0");
				}
				if ((tmp[1] & 2) > 0) {
					status.set("dor_frn", "1");
				}
				else {
					status.set("dor_frn", "0");
				}
				if ((tmp[1] & 4) > 0) {
					status.set("wnd_top", "1");
				}
				else {
					status.set("wnd_top", "0");
				}
				if ((tmp[1] & 8) == 0) {
					status.set("lockst", "1");
				}
				else {
					status.set("lockst", "0");
				}
				if ((tmp[1] & (32)) > 0) {
					status.set("acc", "1");
				}
				else {
					status.set("acc", "0");
				}
				if ((tmp[1] & (64)) > 0) {
					status.set("eng", "1");
				}
				else {
					status.set("eng", "0");
				}
				// 大灯开关状态
				if ((tmp[2] & 2) > 0) {
					status.set("lig_big", "1");
				}
				else {
					status.set("lig_big", "0");
				}
				// 小灯开关状态
				if ((tmp[2] & 128) > 0) {
					status.set("lig_sml", "1");
				}
				else {
					status.set("lig_sml", "0");
				}
				// 应答失败
				if (tmp[3] > 1){
					if (_req != null && CmdHelper.hasSlot(_req._slot)){
						TreeNode res = new TreeNode();
						String code = "TE20" + msg.msg.substring(6, 8);
						MediaUtil.onError(code);
						UtilsField.setRetCode(res, code);
						CmdHelper.sendMessage(_req._slot, 0, res);
						_req = null;
					}else {
						String code = "TE20" + msg.msg.substring(6, 8);
						UtilsTips.showTips(Lang.get("lang.sys.code." + code), "images/cmd_warn.png");
					}
				}
				else if (tmp[4] > 0){
					if (_req != null && CmdHelper.hasSlot(_req._slot)){
						TreeNode res = new TreeNode();
						String code = "TE27" + msg.msg.substring(8, 10);
						MediaUtil.onError(code);
						UtilsField.setRetCode(res, code);
						CmdHelper.sendMessage(_req._slot, 0, res);
						_req = null;
					}else {
						String code = "TE27" + msg.msg.substring(8, 10);
						UtilsTips.showTips(Lang.get("lang.sys.code." + code), "images/cmd_warn.png");
					}
				}else{
					if (!trcd.isEmpty()){
						if (trcd.equals("303132") && status.get("wndst").equals("1")){
							UtilsField.setRetCode(result, "000000");
							CmdHelper.sendMessage(_req._slot, 0, result);
							_req = null;
						}
						else if (trcd.equals("303133") && status.get("wndst").equals("0")){
							UtilsField.setRetCode(result, "000000");
							CmdHelper.sendMessage(_req._slot, 0, result);
							_req = null;
						}
						else if (trcd.equals("303110") && status.get("lockst").equals("1")){
							UtilsField.setRetCode(result, "000000");
							CmdHelper.sendMessage(_req._slot, 0, result);
							_req = null;
						}
						else if (trcd.equals("303115") && status.get("lockst").equals("0")){
							UtilsField.setRetCode(result, "000000");
							CmdHelper.sendMessage(_req._slot, 0, result);
							_req = null;
						}
						else if (trcd.equals("303120") && status.get("eng").equals("1")){
							UtilsField.setRetCode(result, "000000");
							CmdHelper.sendMessage(_req._slot, 0, result);
							_req = null;
						}
						else if (trcd.equals("303125") && status.get("eng").equals("0")){
							UtilsField.setRetCode(result, "000000");
							CmdHelper.sendMessage(_req._slot, 0, result);
							_req = null;
						}
						else if (trcd.equals("303130") && status.get("trunk").equals("1")){
							UtilsField.setRetCode(result, "000000");
							CmdHelper.sendMessage(_req._slot, 0, result);
							_req = null;
						}
						else if (trcd.equals("303131") && status.get("trunk").equals("0")){
							UtilsField.setRetCode(result, "000000");
							CmdHelper.sendMessage(_req._slot, 0, result);
							_req = null;
						}
						else if (trcd.equals("303101") && status.get("horn").equals("1")){
							UtilsField.setRetCode(result, "000000");
							CmdHelper.sendMessage(_req._slot, 0, result);
							_req = null;
						}
					}
				}
				// 温度
				if (tmp[5] > 128) {
					status.set("temp", "" + (tmp[5] - 128));
				}
				else {
					status.set("temp", "" + (int) tmp[5]);
				}
				
				status.set("btst", "1");
				SendTcpStatus.onStatusBt(status);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Takes one frame from buf and dispatches it by type. BB goes to status parsing, EE to the
	 * validation result, and CC/DD to completion of the pending request. Any other type completes
	 * the request only on a null sequence with type "12", or on a matching trsq.
	 */
	public void onMessage() {
		BtMsg msg = new BtMsg();
		TreeNode result = new TreeNode();
		if (getResponse(msg)) {
			if (msg.trcd == null || msg.type == null) {
			}
			else if (msg.type.equals("BB")) {
				// 状态
				parserStatus(msg);
			}
			else if (msg.type.equals("EE")) {
				// Only a payload beginning "01" validates the link; any other EE payload leaves
				// the mode unchanged.
				if (msg.msg.length() >= 2 && msg.msg.substring(0, 2).equals("01")) {
					btmode = MODE_VALID;
					UtilsField.updateBtSt();
				}
			}
			else if (msg.type.equals("CC") || msg.type.equals("DD")) {
				// Held so that sendCmd cannot replace _req while it is being answered.
				_cmdlock.lock();
				if (_req != null) {
					// parseMsg copies the type into trcd, so here trcd is "CC" or "DD" and the
					// else branch answers the request in the same way.
					if (_req._seq == null && msg.trcd.equals("35")) {
						if (_req._hbs != null){
							_req._hbs.sendEmptyMessage(0);
						}
						_req._bleparm = "suc";
						result.clear();
						UtilsField.setRetCode(result, "000000");
						CmdHelper.sendMessage(_req._slot, 0, result);
						_req = null;	
						// 关闭等待框
						UtilsDialog.hideWaiting();
					}else {
						if (_req._hbs != null){
							_req._hbs.sendEmptyMessage(0);
						}
						_req._bleparm = "suc";
						result.clear();
						UtilsField.setRetCode(result, "000000");
						CmdHelper.sendMessage(_req._slot, 0, result);
						_req = null;	
						// 关闭等待框
						UtilsDialog.hideWaiting();
					}
				}
				_cmdlock.unlock();
			}
			else {
				_cmdlock.lock();
				if (_req != null) {
					// Always taken after _cmdlock; keep that order wherever both locks are used.
					_seqlock.lock();
					if (_req._seq == null && msg.trcd.equals("12")) {
						if (_req._hbs != null){
							_req._hbs.sendEmptyMessage(0);
						}
						_req._bleparm = "suc";
						result.clear();
						UtilsField.setRetCode(result, "000000");
						CmdHelper.sendMessage(_req._slot, 0, result);
						_req = null;		
						// 关闭等待框
						UtilsDialog.hideWaiting();
					}
					else {
						if (_req._seq.equals(msg.trsq)) {
							if (_req._hbs != null){
								_req._hbs.sendEmptyMessage(0);
							}
							_req._bleparm = "suc";
							result.clear();
							UtilsField.setRetCode(result, "000000");
							CmdHelper.sendMessage(_req._slot, 0, result);
							_req = null;	
							// 关闭等待框
							UtilsDialog.hideWaiting();
						}
					}
					_seqlock.unlock();
				}
				_cmdlock.unlock();
			}
		}
	}

	/**
	 * Cuts the first mlen characters off buf as one frame and resets mlen before parsing. It
	 * returns false when buf is shorter than mlen.
	 */
	@Override
	public boolean getResponse(BtMsg msg) {
		
		if (buf.length() >= mlen) {
			String recv = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			return parseMsg(recv, msg);
		}
		else {
			return false;
		}
	}

	/**
	 * Frame layout: characters 0-3 are the 55AA header, 4-5 the type and the rest the payload,
	 * since onReceive already excluded 0D0A. Anything shorter than 6 characters is rejected, and
	 * trcd is set equal to the type.
	 */
	public boolean parseMsg(String tmp, BtMsg msg) {
		if (tmp.length() < 6) {
			return false;
		}
		if (chkRsp(tmp)) {
			try {
				msg.type = tmp.substring(4, 6);
				msg.msg = tmp.substring(6);
				msg.trcd = msg.type;
				return true;
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			return true;
		}

		return false;
	}

	/**
	 * Cancels and drops the timer; disconnect calls this.
	 */
	@Override
	public void clear() {
		if (_timer != null){
			_timer.cancel();
			_timer = null;
		}
	}

	/**
	 * Runs the tick synchronously on the caller's thread.
	 */
	@Override
	public void checkThread() {
		runThread();
	}

	/**
	 * Periodic tick. While connected, it retries validation, reads RSSI and sends wakeup frames
	 * according to _validseq. It then times out the pending request with EC0177 when more than
	 * 5000 ms have passed since the last sendCmd, or when the request's own _expire minus 3 has
	 * passed.
	 */
	private void runThread() {
		_stimer = System.currentTimeMillis();
		if (BluetoothControl.isConnected()) {
			if (btmode < MODE_VALID || btrand.length() != 32) {
				_validseq++;
				if (_validseq % 4 == 0) {
					sendValid();
				}
			}
			if (_validseq % 2 == 0) {
                BluetoothControl.onReadRemoteRssi();
			}

			if (_validseq % 2 == 0) {
				// 唤醒透传模块
				if (_wakeup == 0 && btmode >= MODE_VALID) {
					sendWakeup();
				}
			}
		}

		try {
			if (_req != null) {
				// 超时
				if (_stimer > _thtime) {
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req = null;
				}
				else if (_stimer > _req._expire - 3) {
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req = null;
				}
			}
		} catch (Exception e) {
			UtilsDialog.hideWaiting();
		}
	}

	/**
	 * Wraps a type and payload in the frame header and terminator; for example ("34","") gives
	 * "55AA340D0A".
	 */
	public String getCmd(String ftype, String cmd, boolean encode) {
		UtilsField.btkey(null);
		return "55AA" + ftype + cmd + "0D0A";
	}

	// 读取时间戳
	public String cmdTimer() {
		// Type 34 frame with an empty payload: "55AA340D0A".
		return getCmd("34", "", btencode);
	}

	// 校验密码
	public String cmdValid() {
		// With an empty password this is "55AA330D0A"; otherwise the password sits between the
		// type and the terminator.
		return getCmd("33", this._paswd, btencode);
	}

	// 位置上传
	public String cmdBeacon(String msg) {
		// The message is placed in the payload exactly as given, with no length or checksum added.
		return getCmd("39", msg, btencode);
	}

}
