// Stand-in for the thirdlogin sign-in/share SDK: the platforms it can reach (only WeChat is used).
package com.allure.thirdlogin;

public enum PlatformType {
	WEIXIN
}
