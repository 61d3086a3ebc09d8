package com.mivenex.ble;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * Base of the BLE handlers that BLESend selects by device type. The bodies here are those of a
 * handler that knows no frame: never valid, no commands, and a request is answered with EC0179.
 */
public abstract class IBleCmd {
	/** One received frame; null fields mean the frame was not understood. */
	public static class BtMsg {
		public String msg;
		public String pack;
		public String trcd;
		public String type;
		public String trsq;
	}

	/** Receiver of firmware-update progress. */
	public interface OnBleMsg {
	}

	public String pkecmd;

	/**
	 * A handler that knows no frame never reports the link as valid.
	 */
	public boolean isValid() {
		return false;
	}

	public String getValid() {
		return "";
	}

	public String getCmd(String trcd, TreeNode keys) {
		return "";
	}

	// no frame for any command: the request's slot gets EC0179 at once
	public void sendCmd(CmdRequest req) {
		TreeNode rsp = new TreeNode();
		UtilsField.setRetCode(rsp, "EC0179");
		CmdHelper.sendMessage(req._slot, 0, rsp);
	}

	public void sendValid() {
	}

	public void setConnect(boolean connect) {
	}

	/**
	 * false: no received frame is claimed by this handler.
	 */
	public boolean onReceive(String hex) {
		return false;
	}

	public boolean getResponse(BtMsg msg) {
		return false;
	}

	public void clear() {
	}

	public void checkThread() {
	}

	public int bleLock() {
		return 0;
	}

	public int bleUnLock() {
		return 0;
	}

	public int bleShake() {
		return 0;
	}

	public void initFirmUpdate(OnBleMsg hb, int length) {
	}

	public void sendFirm(String firm) {
	}

	public void sendFirmCheck(String check) {
	}

	public void sendFirmUpdate(String body) {
	}

	public void sendFirmInfo(String info) {
	}

	public int sendBleLockSet() {
		return 0;
	}

	/**
	 * The send* methods call the matching ble* method, so a subclass that overrides bleLock,
	 * bleUnLock or bleShake changes both paths.
	 */
	public int sendBleLock() {
		return bleLock();
	}

	public int sendBleUnlock() {
		return bleUnLock();
	}

	public void sendShake() {
		bleShake();
	}

	public void setScreen(boolean on) {
	}
}
