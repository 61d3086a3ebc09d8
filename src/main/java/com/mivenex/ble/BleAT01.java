/*
 * Runs a Bluetooth LE link to a vehicle device and turns app requests into framed, optionally
 * AES-encrypted commands. On connect, setConnect puts the shared static btmode into the handshake.
 * A device packet supplies the XOR value _cncc, the masked six-character password is sent, and a
 * later reply moves btmode to MODE_VALID, after which a baud check runs. sendCmd builds frames
 * with getCmd and keeps the one pending request in _req. Incoming hex text piles up in buf:
 * onReceive cuts it into packets of length mlen, and onMessage (through getResponse and parseMsg)
 * completes _req. runThread, reached through checkThread, resends validation, polls RSSI and fails
 * _req once it times out.
 */
package com.mivenex.ble;

import android.os.Message;
import android.os.SystemClock;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleAT01 extends IBleCmd {
	/**
	 * Received hex text kept across onReceive calls; getResponse removes mlen characters from its
	 * front for each packet.
	 */
	String buf;
	public static boolean btencode = true;				//是否采用加密
	/**
	 * Padding appended to every command body before it is cut to 30 characters in getCmd.
	 */
	final String gsFill = "00000000000000000000000000000000";
	/**
	 * Frame counter shared by all instances; getCmd raises it once per frame and wraps it to 0
	 * after 0xff, so it stays within 0..255.
	 */
	static int gsSequence = 0;
	static String _bt_mod_name = "";
    /**
     * Holds sendCmd's build-and-send steps together; both exit paths release it.
     */
    private Lock _cmdlock = new ReentrantLock();
	/**
	 * The only pending request: a matching reply, a timeout or an unready link sets it to null,
	 * and a new sendCmd replaces it.
	 */
	CmdRequest  _req;
    private Timer _timer;
    /**
     * True only in MODE_VALID itself, so the baud states MODE_BAUD and MODE_BAUD_SET count as
     * connected but not valid.
     */
    public boolean isValid() { return btmode == MODE_VALID; }
	public boolean isConnect() { return btmode != MODE_UNKNOWN; }					// 获取蓝牙连接状态

	/**
	 * Order matters: the code tests btmode < MODE_VALID for "handshake not finished" and >=
	 * MODE_VALID for "handshake done or baud check running".
	 */
	static final int MODE_UNKNOWN  = 0;
	static final int MODE_GET_RAND = 1;
	static final int MODE_SET_RAND = 2;
	static final int MODE_VALID  = 3;
	static final int MODE_BAUD = 4;
	static final int MODE_BAUD_SET = 5;
	private long _stimer;
	/**
	 * Deadline for the pending request, 5 seconds after sendCmd; runThread compares _stimer with
	 * it.
	 */
	long _thtime;
	/**
	 * Tick counter that runThread raises only while the handshake is unfinished; it paces
	 * validation resends and RSSI reads.
	 */
	private int _validseq;
	/**
	 * XOR value from the device's handshake packet; it masks every byte of the password, reset and
	 * password-change frames.
	 */
	char    _cncc;

	long _stime;

	String _uuid;					// 客户端蓝牙MAC
	/**
	 * After app_send_pss this holds the password characters, which app_send_pssmod reads as its
	 * first six values.
	 */
	char[] _mac = new char[6];
	String _baud = "";
	static String btrand = "";		// 蓝牙随机码
	static int btmode = MODE_UNKNOWN;		// 蓝牙状态, 取值见 MODE_*
	/**
	 * 0 means no packet header has been recognised yet; onReceive sets 6 or 18 once a header is
	 * found, and getResponse resets it to 0.
	 */
	int mlen = 0;		// 报文长度
	/**
	 * Counts connects made without a handshake success; onMessage resets it to 0 once btrand is
	 * accepted.
	 */
	int _recheck = 0;	// 蓝牙密码错误
	String _setpaswd;		// 临时密码
	String _paswd;			// 通讯密钥

	/**
	 * Sends only when the handshake is valid and the link is up; otherwise it answers req._hb at
	 * once with what = 0 and a return-code node, then drops _req. Clearing req._seq lets getCmd
	 * fill it from the new sequence number.
	 */
	public void sendCmd(CmdRequest req) {
		checkThread();
		if ( btmode == MODE_VALID && BluetoothControl.isConnected() ) {
			_cmdlock.lock();
			_req = req;
			req._seq = "";
			String cmd = getCmd(req._trcd, req._keys);
			_stime = System.currentTimeMillis();
			_thtime = _stime + 5000;		// 5秒超时
			// Several getCmd branches send their control frames themselves and return an empty
			// frame, so nothing more is sent here.
			if ( cmd.isEmpty() ) {
				_cmdlock.unlock();
				return;
			}
			BluetoothControl.sendCfg(cmd);
			_cmdlock.unlock();
			return;
		}
		// 蓝牙未就绪时直接回应
		if ( req._hb != null ) {
			TreeNode nd = new TreeNode();
			UtilsField.setRetCode(nd, "");
			Message ms = new Message();
			ms.what = 0;
			ms.obj = nd.toJson();
			req._hb.sendMessage(ms);
		}
		_req = null;
	}

	// 蓝牙密码为6位固定长度
	int getkey() {
		String tkey = UtilsField.btkey();
		String ss;
		TreeNode dev = UtilsField.curdev();
		_uuid = UtilsUUID.getClientBtMac();
		_paswd = "";
		String pw = UtilsApp.gsAppCfg().get("");
		if ( pw.equals("") && !UtilsBt.getBlePaswd().isEmpty() ) {
			if ( dev != null ) {
				ss = String.format("%s", dev.get(""));
				_paswd = ss;
				if ( ss.equals("") ) {
					_paswd = "";
				}
			}
		} else if ( pw.equals("") &&  !tkey.isEmpty() ) {
			ss = tkey.substring(0, 28);
			_paswd = String.format("%s", ss);
		} else if ( pw.equals("") &&  !UtilsBt.getBlePaswd().isEmpty() ) {		// 蓝牙密码
			ss = UtilsBt.getBlePaswd().substring(0, 14) + UtilsUUID.getClientBtMac();
			_paswd = String.format("%s", ss);
		}
		if ( _paswd.isEmpty() ) _paswd = "888888";
		return 0;
	}

	//获取MAC
	char app_get_cnt_mac(char[] src, int len, char[] dst ) {
		getkey();	// key
		if ( len == 3 ) {
			_cncc = (char) (src[0] ^ 'Y');
			return _cncc;
		}
		return 0;
	};

	//发送密码验证
	void app_send_pss(char[] cnc, char reset) {
		char[] sjb_buf = new char[8];
		if (_paswd.length() < 6) {
			getkey();
		}
		_mac = _paswd.toCharArray();
		try {
			sjb_buf[0]= 0xef;
			sjb_buf[1]= 0xc4;
			sjb_buf[2]= (char) (_mac[0] ^ _cncc);
			sjb_buf[3]= (char) (_mac[1] ^ _cncc);
			sjb_buf[4]= (char) (_mac[2] ^ _cncc);
			sjb_buf[5]= (char) (_mac[3] ^ _cncc);
			sjb_buf[6]= (char) (_mac[4] ^ _cncc);
			sjb_buf[7]= (char) (_mac[5] ^ _cncc);
			BluetoothControl.sendCtrl(Hex.char2hex(sjb_buf));
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	};

	//复位通信密钥
	void app_send_reset(String curmac) {
		char[] cur = new char[12];
		char[] mac = Hex.hex2char(curmac);
		cur[0] = 0xef;
		cur[1] = 0xca;
		cur[2] = (char)(mac[0] ^ _cncc);
		cur[3] = (char)(mac[1] ^ _cncc);
		cur[4] = (char)(mac[2] ^ _cncc);
		cur[5] = (char)(mac[3] ^ _cncc);
		cur[6] = (char)(mac[4] ^ _cncc);
		cur[7] = (char)(mac[5] ^ _cncc);
		cur[8] = 0xc1;
		cur[9] = 0xc2;
		cur[10] = 0x01;
		cur[11] = 0xa1;
		BluetoothControl.sendCtrl(Hex.char2hex(cur));
	};

	//修改MAC地址与密码
	void app_send_pssmod(char[] pwd) {
		// 1 将MAC 与 密码转换为字节流
		// 2 异或后字节流:
		char[] cmd_buf = new char[14];
		cmd_buf[0] = 0xee;
		cmd_buf[1] = 0xc5;
		//		修改密码
		//		[Mac][Pass]
		cmd_buf[2] = ((char) (_mac[0]^ _cncc));
		cmd_buf[3] = ((char) (_mac[1]^ _cncc));
		cmd_buf[4] = ((char) (_mac[2]^ _cncc));
		cmd_buf[5] = ((char) (_mac[3]^ _cncc));
		cmd_buf[6] = ((char) (_mac[4]^ _cncc));
		cmd_buf[7] = ((char) (_mac[5]^ _cncc));
		cmd_buf[8] = ((char) (pwd[0]^ _cncc));
		cmd_buf[9] = ((char) (pwd[1]^ _cncc));
		cmd_buf[10] = ((char) (pwd[2]^ _cncc));
		cmd_buf[11] = ((char) (pwd[3]^ _cncc));
		cmd_buf[12] = ((char) (pwd[4]^ _cncc));
		cmd_buf[13] = ((char) (pwd[5]^ _cncc));
		BluetoothControl.sendCtrl(Hex.char2hex(cmd_buf));
	}

	//波特率设置
	void app_send_baud_set(String mx) {
		// The mode is set before sending so that onReceive handles the reply in its MODE_BAUD_SET
		// branch.
		btmode = MODE_BAUD_SET;
		BluetoothControl.sendCtrl(Hex.char2hex(new char[]{}) + mx);
	}
	void app_send_baud_get() {
		// MODE_BAUD makes onReceive compare the baud the device reports with _baud.
		btmode = MODE_BAUD;
		BluetoothControl.sendCtrl(Hex.char2hex(new char[]{}));
	}

	/**
	 * Does nothing when idle or once btmode >= MODE_VALID. During the handshake, a null _paswd
	 * (cleared by setConnect or a failed reply) sends a plain control frame instead of the masked
	 * password. When runThread calls back in here, the recursion is bounded: the nested runThread
	 * raises _validseq off the multiple of 4.
	 */
	public synchronized void sendValid() {
		if ( btmode >= MODE_VALID || btmode == MODE_UNKNOWN ) {
		} else {
			if ( _paswd == null ) {
				BluetoothControl.sendCtrl("");
			} else {
				app_send_pss(Hex.hex2char(_paswd), _cncc);
			}
		}
		checkThread();
	}

	public void setConnect(boolean status) {
		// Disconnect resets the mode and cancels the timer before the status display is updated.
		if ( !status ) {
			btmode = MODE_UNKNOWN;
			clear();
			UtilsField.updateBtSt();
			return;
		}
		_paswd = null;
		btmode = MODE_GET_RAND;
		checkThread();
		sendValid();
		// The third connect without success (_recheck reaches 3) clears the stored and current
		// password.
		_recheck++;
		if ( _recheck > 2 ) {		  // 密码错误时会有通讯密码错误
			UtilsBt.setPaswd("");
			_paswd = "";
		}
		UtilsField.updateBtSt();
	}

	/**
	 * Returns true only when a handshake reply switches to MODE_VALID; then any framed data stays
	 * in buf for the next call. Otherwise it extracts every complete packet in buf and returns
	 * false.
	 */
	public boolean onReceive(String res) {		// 接收蓝牙返回信息
		buf += res;
		if ( btmode < MODE_VALID ) { // 未同步
			if ( res.contains("") ) {
				btmode = MODE_VALID;
				UtilsField.updateBtSt();
				app_send_baud_get();
				return true;
			} else if ( res.contains("") ) {
				_paswd = null;
			}
		} else if ( btmode == MODE_BAUD ) {
			if ( buf.contains("") ) {
				// Drops everything before the baud marker so that characters 4 to 6 hold the
				// reported baud.
				buf = buf.substring(buf.indexOf(""));
				if (buf.length() >= 6) {
					if (!buf.substring(4, 6).equals(_baud)) {
						app_send_baud_set(_baud);
					} else {
						btmode = MODE_VALID;
					}
				}
			}
		} else if ( btmode == MODE_BAUD_SET ) {
			if ( buf.contains("") ) {
				BluetoothControl.sendCtrl("");
			}
		}
		while ( buf.length() >= 4 ) {
			// With a header already recognised, it waits for the rest of the packet instead of
			// rescanning.
			if (mlen > 0 && (buf.startsWith("") || buf.startsWith("")) ) {
				if ( buf.length() < mlen ) {
					return false;
				}
			} else {
				while ( buf.length() >= 4 ) {
					if ( buf.substring(0, 2).equals("") &&
							buf.substring(2, 4).equals("")) {
						mlen = 6;
						break;
					} else if ( buf.substring(0, 2).equals("") &&
							buf.substring(2, 4).equals("")) {
						mlen = 18;
						break;
					} else {
						// Skips one byte (two hex characters) at a time until a known header lines
						// up at the front.
						buf = buf.substring(2);
					}
				}
			}
			if ( mlen <= 0  ) {
				continue;
			}
			if ( buf.length() < mlen ) {
				break;
			}
			onMessage();
		}
		return false;
	}

	/**
	 * Returns early when there is no current device or the message has fewer than 10 characters.
	 */
	public void parserStatus(BtMsg msg) {						// 获取车辆状态
		TreeNode dev = UtilsField.curdev();
		if (dev == null) return;
		if (msg.msg.length() < 10) return;
	}

	/**
	 * Accepts every packet, so parseMsg rejects only packets under four characters.
	 */
	public boolean chkRsp(String msg) {
		return true;
	}

	/**
	 * Handles one packet taken from buf. A handshake packet yields _cncc and triggers sendValid. A
	 * password reply either falls back to MODE_SET_RAND or stores btrand and marks the link valid.
	 * Other replies complete _req by notifying _hbs, sending return code "000000" to its slot,
	 * playing the command sound and clearing _req.
	 */
	public void onMessage() {
		BtMsg btMsg = new BtMsg();
		TreeNode node = new TreeNode();
		if ( !getResponse(btMsg) || btMsg.trcd == null || btMsg.type == null ) {	// 无效消息
			return;
		}
		if ( btMsg.type.equals("") ) {
			// Skips the sequence and type characters. The length is always passed as 3, so _cncc
			// always comes from the first decoded value.
			app_get_cnt_mac(Hex.hex2char(btMsg.pack.substring(4)), 3, null);
			sendValid();
		} else if ( btMsg.type.equals("") ) {		// 操作回应
			if ( _req == null ) {
				return;
			}
			String trcd = _req._trcd;
			if ( _req._hbs != null ) {
				_req._hbs.sendEmptyMessage(0);
			}
			if (trcd.equals("") && btMsg.msg.substring(6,8).equals("")) {
				_req._bleparm = "";
				node.clear();
				UtilsField.setRetCode(node, "000000");
				CmdHelper.sendMessage(_req._slot, 0, node);
				MediaUtil.onCommand(_req._trcd);
				_req = null;
				UtilsDialog.hideWaiting();
			} else if (trcd.equals("") && btMsg.msg.substring(8,10).equals("")) {
				_req._bleparm = "";
				node.clear();
				UtilsField.setRetCode(node, "000000");
				CmdHelper.sendMessage(_req._slot, 0, node);
				MediaUtil.onCommand(_req._trcd);
				_req = null;
			} else if (trcd.equals("") && btMsg.msg.substring(2,4).equals("")) {
				_req._bleparm = "";
				node.clear();
				UtilsField.setRetCode(node, "000000");
				CmdHelper.sendMessage(_req._slot, 0, node);
				MediaUtil.onCommand(_req._trcd);
				_req = null;
				UtilsDialog.hideWaiting();
			}
		} else if ( btMsg.type.equals("") ) {		// 密码错误 使用默认密码重新获取
			if ( btMsg.msg.substring(0, 2).equals("") ) {
				UtilsBt.setPaswd("");
				_paswd = "";
				btmode = MODE_SET_RAND;
			} else {
				// The sequence plus the message body becomes the AES mask that getCmd uses for
				// every frame once the link is valid.
				btrand = btMsg.trsq + btMsg.msg;
				btmode = MODE_VALID;
				UtilsField.updateBtSt();
				_recheck = 0;
			}
		} else if ( _req != null ) {
			if ( _req._seq == null && btMsg.trcd.equals("") ) {
				if ( _req._hbs != null ) {
					_req._hbs.sendEmptyMessage(0);
				}
				_req._bleparm = "";
				node.clear();
				UtilsField.setRetCode(node, "000000");
				CmdHelper.sendMessage(_req._slot, 0, node);
				MediaUtil.onCommand(_req._trcd);
				_req = null;
				UtilsDialog.hideWaiting();
			} else if ( _req._seq.equals(btMsg.trsq) ) {
				if ( _req._hbs != null ) {
					_req._hbs.sendEmptyMessage(0);
				}
				_req._bleparm = "";
				node.clear();
				UtilsField.setRetCode(node, "000000");
				CmdHelper.sendMessage(_req._slot, 0, node);
				MediaUtil.onCommand(_req._trcd);
				_req = null;
				UtilsDialog.hideWaiting();
			} else if ( btMsg.trcd.equals("") ) {
				if ( _req._hbs != null ) {
					_req._hbs.sendEmptyMessage(0);
				}
				_req._bleparm = "";
				node.clear();
				UtilsField.setRetCode(node, "000000");
				CmdHelper.sendMessage(_req._slot, 0, node);
				MediaUtil.onCommand(_req._trcd);
				_req = null;
				UtilsDialog.hideWaiting();
			}
		}
	}

	/**
	 * Cuts one packet off buf and resets mlen so the next pass looks for a new header. When mlen
	 * is 0 the packet is empty and parseMsg returns false.
	 */
	public boolean getResponse(BtMsg msg) {
		if ( buf.length() >= mlen ) {
			String packet = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			return parseMsg(packet, msg);
		}
		return false;
	}

	/**
	 * Splits the packet into the first two characters (trsq), the next two (type, copied to trcd)
	 * and the rest (msg). It returns true for any packet of at least four characters, even after a
	 * caught exception.
	 */
	public boolean parseMsg( String packet, BtMsg btMsg) {
		if ( packet.length() >= 4 ) {
			if ( !chkRsp(packet) ) 		return false;
			try {
				btMsg.pack = packet;
				btMsg.type = packet.substring(2, 4);
				btMsg.trsq = packet.substring(0, 2);
				btMsg.trcd = btMsg.type;
				btMsg.msg = packet.substring(4);
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

	public void clear() {
		if ( _timer != null ) {
			_timer.cancel();
			_timer = null;
		}
	}

	public void checkThread() {
		runThread();
	}

	/**
	 * While the link is up and the handshake is unfinished, every fourth tick resends validation.
	 * RSSI is read on even ticks, but _validseq stops changing after MODE_VALID, so from then on
	 * RSSI is read on every tick or on none. The pending request fails when the 5-second deadline
	 * passes or when less than 3 ms of its _expire time remain.
	 */
	private void runThread() {
		_stimer = System.currentTimeMillis();
		if ( BluetoothControl.isConnected() ) {
			if ( btmode < MODE_VALID ) {
				_validseq++;
				if ( _validseq % 4 == 0 ) {
					sendValid();
				}
			}
			if ( _validseq%2 == 0 ) {
				BluetoothControl.onReadRemoteRssi();
			}
		}
		try {
			if (_req != null) {
				if (_stimer > _thtime) {
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "");	//超时出错
					_req = null;
				} else if (_stimer > _req._expire - 3) {
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "");	//超时出错
					_req = null;
				}
			}
		} catch (Exception e) {
			UtilsDialog.hideWaiting();
			e.printStackTrace();
		}
	}

	// current ble command set

	public String getCmd(String ftype, String cmd, boolean encode) {
		String frame = "";
		String body;
		String key;
		String mask;
		UtilsField.btkey(null);
		gsSequence++;
		if ( gsSequence > 0xff ) {
			gsSequence = 0;
		}
		body = cmd + gsFill;		// 补齐到30位
		body = body.substring(0, 30);
		// Only the first frame built for a request records its sequence, which onMessage later
		// compares.
		if ( _req != null && _req._seq.isEmpty() ) {
			_req._seq = String.format("", gsSequence);
		}
		if (encode) {
			if (btmode < MODE_VALID) {
				frame = String.format("", ftype, gsSequence, body);
			} else {
				frame = String.format("", ftype, gsSequence, body);
			}
		} else {
			frame = String.format("", ftype, gsSequence, body);
		}
		char[] pac = Hex.hex2char(frame);
		int crc = 0;
		for ( char xc : pac ) {
			crc += xc;
		}
		crc %= 256;
		if (encode) {
			key = String.format("", gsSequence, body);
			// Before validation the mask comes from BluetoothControl, afterwards from btrand; it
			// is stored through SpUtil immediately before encrypt is called.
			mask = btmode < MODE_VALID ? BluetoothControl.getMask() : btrand;
			SpUtil.getInstance().setBtKey(mask);
			body = AESEbcHelper.encrypt(key);
			if (btmode < MODE_VALID) {
				frame = String.format("", ftype, body);
			} else {
				frame = String.format("", ftype, body);
			}
		} else {
			frame = String.format("", ftype, gsSequence, body);
		}
		frame = String.format("", frame, crc);
		return frame;
	}

	public String cmdTimer() {			// 获取时间
		return getCmd("", "", btencode);
	}

	public String cmdValid() {			// 使用密匙开锁
		return getCmd("", _paswd, btencode);
	}
	public String cmdBeacon(String pw) {
		return getCmd("", pw, btencode);
	}

	public String cmdLock(String pw) {
		return getCmd("", pw, btencode);
	}

	public String cmdUnLock(String pw) {
		return getCmd("", pw, btencode);
	}

	public String cmdTrunkOpen() {
		return getCmd("", "", btencode);
	}

	public String cmdTrunkClose() {
		return getCmd("", "", btencode);
	}

	public String cmdStart(String pw) {
		String dn = "";
		TreeNode nd = UtilsField.curdev();
		if ( nd != null ) {
			nd.get("");
			dn = String.format("", nd.getInt(""));
		}
		pw = pw + (dn.equals("") ? "" : dn);
		return getCmd("", pw, btencode);
	}

	public String cmdStop(String pw) {
		return getCmd("", pw, btencode);
	}

	public String cmdPainc() {
		return getCmd("", "", btencode);
	}

	public String getValid() {
		return cmdValid();
	}

	public int bleUnLock() {
		return 0;
	}
	public int bleLock() {
		return 0;
	}

	/**
	 * Returns 0 without sending when the link is not valid or there is no current device.
	 * Otherwise it builds a request that expires after the server timeout, chooses one of two
	 * transaction codes from a device field and flips that field, sends it, plays a sound and
	 * returns 1.
	 */
	public int bleShake() {
		TreeNode nd = UtilsField.curdev();
		if ( !isValid() || nd == null )		return 0;
		CmdRequest cr = new CmdRequest();
		cr._keys = new TreeNode();
		cr._ip = Server.getIp();
		cr._domain = Server.getDomain();
		cr._domain2 = Server.getDomain2();
		cr._domain3 = Server.getDomain3();
		cr._port = Server.getPortCmd();
		cr._timeout = Server.getTimeout();
		cr._expire = System.currentTimeMillis() + cr._timeout;
		cr._tmsend = System.currentTimeMillis();
		cr._slot = -1;
		cr._mode = 1;
		if ( nd.get("").equals("") ) {
			cr._trcd = "";
			nd.set("", "");
		} else {
			cr._trcd = "";
			nd.set("", "");
		}
		sendCmd(cr);
		MediaUtil.onMP("", MyApplication.getInstance(), 1);
		return 1;
	}
	//其他调用
	public void initFirmUpdate(OnBleMsg hd, int ecu) {

	}

	public void sendFirm(String msg) {

	}

	public void sendFirmUpdate(String body) {

	}

	public void sendFirmCheck(String check) {

	}

	public void sendFirmInfo(String msg) {

	}

	/**
	 * Maps a transaction code to a frame for sendCmd to send. Some branches instead send control
	 * frames directly, sleeping 100 ms and then 800 or 900 ms between them, which blocks the
	 * calling thread. Those branches return an empty frame.
	 */
	public String getCmd(String trcd, TreeNode keys) {
		UtilsField.curdev();
		if ( trcd.equals("") ) {
			BluetoothControl.sendCtrl("");
			try {
				SystemClock.sleep(100);
				BluetoothControl.sendCtrl("");
				SystemClock.sleep(800);
				BluetoothControl.sendCtrl("");
			} catch (Exception e) {
			}
			return "";
		} else if ( trcd.equals("") ) {
			return cmdTrunkClose();
		} else if ( trcd.equals("") ) {
			return cmdStop("");
		} else if ( trcd.equals("") ) {
			return cmdStart("");
		} else if ( trcd.equals("") ) {
			app_send_reset("");
			return cmdPainc();
		} else if ( trcd.equals("") ) {
			return cmdStart("");
		} else if ( trcd.equals("") ) {
			BluetoothControl.sendCtrl("");
			try {
				SystemClock.sleep(100);
				BluetoothControl.sendCtrl("");
				SystemClock.sleep(900);
				BluetoothControl.sendCtrl("");
			} catch (Exception e) {
			}
			return "";
		} else if ( trcd.equals("") ) {
			BluetoothControl.sendCtrl("");
			try {
				SystemClock.sleep(100);
				BluetoothControl.sendCtrl("");
				SystemClock.sleep(800);
				BluetoothControl.sendCtrl("");
			} catch (Exception e) {
			}
			return "";
		} else if ( trcd.equals("") ) {
			BluetoothControl.sendCtrl("");
			try {
				SystemClock.sleep(100);
				BluetoothControl.sendCtrl("");
			} catch (Exception e) {
			}
			return "";
		} else if ( trcd.equals("") ) {
			BluetoothControl.sendCtrl("");
			try {
				SystemClock.sleep(100);
				BluetoothControl.sendCtrl("");
			} catch (Exception e) {
			}
			return "";
		} else if ( trcd.equals("") ) {
			return cmdBeacon("");
		} else if ( trcd.equals("") ) {
			return cmdBeacon("");
		} else if ( trcd.equals("") ) {
			BluetoothControl.sendCtrl("" + Hex.bytesToHex(keys.get("").getBytes()));
			return "";
		} else if ( trcd.equals("") ) { // 修改蓝牙密码
			String prd = UtilsApp.gsAppCfg().get("");
			// When the current BLE password does not match the one derived from keys, it reports
			// the failure through ctrlAction and sends nothing. Otherwise it keeps the new
			// password in _setpaswd and frames it after the configured prefix.
			if ( !UtilsBt.getBlePaswd().equals(UtilsBt.getPaswd(keys.get(""))) ) {
				UtilsDialog.hideWaiting();
				CmdHelper.ctrlAction("", -1, "");
				return "";
			}
			_setpaswd = UtilsBt.getPaswd(keys.get(""));
			return getCmd("", prd + _setpaswd, btencode);
		}
		return "";
	}

}
