/*
 * Holds the data for one BLE command. Command.send fills the server fields, timeout and absolute
 * expiry (send time plus timeout, in milliseconds) before passing it to BLESend.
 */
package com.mivenex.Cmd;

import android.os.Handler;

import com.mivenex.Utils.TreeNode;

/**
 * 待发送的命令请求
 */
public class CmdRequest {
	public String _trcd;
	public TreeNode _keys;
	public String _seq = null;
	public String _bleparm;
	public String _ip;
	public String _domain;
	public String _domain2;
	public String _domain3;
	public int _port;
	public long _timeout;
	public long _expire;
	public long _tmsend;
	public int _slot;
	public int _mode;
	public Handler _hb;
	public Handler _hbs;
}
