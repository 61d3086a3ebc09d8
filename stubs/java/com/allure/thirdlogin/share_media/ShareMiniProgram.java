// Stand-in for the thirdlogin sign-in/share SDK: a WeChat mini-program page to share.
package com.allure.thirdlogin.share_media;

public class ShareMiniProgram extends ShareMedia {
	private String appid;
	private String param;

	// the mini-program's id
	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getAppid() {
		return appid;
	}

	// the page path (with its query) opened in the mini-program
	public void setParam(String param) {
		this.param = param;
	}

	public String getParam() {
		return param;
	}
}
