package com.mivenex.Utils;

import android.app.Application;

import com.allure.thirdlogin.SocialApi;

/**
 * Application base: singleton access, distribution name, BLE scan callback, social API.
 */
public class MyApplication extends Application {
	private static MyApplication _instance;
	/**
	 * volatile so a callback set on one thread is seen by another thread reading it.
	 */
	private volatile BleCallback _bleCallback;
	private SocialApi _socialApi;

	// Receives each scanned BLE device
	public interface BleCallback {
		void addBle(String tid, String addr);
	}

	public MyApplication() {
		// Also set in the constructor so getInstance() is non-null before onCreate runs.
		_instance = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		_instance = this;
	}

	public static MyApplication getInstance() {
		return _instance;
	}

	// Distribution name (asset folder); subclasses name theirs
	public String distribute() {
		return "";
	}

	public String packName() {
		return getPackageName();
	}

	// null unregisters
	public void setBleCallback(BleCallback callback) {
		_bleCallback = callback;
	}

	public BleCallback getBleCallback() {
		return _bleCallback;
	}

	/**
	 * Synchronized so concurrent first calls create only one SocialApi.
	 */
	public synchronized SocialApi getSocialApi() {
		if (_socialApi == null) _socialApi = new SocialApi(this);
		return _socialApi;
	}
}
