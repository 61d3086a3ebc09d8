/*
 * Runs a Bluetooth session with a device and exchanges hex-string packets with it. setConnect
 * resets the handshake and calls sendValid. onReceive then moves the static btmode through the
 * password and baud steps, adds incoming text to buf, and cuts it into packets of mlen characters
 * that pass through onMessage, getResponse and parseMsg. Status packets fill a lock-state node and
 * complete the pending request held in _req. Outgoing packets get a sequence number and a checksum
 * in getCmd and are posted to BluetoothControl on the main looper after fixed delays; each
 * checkThread call resends validation and expires _req.
 */
package com.mivenex.ble;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.ConnTcpStatus;
import com.mivenex.Cmd.IAction;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleAT03 extends IBleCmd{
	/**
	 * The order of these values matters: code tests btmode < MODE_VALID, so MODE_GET_RAND and
	 * MODE_SET_RAND mean the handshake is still running, and the two baud states come after
	 * validation.
	 */
	static final int MODE_UNKNOWN = 0;
	static final int MODE_GET_RAND = 1;
	static final int MODE_SET_RAND = 2;
	static final int MODE_VALID = 3;
	static final int MODE_BAUD = 4;
	static final int MODE_BAUD_SET = 5;
	
	/**
	 * Static, so every instance shares one handshake state. setConnect(false) resets it to
	 * MODE_UNKNOWN.
	 */
	static int btmode = MODE_UNKNOWN;
	static String btrand = "";
	static String _bt_mod_name = "";
	/**
	 * Wraps from 255 back to 0 in getCmd, so it always fits in one byte.
	 */
	static int gsSequence;
	/**
	 * Held only in sendCmd(CmdRequest) while _req is set and the packet is built. The other
	 * methods read and clear _req without it.
	 */
	private Lock _cmdlock = new ReentrantLock();
	CmdRequest _req;
	long _stime;
	long _thtime;
	private Timer _timer;
	private long _stimer;
	public static boolean btencode = true;

	public BleAT03() {
		buf = "";
	}
	@Override
	public void sendCmd(CmdRequest req){
		checkThread();
		// When the session is not validated or the link is down, the caller's handler, if any,
		// gets message 0 carrying a JSON return code, and the request is dropped.
		if(!isValid() || !BluetoothControl.isConnected()){
			if(req._hb != null){
				TreeNode msg = new TreeNode();
				UtilsField.setRetCode(msg, "");
				Message m = new Message();
				m.what = 0;
				m.obj = msg.toJson();
				req._hb.sendMessage(m);
			}
			_req = null;
			return;
		}
		_cmdlock.lock();
		_req = req;
		req._seq = "";
		// getCmd(name, keys) sends the packet itself, so the result is only checked for being
		// empty.
		String cmd = getCmd(req._trcd, req._keys);
		_stime = System.currentTimeMillis();
		// A fixed deadline 12 seconds after the start time. runThread checks it apart from the
		// request's own _expire.
		_thtime = _stime + 12 * 1000;
		if(cmd.isEmpty()){
			_cmdlock.unlock();
			return;
		}
		_cmdlock.unlock();
	}
	final String gsFill = "00000000000000000000000000000000";
	/**
	 * Sets _paswd by the configured mode: "01" plus the device password, "02" plus the first 28
	 * characters of btkey, or "03" plus the first 14 characters of the stored BLE password and the
	 * client MAC. A shorter source string would throw StringIndexOutOfBoundsException. It falls
	 * back to "888888" when nothing was chosen and always returns 0.
	 */
	int getkey() {
		String btkey = UtilsField.btkey();
		TreeNode dev = UtilsField.curdev();
		_uuid = UtilsUUID.getClientBtMac();
		_paswd = "";
		String mode = UtilsApp.gsAppCfg().get("application.btble.OF.mode");
		if(mode.equals("01") &&  !UtilsBt.getBlePaswd().isEmpty()) {
			if(dev != null) {
				_paswd = "01"+dev.get("paswd");
				// A device whose paswd is empty gives just the prefix "01", which is treated as no
				// password.
				if(_paswd.equals("01")) {
					_paswd ="";
				}
			}
		} else if(mode.equals("02") && !btkey.isEmpty()) {
			_paswd = "02"+btkey.substring(0, 28);
		} else if(mode.equals("03") && !UtilsBt.getBlePaswd().isEmpty()) {
			_paswd = "03" + UtilsBt.getBlePaswd().substring(0, 14) + UtilsUUID.getClientBtMac();
		}
		if(_paswd.isEmpty()) _paswd = "888888";
		return 0;
	}
	char _cncc;
	/**
	 * Refreshes _paswd, then, only when len is 3, keeps the first char of mac XORed with 0x59 as
	 * the mask _cncc used by every masked frame. Other lengths return 0 and leave _cncc alone.
	 */
	char app_get_cnt_mac(char[] mac, int len, char[] cnt_str) {
		getkey();
		if(len == 3) {
			_cncc = (char) (mac[0]^0x59);
			return _cncc;
		}
		return 0;
	}
	char[] _mac = new char[6];
	/**
	 * The paswd and cncc parameters are not read. The frame uses the first six chars of the _paswd
	 * field, each XORed with _cncc. For example, with _cncc 0x10 each '8' (0x38) of "888888"
	 * becomes 0x28.
	 */
	void app_send_pss(char[] paswd, char cncc) {
		char[] pss = new char[8];
		if(_paswd.length()<6)getkey();
		// This overwrites _mac, which app_send_pssmod reuses, so this method must run before
		// app_send_pssmod.
		_mac = _paswd.toCharArray();
		if(_mac.length >= 6) {
			pss[0]=0xef;
			pss[1]=0xc4;
			pss[2]=(char) (_mac[0] ^ _cncc);
			pss[3]=(char) (_mac[1] ^ _cncc);
			pss[4]=(char) (_mac[2] ^ _cncc);
			pss[5]=(char) (_mac[3] ^ _cncc);
			pss[6]=(char) (_mac[4] ^ _cncc);
			pss[7]=(char) (_mac[5] ^ _cncc);
		}
		BluetoothControl.sendCtrl(Hex.char2hex(pss));
	}
	void app_send_reset(String mac) {
		// mac must hex-decode to at least six chars. Those six chars are masked with _cncc and
		// followed by four fixed chars.
		char[] cmd_buf = new char[12];
		char[] _cbs = Hex.hex2char(mac);
		cmd_buf[0]=0xef;
		cmd_buf[1]=0xca;
		cmd_buf[2]=(char) (_cbs[0] ^ _cncc);
		cmd_buf[3]=(char) (_cbs[1] ^ _cncc);
		cmd_buf[4]=(char) (_cbs[2] ^ _cncc);
		cmd_buf[5]=(char) (_cbs[3] ^ _cncc);
		cmd_buf[6]=(char) (_cbs[4] ^ _cncc);
		cmd_buf[7]=(char) (_cbs[5] ^ _cncc);
		cmd_buf[8]=0xc1;
		cmd_buf[9]=0xc2;
		cmd_buf[10]=1;
		cmd_buf[11]=0xa1;
		BluetoothControl.sendCtrl(Hex.char2hex(cmd_buf));
	}
	void app_send_pssmod(char[] paswd) {
		// Sends the current _mac and then six chars of paswd, all masked with _cncc. paswd needs
		// at least six chars.
		char[] pss = new char[14];
		pss[0]=0xee;
		pss[1]=0xc5;
		pss[2]=(char) (_mac[0] ^ _cncc);
		pss[3]=(char) (_mac[1] ^ _cncc);
		pss[4]=(char) (_mac[2] ^ _cncc);
		pss[5]=(char) (_mac[3] ^ _cncc);
		pss[6]=(char) (_mac[4] ^ _cncc);
		pss[7]=(char) (_mac[5] ^ _cncc);
		pss[8]=(char) (paswd[0] ^ _cncc);
		pss[9]=(char) (paswd[1] ^ _cncc);
		pss[10]=(char) (paswd[2] ^ _cncc);
		pss[11]=(char) (paswd[3] ^ _cncc);
		pss[12]=(char) (paswd[4] ^ _cncc);
		pss[13]=(char) (paswd[5] ^ _cncc);
		BluetoothControl.sendCtrl(Hex.char2hex(pss));
	}	
	@Override
	public synchronized void sendValid() {
		// Sends only during the handshake states. A null _paswd, set on connect or after an error
		// reply, sends the fixed control string instead of the masked password frame.
		if (btmode < MODE_VALID && btmode != MODE_UNKNOWN) {
			if(_paswd == null) {
				BluetoothControl.sendCtrl("");
			} else {
				app_send_pss(Hex.hex2char(_paswd), _cncc);
			}
		}
		// runThread may call sendValid again, which calls checkThread once more. _validseq has
		// already been incremented by then, so the nested test fails: from 3, the outer call makes
		// it 4 and sends, the inner call makes it 5 and stops.
		checkThread();
	}
	String buf;
	String _uuid; 
	String _paswd;
	int mlen = 0;
	/**
	 * The two hex characters the device must report at positions 4 to 6 of its baud reply.
	 */
	String _baud = "32";
	void app_send_baud_set(String sbaud) {
		// The mode is set before sending so that onReceive knows which reply it is waiting for.
		btmode = MODE_BAUD_SET;
		BluetoothControl.sendCtrl(Hex.char2hex(new char[] {}) + sbaud);
	}
	void app_send_baud_get() {
		btmode = MODE_BAUD;
		BluetoothControl.sendCtrl(Hex.char2hex(new char[] {}));
	}
	int _recheck = 0;
	@Override
	public void setConnect(boolean state) {
		if(!state) {
			btmode = MODE_UNKNOWN;
			clear();
			UtilsField.updateBtSt();
		} else {
			_paswd = null;
			btmode = MODE_GET_RAND;
			checkThread();
			sendValid();
			// Counts connects since the last successful validation; onMessage resets it. On the
			// third such connect the count reaches 3, and the stored BLE password and _paswd are
			// cleared.
			_recheck++;
			if(_recheck > 2) {
				UtilsBt.setPaswd("");
				_paswd = "";
			}
			
			UtilsField.updateBtSt();
		}
	}
	/**
	 * Returns true only when the session becomes validated; that path skips packet splitting for
	 * this call. Every other path returns false.
	 */
	public boolean onReceive(String line) {
		buf += line;
		if(btmode < MODE_VALID) {
			if(line.contains("")) {
				btmode = MODE_VALID;
				UtilsField.updateBtSt();
				app_send_baud_get();
				return true;
			} else if(line.contains("4552")) {
				// A reply containing "4552" clears _paswd, so the next sendValid sends the fixed
				// control string.
				_paswd = null;
			}
		}else if(btmode == MODE_BAUD) {
			if(buf.contains("")) {
				// Drops everything before the marker and waits for at least six characters. If the
				// baud code at positions 4 to 6 differs from _baud, it is set again; a match
				// returns the session to MODE_VALID.
				buf = buf.substring(buf.indexOf(""));
				if(buf.length() >= 6) {
					if(!buf.substring(4, 6).equals(_baud)) {
						app_send_baud_set(_baud);
					} else {
						btmode = MODE_VALID;
					}
				}
			}
		}else if(btmode == MODE_BAUD_SET) {
			if(buf.contains("")) {
				BluetoothControl.sendCtrl("");
			}
		}
		
		// split the buffer into packets; mlen is the expected packet length in hex chars
		while(buf.length() >= 4) {
			if(mlen > 0 && (buf.startsWith("") || buf.startsWith(""))) {
			} else if(buf.substring(0, 2).equals("EE")  && buf.substring(2, 4).equals("")) {
				mlen = 6;
			} else if(buf.substring(0, 2).equals("") && buf.substring(2, 4).equals("")) {
				mlen = 18;
			} else if(buf.substring(0, 2).equals("21") || buf.substring(0, 2).equals("22") || buf.substring(0, 2).equals("23")) {
				// For packets starting 21, 22 or 23, the second byte gives the payload length.
				// "2104…" gives 8 + 4 = 12 characters. A length over 24 means a bad header, so one
				// byte is dropped to resync.
				mlen = 8 + Integer.parseInt(buf.substring(2, 4), 16);
				if(mlen > 24) {
					mlen=0;
					buf = buf.substring(2);
				}
			} else {
				// An unknown leading byte is dropped two hex characters at a time until a known
				// header lines up.
				buf = buf.substring(2);
			}
			// The buffer has only been shortened, so the loop tests the new first byte again.
			if(mlen <= 0) {
				continue;
			}
			// onMessage takes the whole packet out of buf through getResponse. Otherwise the loop
			// waits for the next onReceive.
			if(buf.length() >= mlen) {
				onMessage();
			} else {
				break;
			}
		}
		return false;
	}
	/**
	 * Works only on packets whose trsq is "21" and that have at least one byte. It sets lloc flags
	 * from bits of the first two status bytes: lockst from 0x02 or 0x40 of the second byte, trunk
	 * from 0x20. A pending _req whose trcd matches gets return code "000000" and is cleared.
	 */
	public void parserStatus(BtMsg msg){
		TreeNode dev = UtilsField.curdev();
		TreeNode lloc = new TreeNode();
		TreeNode msghead = new TreeNode();
		char[] cs = Hex.hex2char(msg.msg);
		if(dev != null && msg.msg.length() >= 2) {
			lloc.copy(dev.node("lloc"));
			if(msg.trsq.equals("21")){
				if((cs[0]&4)>0){
					lloc.set("", "1");	
					lloc.set("", "1");	
					if(_req != null && _req._trcd.equals("")){
						msghead.clear();
						UtilsField.setRetCode(msghead, "000000");
						CmdHelper.sendMessage(_req._slot, 0, msghead);
						MediaUtil.onCommand(_req._trcd);
						_req=null;
						UtilsDialog.hideWaiting();
					}
				}else{
					lloc.set("", "0");	
					lloc.set("", "0");	
					if(_req != null && _req._trcd.equals("")){
						msghead.clear();
						UtilsField.setRetCode(msghead, "000000");
						CmdHelper.sendMessage(_req._slot, 0, msghead);
						MediaUtil.onCommand(_req._trcd);
						_req=null;
						UtilsDialog.hideWaiting();

					}
				}
				lloc.set("", (cs[0]&0x10)>0?"1":"0");
				lloc.set("", (cs[0]&0x20)>0?"1":"0");
				lloc.set("", (cs[0]&0x40)>0?"1":"0");
				lloc.set("", (cs[0]&0x80)>0?"1":"0");
				lloc.set("", (cs[0]&0x8)>0?"1":"0");
				lloc.set("", (cs[1]&0x8)>0?"1":"0");
				if((cs[1]&2)>0 || (cs[1]&0x40)>0){
					lloc.set("lockst", "1");
					if(_req != null && _req._trcd.equals("")){
						msghead.clear();
						UtilsField.setRetCode(msghead, "000000");
						CmdHelper.sendMessage(_req._slot, 0, msghead);
						MediaUtil.onCommand(_req._trcd);
						_req=null;
						UtilsDialog.hideWaiting();
					}

				}else{
					lloc.set("lockst", "0");
					if(_req != null && _req._trcd.equals("")){
						msghead.clear();
						UtilsField.setRetCode(msghead, "000000");
						CmdHelper.sendMessage(_req._slot, 0, msghead);
						MediaUtil.onCommand(_req._trcd);
						_req=null;
						UtilsDialog.hideWaiting();

					}
					
				}
				if((cs[1]&0x20)>0){
					if(_req != null && _req._trcd.equals("")){
						msghead.clear();
						UtilsField.setRetCode(msghead, "000000");
						CmdHelper.sendMessage(_req._slot, 0, msghead);
						MediaUtil.onCommand(_req._trcd);
						_req=null;
						UtilsDialog.hideWaiting();
					}
					lloc.set("trunk", "1");	
				}else{
					if(_req != null && _req._trcd.equals("")){
						msghead.clear();
						UtilsField.setRetCode(msghead, "000000");
						CmdHelper.sendMessage(_req._slot, 0, msghead);
						MediaUtil.onCommand(_req._trcd);
						_req=null;
						UtilsDialog.hideWaiting();
					}
					lloc.set("trunk", "0");	
				}
				lloc.set("", (cs[0]&0x10)>0?"1":"0");
				SendTcpStatus.onStatusBt(lloc);
				IAction.Delegate srv = ConnTcpStatus.getWait();
				// The waiting delegate finishes only when the state taken from lloc equals its
				// wait flag. It is cleared so that it completes once.
				if(srv != null && UtilsField.getStAcc(lloc) == ConnTcpStatus.getWaitFlag()) {
					srv.finishExecute(0, null);
					ConnTcpStatus.clearWait();
				}
			}
		}
	}
	/**
	 * Handles one packet. A trsq "EE" reply sets _cncc from the bytes after the header and resends
	 * validation. A command reply completes _req when its status field is "00". Packets 21, 22 and
	 * 23 go to parserStatus, and type "33" carries the validation result.
	 */
	public void onMessage() {
		BtMsg msg=new BtMsg();
		TreeNode msghead = new TreeNode();
		if (getResponse(msg)) {
			if (msg.trcd != null && msg.type != null) {
				if(msg.type.equals("") && msg.trsq.equals("EE")) {
					app_get_cnt_mac(Hex.hex2char(msg.pack.substring(4)), 3, null);
					sendValid();
				}else if(msg.type.equals("")){
					if(_req != null){
						String trcd = _req._trcd;
						if(_req._hbs!=null){
							// The _hbs handler is told about every reply that arrives while a
							// request is pending, before the status field is checked.
							_req._hbs.sendEmptyMessage(0);
						}
						// Each branch reads a different two-character field of msg.msg. A body too
						// short for that offset would throw.
						if(trcd.equals("") && msg.msg.substring(6,8).equals("00")){
							_req._bleparm = "";
							msghead.clear();
							UtilsField.setRetCode(msghead, "000000");
							CmdHelper.sendMessage(_req._slot, 0, msghead);
							MediaUtil.onCommand(_req._trcd);
							_req=null;
							UtilsDialog.hideWaiting();
						}else if(trcd.equals("") && msg.msg.substring(8,10).equals("00")){		
							_req._bleparm = "";
							msghead.clear();
							UtilsField.setRetCode(msghead, "000000");
							CmdHelper.sendMessage(_req._slot, 0, msghead);
							MediaUtil.onCommand(_req._trcd);
							_req=null;
						}else if(trcd.equals("") && msg.msg.substring(2,4).equals("00")){		
							_req._bleparm = "";
							msghead.clear();
							UtilsField.setRetCode(msghead, "000000");
							CmdHelper.sendMessage(_req._slot, 0, msghead);
							MediaUtil.onCommand(_req._trcd);
							_req=null;
							UtilsDialog.hideWaiting();
						}
					}
				}else if(msg.trsq.equals("21")){
					parserStatus(msg);
				}else if(msg.trsq.equals("22")){
					parserStatus(msg);
				}else if(msg.trsq.equals("23")){
					parserStatus(msg);
				}else if (msg.type.equals("33")) {
					// A result starting "01" clears the stored password and goes to MODE_SET_RAND.
					// Any other result keeps trsq plus body as btrand, validates the session and
					// resets _recheck.
					if(msg.msg.substring(0, 2).equals("01")) {
						UtilsBt.setPaswd("");
						_paswd = "";
						btmode = MODE_SET_RAND;
					} else {
						btrand = msg.trsq + msg.msg;
						btmode = MODE_VALID;
						UtilsField.updateBtSt();
						_recheck = 0;
					}					
				}
			}
		}
	}
	
	@Override
	public boolean getResponse(BtMsg response) {
		// When mlen is 0 this cuts an empty pack, and parseMsg rejects it for being under four
		// characters. Resetting mlen makes onReceive read the next header afresh.
		if (buf.length()>=mlen) {
			String pack = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen=0;
			return parseMsg(pack, response);
		}
		return false;
	}
	/**
	 * The first byte becomes trsq, the second becomes type (copied to trcd) and the rest becomes
	 * msg. chkRsp accepts every pack, so any pack of four or more characters succeeds.
	 */
	public boolean parseMsg(String pack, BtMsg msg) {
		boolean ret = false;
		if(pack.length()<4) {
			return false;
		}
		if(chkRsp(pack)) {
			ret = true;
			try {
				msg.pack = pack;
				msg.type = pack.substring(2, 4);
				msg.trsq = pack.substring(0, 2);
				msg.trcd = msg.type;
				msg.msg = pack.substring(4);
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	@Override
	public void clear() {
		if(_timer != null){
			_timer.cancel();
			_timer = null;
		}
	}
	@Override
	public void checkThread() {
		runThread();
	}
	private int _validseq = 0;
	/**
	 * Each call stamps _stimer and counts _validseq. While connected, every fourth call resends
	 * validation during the handshake and every second call reads RSSI.
	 */
	private void runThread() {
		_stimer = System.currentTimeMillis();
		_validseq++;
		if(BluetoothControl.isConnected()){
			if(btmode < MODE_VALID && (_validseq % 4 == 0)) {
				sendValid();
			}
			if(_validseq%2 == 0 )
				BluetoothControl.onReadRemoteRssi();
		}
		try{
			if(_req != null){
				// Either deadline reports a response for the request's slot and mode and drops
				// _req, so a late reply finds nothing to complete.
				if(_stimer > _thtime){
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "");
					_req = null;
				} else if(_stimer > (_req._expire-12)) {
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "");
					
					_req = null;
				}
			}
		}catch(Exception e){
			UtilsDialog.hideWaiting();
			e.printStackTrace();
		}
	}
	/**
	 * The encode argument is not read. The checksum is the sum of the decoded packet bytes modulo
	 * 256, XORed with 0xFF: bytes summing to 0x1A3 give 0xA3, then 0x5C.
	 */
	public String getCmd(String cmd, String pack, boolean encode) {
		UtilsField.btkey(null);
		gsSequence++;
		if(gsSequence > 255){
			gsSequence = 0;
		}
		if(_req != null){
			_req._seq = String.format("", gsSequence);
		}
		// pack.length()/2 counts bytes, since each byte is two hex characters: "0080" gives 2.
		String pkg = String.format("", cmd, pack.length()/2, pack);
		char[] bcs = Hex.hex2char(pkg);
		int nck = 0;
		for(char c : bcs){
			nck += c;
		}
		nck = nck % 256;
		return String.format("", pkg, nck^0xFF);
	}
	public String cmdTimer() {
		// cmdTimer uses command 34 with no payload. cmdValid uses 33 with the current _paswd, and
		// onMessage handles its "33" replies.
		return getCmd("34", "", btencode);
	}
	public String cmdValid() {
		return getCmd("33", _paswd, btencode);
	}
	public String cmdBeacon(String tmsg) {
		return getCmd("39", tmsg, btencode);
	}
	@Override
	public boolean isValid(){
		// The baud states count as not validated, so sendCmd refuses requests until the baud check
		// ends.
		return (btmode == MODE_VALID); 
	}
	public boolean isConnect() {
		return (btmode != MODE_UNKNOWN);
	}
	@Override
	public String getValid() {
		return cmdValid();
	}
	String _trcd = "";
	long _t_ctl = 0;
	@Override
	public String getCmd(String name, TreeNode keys) {
		String cmd="";
		UtilsField.curdev();
		_trcd = name;
		_t_ctl = System.currentTimeMillis();
		
		if(name.equals("")){
			cmd=getCmd("82", "0080", false);
			sendCmd(cmd, true);
		}else if(name.equals("")){
			cmd=getCmd("82", "0080", false);
			sendCmd(cmd, true);
		}else if(name.equals("")){
			cmd=getCmd("82", "0010", false);
			sendCmd(cmd, false);
		}else if(name.equals("")){
			cmd=getCmd("82", "0010", false);
			sendCmd2(cmd);
		}else if(name.equals("")){
			cmd=getCmd("82", "0100", false);
			sendCmd(cmd, true);
		}else if(name.equals("")){
			cmd=getCmd("82", "4000", false);
			sendCmd(cmd, false);
		}else if(name.equals("")){
			cmd=getCmd("82", "0800", false);
			sendCmd(cmd, false);
		}else if(name.equals("")){
			cmd=getCmd("82", "4000", false);
			sendCmd(cmd, false);
		}else if(name.equals("")){
			cmd=getCmd("82", "0800", false);
			sendCmd(cmd, false);
		}else if(name.equals("")){
			cmd=getCmd("82", "8000", false);
			sendCmd(cmd, false);
		}else if(name.equals("")){
			cmd=getCmd("82", "0008", false);
			sendCmd(cmd, true);
		}else if(name.equals("")){
			String msg=Hex.bytesToHex(keys.get("name").getBytes());
			BluetoothControl.sendCtrl("" + msg);
		}
		
		return cmd;
	}
	/**
	 * A config string goes first. 1200 ms later, on the main looper, cmd is sent and a
	 * still-pending _req is reported as a success.
	 */
	public void sendCmd(String cmd, boolean suc){
		BluetoothControl.sendCfg("");
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				BluetoothControl.sendCfg(cmd);
				if(suc && _req != null){
					TreeNode msghead = new TreeNode();
					UtilsField.setRetCode(msghead, "000000");
					CmdHelper.sendMessage(_req._slot, 0, msghead);
					MediaUtil.onCommand(_req._trcd);
					_req=null;
					UtilsDialog.hideWaiting();
				}
			}
        }, 1200);
	}
	/**
	 * Posts four config writes at 0, 1000, 2000 and 3000 ms. The second one encodes a configured
	 * time.
	 */
	public void sendCmd2(String cmd){
		BluetoothControl.sendCfg("");
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				String strtime = DataHelper.getcfg("", "15");
				int itime = 15;
				try{
					itime = Integer.parseInt(strtime);
				}catch(Exception ex){}
				// A time that fails to parse falls back to 15, and values below 5 are raised to 5.
				// Then value/5 - 1 is shifted into the upper bits: 15 gives 2 << 5 = 64, while 5
				// and 7 both give 0.
				if(itime < 5) itime = 5;
				itime =  itime / 5 - 1;
				BluetoothControl.sendCfg(String.format("", itime << 5));
			}
        }, 1000);
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				BluetoothControl.sendCfg("");
			}
        }, 2000);
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				BluetoothControl.sendCfg(cmd);
			}
        }, 3000);
	}
	@Override
	public int bleShake(){
		TreeNode dev = UtilsField.curdev();
		if(!isValid() || dev == null){
			return 0;
		}
		CmdRequest req = new CmdRequest();
		req._keys = new TreeNode();
		req._ip = Server.getIp();
		req._domain = Server.getDomain();
		req._domain2 = Server.getDomain2();
		req._domain3 = Server.getDomain3();
		req._port = Server.getPortCmd();
		req._timeout = Server.getTimeout();
		req._expire = System.currentTimeMillis() + req._timeout;
		req._tmsend = System.currentTimeMillis();
		req._slot = -1;
		req._mode = 1;
		if(dev.get("lloc.lockst").equals("1")){
			req._trcd = "";
			dev.set("lloc.lockst", "0");
		}else{
			req._trcd = "";
			dev.set("lloc.lockst", "1");
		}
		sendCmd(req);
		MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
		return 1;
	}
	@Override
	public int bleLock(){
		return 0;
	}
	@Override
	public int bleUnLock(){
		return 0;
	}
	public boolean chkRsp(String pack){
		return true;
	}
	@Override
	public void initFirmUpdate(OnBleMsg msg, int bypass) {
	}
	@Override
	public void sendFirm(String firm) {
	}
	@Override
	public void sendFirmUpdate(String firm) {
		
	}
	@Override
	public void sendFirmCheck(String firmup) {
	}
	@Override
	public void sendFirmInfo(String backup) {
		
	}
}
