/*
 * Drives a Bluetooth LE lock module through a login handshake, then turns app requests into
 * framed, checksummed hex commands. A connect event resets the password and starts the handshake.
 * Replies are appended to a shared hex buffer, which onReceive cuts into packets by their leading
 * bytes, and onMessage routes each packet to advance the handshake, finish the pending request or
 * report lock status. checkThread runs on every send and validation. On every fourth tick it
 * resends validation or a query, retries the last frame or reads RSSI, and it expires the pending
 * request. The mode, sequence counter and random string are static, so all instances share them.
 */
package com.mivenex.ble;

import android.os.Message;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.ConnTcpStatus;
import com.mivenex.Cmd.IAction;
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

public class BleAT02 extends IBleCmd {
	/**
	 * The stages are ordered: code tests btmode < MODE_VALID to mean the handshake is still
	 * running, so new stages must keep that order.
	 */
	static final int MODE_UNKNOWN = 0;
	static final int MODE_GET_RAND = 1;
	static final int MODE_SET_RAND = 2;
	static final int MODE_VALID = 3;
	static final int MODE_BAUD = 4;
	static final int MODE_BAUD_SET = 5;
	
	final String gsFill = "00000000000000000000000000000000";
	
	/**
	 * Hex text received but not yet consumed; onReceive appends to it, and getResponse removes one
	 * packet of mlen characters from the front.
	 */
	String buf;
	/**
	 * Length in hex characters of the packet at the front of buf; 0 means no header has been
	 * recognised yet, and getResponse resets it after each cut.
	 */
	int mlen = 0;

	int _clrlock = 0;
	int _recheck = 0;
	/**
	 * XOR mask taken from the handshake reply in app_get_cnt_mac and applied to every password
	 * byte sent afterwards.
	 */
	char _cncc;
	/**
	 * Holds the password characters after app_send_pss; app_send_pssmod reuses them, so it expects
	 * at least six entries.
	 */
	char[] _mac = new char[6];
	char _spaswd;
	/**
	 * Target value compared with the third byte of the baud reply; a mismatch triggers
	 * app_send_baud_set.
	 */
	String _baud = "34";
	/**
	 * Null means a new handshake has started; getkey fills it, with "888888" as the fallback.
	 */
	String _paswd;
	String _setpaswd;
	String _uuid;
	static String _bt_mod_name = "";
	static String btrand = "";
	
	CmdRequest _req;	// 向蓝牙锁发送命令
	long _stime;		// 向蓝牙发送命令时间
	
	int _init;
	private long _stimer;

	private Timer _timer;
	String _lscmd = "";		// 上一条数据包
	/**
	 * Resend count for _lscmd; runThread stops at 3 and getCmd resets it for every new frame.
	 */
	int _retry = 0;
	
	static public boolean btencode = true;

	/**
	 * Keeps the setting of _req, the sequence number and the sending of the frame together in
	 * sendCmd.
	 */
	private Lock _cmdlock = new ReentrantLock();
	/**
	 * Tick counter for runThread; periodic work runs when it is a multiple of 4.
	 */
	private int _validseq = 0;
	long _thtime;
	
	static int btmode = 0;
	/**
	 * Frame sequence number shared by all instances; getCmd keeps it in 0..255.
	 */
	static int gsSequence = 0;
	
	/**
	 * Sends only after the handshake has finished and while the link is up. Otherwise the caller's
	 * handler gets a result at once and the request is dropped. The 5000 ms deadline set here is
	 * enforced by runThread.
	 */
	@Override
	public void sendCmd(CmdRequest req) {
		checkThread();
		if (btmode == MODE_VALID && BluetoothControl.isConnected()){
			_cmdlock.lock();
			_req = req;
			// _req must be set before getCmd, because getCmd writes the new sequence number into
			// _req._seq.
			_req._seq = "";
			String cmd = getCmd(req._trcd, req._keys);
			_stime = System.currentTimeMillis();
			_thtime = _stime + 5000;
			// An empty frame means the request code produced nothing to send. _req and its
			// deadline stay set, so runThread later expires it.
			if (cmd.isEmpty()){
				_cmdlock.unlock();
				return;
			}
			BluetoothControl.sendCfg(cmd);
			_cmdlock.unlock();
		}
		else{
			if (req._hb != null){
				TreeNode res = new TreeNode();
				UtilsField.setRetCode(res, "");
				Message msg = new Message();
				msg.what = 0;
				msg.obj = res.toJson();
				req._hb.sendMessage(msg);
			}
			_req = null;
		}
	}
	
	/**
	 * Picks the login password by the configured mode. Mode "01" uses the current device's
	 * password, "02" the first 28 characters of btkey, and "03" 14 characters of the BLE password
	 * plus the client's Bluetooth MAC. Each is prefixed with its mode. btkey and the BLE password
	 * must be at least that long, or substring throws. The method always returns 0.
	 */
	int getkey(){
		String btkey = UtilsField.btkey();
		TreeNode dev = UtilsField.curdev();
		
		_uuid = UtilsUUID.getClientBtMac();
		_paswd = "";
		
		String mode = UtilsApp.gsAppCfg().get("application.btble.OF.mode");
		if (mode.equals("01")){
			if (UtilsBt.getBlePaswd().isEmpty() == false && dev != null){
				_paswd = "01" + dev.get("paswd");
				// A device with an empty password would leave only the prefix, so the prefix is
				// dropped and the fallback applies.
				if (_paswd.equals("01")) _paswd = "";
			}
		}
		else if (mode.equals("02")){	
			if (btkey.isEmpty() == false){
				_paswd = "02" + btkey.substring(0, 28);
			}
		}
		else if (mode.equals("03")){
			if (UtilsBt.getBlePaswd().isEmpty() == false){
				_paswd = "03" + UtilsBt.getBlePaswd().substring(0, 14) + UtilsUUID.getClientBtMac();
			}
		}
		
		if (_paswd.isEmpty()) _paswd = "888888";
		return 0;
	}
	
	/**
	 * Refreshes the password. Only for tag 3 does it derive _cncc, from the first reply byte XORed
	 * with a fixed constant. Other tags return 0 and keep the old mask.
	 */
	char app_get_cnt_mac(char[] mac, int tag, char[] product){
		getkey();
		if (tag == 3){
	        _cncc = (char) (mac[0] ^ 0x59);
	        return _cncc;
		}
		
		return 0;
	}
	
	/**
	 * Builds an 8-byte frame: two fixed header bytes, then the first six password characters XORed
	 * with _cncc. For example, with _cncc 0x10 and password "888888", each '8' (0x38) becomes
	 * 0x28.
	 */
	void app_send_pss(char[] pwd_char, char cncc_char){
        char[] pwd_cmd = new char[8];
        
        // getkey refills a short or empty password. sendValid calls this only with a non-null
        // _paswd, since length() would fail on null.
        if (_paswd.length() < 6) getkey();
        _mac = _paswd.toCharArray();
        
        if (_mac.length >= 6){        	
            pwd_cmd[0] = 0xef;
            pwd_cmd[1] = 0xc4;
            pwd_cmd[2] =  (char) (_mac[0] ^ _cncc);
            pwd_cmd[3] =  (char) (_mac[1] ^ _cncc);
            pwd_cmd[4] =  (char) (_mac[2] ^ _cncc);
            pwd_cmd[5] =  (char) (_mac[3] ^ _cncc);
            pwd_cmd[6] =  (char) (_mac[4] ^ _cncc);
            pwd_cmd[7] =  (char) (_mac[5] ^ _cncc);        	
        }

        String hex2string =  Hex.char2hex(pwd_cmd);
        
        BluetoothControl.sendCtrl(hex2string);
        
    }
	
	void app_send_reset(String old_onenet_password){
        char[] cmd_buf = new char[12];
        // The hex string must decode to at least six bytes; each byte is masked with _cncc like
        // the password frame.
        char[] password = Hex.hex2char(old_onenet_password);
        cmd_buf[0] = 0xef;
        cmd_buf[1] = 0xca;
        
        //change old password to mac
        cmd_buf[2] =  (char) (password[0]^ _cncc);
        cmd_buf[3] =  (char) (password[1]^ _cncc);
        cmd_buf[4] =  (char) (password[2]^ _cncc);
        cmd_buf[5] =  (char) (password[3]^ _cncc);
        cmd_buf[6] =  (char) (password[4]^ _cncc);
        cmd_buf[7] =  (char) (password[5]^ _cncc);
        
        cmd_buf[8] = 0xc1;
        cmd_buf[9] = 0xc2;
        cmd_buf[10] = 0x01;
        cmd_buf[11] = 0xa1;
        
        String hex2string = Hex.char2hex(cmd_buf);
        BluetoothControl.sendCtrl(hex2string);
	}
	
	/**
	 * Uses _mac from the last app_send_pss, so it must come after a login frame; newpwd needs at
	 * least six entries.
	 */
	void app_send_pssmod(char[] newpwd){
        char[] cmd_buf = new char[14];
        
        cmd_buf[0] = 0xee;
        cmd_buf[1] = 0xc5;
        cmd_buf[2] = (char) (_mac[0]^ _cncc);
        cmd_buf[3] = (char) (_mac[1]^ _cncc);
        cmd_buf[4] = (char) (_mac[2]^ _cncc);
        cmd_buf[5] = (char) (_mac[3]^ _cncc);
        cmd_buf[6] = (char) (_mac[4]^ _cncc);
        cmd_buf[7] = (char) (_mac[5]^ _cncc);
        
        cmd_buf[8] = (char) (newpwd[0]^ _cncc);
        cmd_buf[9] = (char) (newpwd[1]^ _cncc);
        cmd_buf[10] = (char) (newpwd[2]^ _cncc);
        cmd_buf[11] = (char) (newpwd[3]^ _cncc);
        cmd_buf[12] = (char) (newpwd[4]^ _cncc);
        cmd_buf[13] = (char) (newpwd[5]^ _cncc);
        
        String hex2string = Hex.char2hex(cmd_buf);
        BluetoothControl.sendCtrl(hex2string);
	}

	void app_send_baud_set(String baud){
		// The mode is set before sending so that the reply is handled by the MODE_BAUD_SET branch
		// of onReceive.
		btmode = MODE_BAUD_SET;
		char[] data = { };
        String hex2string = Hex.char2hex(data);
        hex2string += baud;
        BluetoothControl.sendCtrl(hex2string);
	}

	void app_send_baud_get(){
		btmode = MODE_BAUD;
		char[] data = { };
        String hex2string = Hex.char2hex(data);
        BluetoothControl.sendCtrl(hex2string);
	}
	
	/**
	 * Sends a login frame only in the two handshake stages, not in MODE_UNKNOWN. Calling
	 * checkThread can re-enter here through runThread. Each pass increments _validseq, so at most
	 * one pass in four re-enters, and the recursion ends.
	 */
	@Override
	public synchronized void sendValid(){
		if (btmode < MODE_VALID && btmode != MODE_UNKNOWN){
			if (_paswd == null){
				BluetoothControl.sendCtrl("");				
			}
			else{
				app_send_pss(Hex.hex2char(_paswd), _cncc);
			}
		}
		
		checkThread();
	}
	
	/**
	 * On disconnect the timer is cancelled and the mode goes back to unknown. On connect the
	 * handshake restarts. After more than two connects without a successful login (onMessage
	 * resets _recheck), the stored password is cleared.
	 */
	@Override
	public void setConnect(boolean cnn){
		if (cnn == false){
			btmode = MODE_UNKNOWN;
			clear();
			UtilsField.updateBtSt();
		}
		else{
			_paswd = null;
			btmode = MODE_GET_RAND;
			checkThread();
			// With _paswd just set to null, sendValid takes its null-password branch rather than
			// building a login frame.
			sendValid();
			
			_recheck++;
			if (_recheck > 2){
				UtilsBt.setPaswd("");
				_paswd = "";
			}

			UtilsField.updateBtSt();
		}		
	}
	
	@Override
	public boolean onReceive(String msg){
		// Returns true only when the handshake branch switches to MODE_VALID and starts the baud
		// query; every other path returns false.
		buf += msg;
		
		if (btmode < MODE_VALID){
			if (msg.contains("")){
				btmode = MODE_VALID;
				UtilsField.updateBtSt();
				app_send_baud_get();
				return true;
			}
			else if (msg.contains("4552")){
				_paswd = null;
			}
		}
		else if (btmode == MODE_BAUD){
			if (buf.contains("")){
				buf = buf.substring(buf.indexOf(""));
				if (buf.length() >= 6){
					if (buf.substring(4, 6).equals(_baud) == false){
						app_send_baud_set(_baud);
					}
					else{
						btmode = MODE_VALID;
					}
				}
			}
		}
		else if (btmode == MODE_BAUD_SET){
			if (buf.contains("")){
				BluetoothControl.sendCtrl("");
			}
		}
		
		// Packets are framed by their first byte, as hex text. An "EE" header gives 6 characters;
		// a "28" header gives its second byte times 2 plus 8. For example, "2803..." gives 3*2+8 =
		// 14 characters. An unrecognised byte is dropped two characters at a time.
		while(buf.length() >= 4){
			if (mlen > 0 && (buf.startsWith("") || buf.startsWith(""))){
			}
			else if (buf.substring(0, 2).equals("EE") && buf.substring(2, 4).equals("")){
				mlen = 6;
			}
			else if (buf.substring(0, 2).equals("") && buf.substring(2, 4).equals("")){
				mlen = 18;
			}
			else if (buf.substring(0, 2).equals("28")){
				mlen = Integer.parseInt(buf.substring(2, 4), 16) * 2 + 8;
			}
			else {
				buf = buf.substring(2);
			}
			
			// After a dropped byte, mlen is still 0, so scanning continues at the next byte.
			if (mlen <= 0) continue;
			// The packet is incomplete; wait for the next onReceive to append more text.
			if (buf.length() < mlen) break;				
			onMessage();				
		}
		
		return false;
	}
	
	/**
	 * Reads the first payload byte as bit flags. One branch copies the device's "lloc" node, sets
	 * lockst from bit 0x08 and pushes the status. The other shows one warning tip for each set
	 * bit.
	 */
	public void parserStatus(IBleCmd.BtMsg msg){
		TreeNode dev = UtilsField.curdev();
		TreeNode node = new TreeNode();
		char[] hex = Hex.hex2char(msg.msg);
		
		if (dev == null) return;
		
		// An empty payload is ignored, although the decoding above has already run.
		if (msg.msg.length() < 1) return;
		node.copy(dev.node("lloc"));
		if (msg.type.equals("")){
	        if ((hex[0] & 0x04) > 0){
	        	node.set("", "1");
	        	node.set("", "1");
	        }
	        else{        	
	        	node.set("", "0");
	        	node.set("", "0");
	        }
	        
	        if ((hex[0] & 0x08) > 0){
	        	node.set("lockst", "1");
	        }
	        else{        	
	        	node.set("lockst", "0");
	        }
	        
	        SendTcpStatus.onStatusBt(node);
	        UtilsField.updateBtSt();
	        
	        IAction.Delegate acc = ConnTcpStatus.getWait();
			// A waiting action finishes only when the new status matches the flag it waits for;
			// the wait is then cleared.
			if (acc != null && UtilsField.getStAcc(node) == ConnTcpStatus.getWaitFlag()){
				acc.finishExecute(0, null);
				ConnTcpStatus.clearWait();
			}
		}
		else if (msg.type.equals("")){
	        if ((hex[0] & 0x01) > 0){
	        	UtilsTips.showTips(Lang.get("lang.tooltip.alert.301601"), "images/icon_warn.png");
	        }
	        
	        if ((hex[0] & 0x02) > 0){
	        	UtilsTips.showTips(Lang.get("lang.tooltip.alert.301601"), "images/icon_warn.png");
	        }
	        
	        if ((hex[0] & 0x04) > 0){
	        	UtilsTips.showTips(Lang.get("lang.tooltip.alert.301609"), "images/icon_warn.png");
	        }

	        if ((hex[0] & 0x08) > 0){
	        	UtilsTips.showTips(Lang.get("lang.tooltip.alert.30160X"), "images/icon_warn.png");
	        }

	        if ((hex[0] & 0x10) > 0){
	        	UtilsTips.showTips(Lang.get("lang.tooltip.alert.301603"), "images/icon_warn.png");
	        }

	        if ((hex[0] & 0x20) > 0){
	        	UtilsTips.showTips(Lang.get("lang.tooltip.alert.301511"), "images/icon_warn.png");
	        }
		}
		else if (msg.type.equals("")){
		}
	}
	
	/**
	 * Takes one packet from buf through getResponse and dispatches it by type and first byte.
	 * onReceive calls it once for each complete packet.
	 */
	public void onMessage(){
        IBleCmd.BtMsg msg = new IBleCmd.BtMsg(); 
        TreeNode node = new TreeNode();
        
		if (getResponse(msg) == false) return;
		if (msg.trcd == null|| msg.type == null) return;
		
        if (msg.type.equals("") && msg.trsq.equals("EE")){
            // Skips the first two bytes of the packet; the next byte gives the XOR mask. Then the
            // masked login frame goes out.
            app_get_cnt_mac(Hex.hex2char(msg.pack.substring(4)), 3, null);
            sendValid();
        }
        else if (msg.type.equals("")){
        	if (_req != null){	// 清除超时计时器等待
        		String cmd = _req._trcd;
        		if (_req._hbs != null) _req._hbs.sendEmptyMessage(0);        			
        		
        		// Each command reports success at its own offset in the payload. On success the
        		// slot receives "000000", and _req and _lscmd are cleared so runThread neither
        		// times out nor resends.
        		if (cmd.equals("") && msg.msg.substring(6, 8).equals("00")){
        			_req._bleparm = "";
        			node.clear();
        			UtilsField.setRetCode(node, "000000");
        			CmdHelper.sendMessage(_req._slot, 0, node);
    				MediaUtil.onCommand(_req._trcd);
    				_req = null;	
    				_lscmd = "";
    				UtilsDialog.hideWaiting();
        		}
        		else if (cmd.equals("") && msg.msg.substring(8, 10).equals("00")){
        			_req._bleparm = "";
        			node.clear();
        			UtilsField.setRetCode(node, "000000");
        			CmdHelper.sendMessage(_req._slot, 0, node);
    				MediaUtil.onCommand(_req._trcd);
    				_req = null;	
    				_lscmd = "";
        		}
        		else if (cmd.equals("") && msg.msg.substring(2, 4).equals("00")){
        			_req._bleparm = "";
        			node.clear();
        			UtilsField.setRetCode(node, "000000");
        			CmdHelper.sendMessage(_req._slot, 0, node);
    				MediaUtil.onCommand(_req._trcd);
    				_req = null;	
    				_lscmd = "";
    				UtilsDialog.hideWaiting();
        		}	            
            }					
        }
        else if (msg.type.equals("33")){		//登录返回。
        	// A first byte of 01 clears the stored password and returns to MODE_SET_RAND. Any
        	// other value stores btrand, marks the link valid and resets the reconnect counter.
        	if (msg.msg.substring(0, 2).equals("01")){
        		UtilsBt.setPaswd("");
            	_paswd = "";
            	btmode = MODE_SET_RAND;
        	}
        	else{
        		btrand = msg.trsq + msg.msg;
        		btmode = MODE_VALID;
        		UtilsField.updateBtSt();
        		_recheck = 0;
        	}
        }
        else if (msg.type.equals("") && msg.trsq.equals("28")){	//锁打开，锁关闭，卡验证报警等，蓝牙信息报告
        	parserStatus(msg);
        }
        else if (msg.type.equals("") && msg.trsq.equals("28")){	//锁打开，锁关闭，卡验证报警等，蓝牙信息报告
        	parserStatus(msg);
        }
        else if (msg.type.equals("") && msg.trsq.equals("28")){	//锁打开，锁关闭，卡验证报警等，蓝牙信息报告
        	parserStatus(msg);
        }
        else if (msg.type.equals("")){
        	// Records the lock or unlock time, reports success, and then queries the status so
        	// that the new lock state is read back.
        	if (_req != null){
        		if (_req._trcd.equals("")){
        			BLESend._tmunlock = System.currentTimeMillis();
					pkecmd = "";
        		}
        		else if (_req._trcd.equals("")){
        			BLESend._tmlock = System.currentTimeMillis();
					pkecmd = "";
        		}

        		node.clear();
    			UtilsField.setRetCode(node, "000000");
    			CmdHelper.sendMessage(_req._slot, 0, node);
				MediaUtil.onCommand(_req._trcd);
				_req = null;	
				UtilsDialog.hideWaiting();

                timerQuery();
        	}
        }
        else if (_req != null){
        }
	}
	
	@Override
	public boolean getResponse(IBleCmd.BtMsg msg){
		if (buf.length() < mlen) return false;
		String pack = buf.substring(0, mlen);
		buf = buf.substring(mlen);				
		mlen = 0;
		
		return parseMsg(pack, msg);
	}
	
	/**
	 * For "28" frames the type is the third byte, and the payload excludes the 3-byte header and
	 * the last 3 bytes. A 14-character frame yields substring(6, 8), one byte. For other frames
	 * the type is the second byte and the payload is everything after it.
	 */
	public boolean parseMsg(String rsp, IBleCmd.BtMsg btmsg){
		if (rsp.length() < 4) return false;		
		if (chkRsp(rsp) == false) return false;
			
		try{
			btmsg.pack = rsp;
			btmsg.type = rsp.substring(2, 4);
			btmsg.trsq = rsp.substring(0, 2);
			if (btmsg.trsq.equals("28")){
				btmsg.type = rsp.substring(4, 6);
				btmsg.trcd = btmsg.type;
				btmsg.msg = rsp.substring(6, rsp.length() - 6);
			}
			else{
				btmsg.trcd = btmsg.type;
				btmsg.msg = rsp.substring(4);
			}
		} catch (StringIndexOutOfBoundsException e) {
			e.printStackTrace();
			return false;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return false;
		}
		 
 		return true;
	}	
	
	/**
	 * Returns true for every packet, so only the length check in parseMsg rejects one.
	 */
	public boolean chkRsp(String msg){
		return true;
	}
	
	@Override
	public void clear(){
		if (_timer != null){
			_timer.cancel();
			_timer = null;
		}
	}

	@Override
	public void checkThread(){
		runThread();
	}
	
	/**
	 * One tick. While connected, every fourth tick sends validation during the handshake. After
	 * it, each fourth tick queries for a pending request or resends the last frame, up to 3 times.
	 * It then expires the pending request.
	 */
	private void runThread(){
		_stimer = System.currentTimeMillis();
		
		_validseq++;
		if (BluetoothControl.isConnected()){
			if (btmode < MODE_VALID){
				if ((_validseq % 4) == 0){
					sendValid();
				}
			}
			else if ((_validseq % 4) == 0){
				if (_req != null){
					timerQuery();
				}
				else if (_lscmd.isEmpty() == false && this._retry < 3){
					// 重发上一条数据包
					BluetoothControl.sendCfg(_lscmd);
					_retry++;
				}
			}
			if ((_validseq % 4) == 0) BluetoothControl.onReadRemoteRssi();
		}

        try {
            if (_req != null){
            	// A request is dropped once its 5000 ms deadline passes, or 3 units before its own
            	// _expire on the millisecond clock, and the slot receives a response.
            	if (_stimer > _thtime){
                	UtilsDialog.hideWaiting();
            		UtilsMsg.response(_req._slot, _req._mode, "");
            		_req = null;
            	}
            	else if (_stimer > _req._expire - 3){
            		UtilsDialog.hideWaiting();
            		UtilsMsg.response(_req._slot, _req._mode, "");
            		_req = null;
            	}
            }
        } catch (Exception ee) {
        	UtilsDialog.hideWaiting();
        	ee.printStackTrace();
        }
	}
	
	/**
	 * Advances the sequence number, wrapping 255 to 0. The length field is the data byte count
	 * plus 2: data "01" gives 3. The checksum is the XOR of every frame byte. The result becomes
	 * _lscmd with a fresh retry count, so runThread can resend it.
	 */
	public String getCmd(String cmd, String data, boolean enc){
        UtilsField.btkey(null);
                
        gsSequence++;
        if (gsSequence > 255){
            gsSequence = 0;
        }
        
        if (_req != null){
        	_req._seq = String.format("", gsSequence);
        }
        
        String pack = String.format("", data.length() / 2 + 2, cmd, data, gsSequence);
        
		int cksum = 0;
        char[] ch = Hex.hex2char(pack);
        for(char c : ch){
        	cksum ^= c;
        }
        // XOR of byte values stays below 256, so this leaves the checksum unchanged.
        cksum %= 256;
        
        String body = String.format("", pack, cksum);
        _lscmd = body;
        _retry = 0;
        
        return body;		
	}
	
	public String cmdTimer(){
		return getCmd("34", "", btencode);
	}
	
	public String cmdValid(){
		return getCmd("33", _paswd, btencode);
	}
	
	public String cmdBeacon(String beaconSh){
		return getCmd("39", beaconSh, btencode);	
	}
	
	@Override
	public boolean isValid(){
		return btmode == MODE_VALID;
	}
	
	public boolean isConnect(){
		return btmode != MODE_UNKNOWN;
	}
	
	@Override
	public String getValid(){
		return cmdValid();
	}
	
	/**
	 * Goes through getCmd, so this query also becomes the frame that runThread resends.
	 */
	public void timerQuery(){
		BluetoothControl.sendCfg(getCmd("31", "01", false));
	}
	
	@Override
	public int bleLock(){
		return 0;
	}
	
	@Override
	public int bleUnLock(){
		return 0;
	}
	
	@Override
	public int bleShake(){
		return 0;
	}

	@Override
	public String getCmd(String trcd, TreeNode param) {
		UtilsField.curdev();

		if (trcd.equals("")){
			return getCmd("31", "20", false);
		}
		else if (trcd.equals("")){
			return getCmd("31", "20", false);
		}
		else if (trcd.equals("")){
			return getCmd("31", "04", false);
		}
		else if (trcd.equals("")){
			return getCmd("31", "08", false);
		}
		else if (trcd.equals("")){
			return getCmd("31", "10", false);
		}
		else if (trcd.equals("")){
			return getCmd("31", "80", false);
		}
		else if (trcd.equals("")){
			return getCmd("31", "40", false);
		}
		else if (trcd.equals("")){
			return getCmd("31", "80", false);
		}
		else if (trcd.equals("")){
			return getCmd("31", "40", false);
		}
		else if (trcd.equals("")){
			String name = Hex.bytesToHex(param.get("name").getBytes());
			BluetoothControl.sendCtrl("" + name);
		}
		
		return "";
	}
	
	@Override
	public void initFirmUpdate(OnBleMsg ble,int blelen) {
		
	}
	
	@Override
	public void sendFirm(String firm) {
		
	}
	
	@Override
	public void sendFirmCheck(String cmd) {
		
	}
	
	@Override
	public void sendFirmUpdate(String cmd) {
		
	}
	
	@Override
	public void sendFirmInfo(String cmd) {
		
	}

}
