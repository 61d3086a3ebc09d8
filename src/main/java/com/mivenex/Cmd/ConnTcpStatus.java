/*
 * Static holder for one waiting delegate and its flag; clearWait resets only the delegate and
 * leaves the flag.
 */
package com.mivenex.Cmd;

/**
 * 等待 ACC 状态的回调
 */
public class ConnTcpStatus {
	static IAction.Delegate _wait = null;
	static int _flag = 0;

	public static IAction.Delegate getWait() {
		return _wait;
	}

	public static int getWaitFlag() {
		return _flag;
	}

	public static void clearWait() {
		_wait = null;
	}
}
