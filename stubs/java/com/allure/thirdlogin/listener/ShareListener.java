// Stand-in for the thirdlogin sign-in/share SDK: callbacks of a share (doShare).
package com.allure.thirdlogin.listener;

import com.allure.thirdlogin.PlatformType;

public interface ShareListener {
	void onComplete(PlatformType platform);

	void onError(PlatformType platform, String errMsg);

	void onCancel(PlatformType platform);
}
