// Stand-in for the thirdlogin sign-in/share SDK (WeChat). The WeChat client is never present here:
// sign-in and share report it missing through their listeners; the last shared media is kept.
package com.allure.thirdlogin;

import android.app.Activity;
import android.content.Context;

import com.allure.thirdlogin.listener.AuthListener;
import com.allure.thirdlogin.listener.ShareListener;
import com.allure.thirdlogin.share_media.ShareMedia;

public class SocialApi {
	public static final String NO_CLIENT = "WeChat client not installed";

	private ShareMedia lastShare;

	public SocialApi(Context context) {
	}

	public void doOauthVerify(Activity activity, PlatformType platform, AuthListener listener) {
		listener.onError(platform, NO_CLIENT);
	}

	public void doShare(Activity activity, PlatformType platform, ShareMedia media, ShareListener listener) {
		lastShare = media;
		listener.onError(platform, NO_CLIENT);
	}

	// the media of the last doShare, null before any
	public ShareMedia getLastShare() {
		return lastShare;
	}
}
