// Stand-in for the thirdlogin sign-in/share SDK: callbacks of a sign-in (doOauthVerify).
package com.allure.thirdlogin.listener;

import com.allure.thirdlogin.PlatformType;

import java.util.Map;

public interface AuthListener {
	// data holds the platform's answer, e.g. "code" = the WeChat auth code
	void onComplete(PlatformType platform, Map<String, String> data);

	void onError(PlatformType platform, String errMsg);

	void onCancel(PlatformType platform);
}
