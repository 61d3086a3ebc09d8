// Stand-in for the thirdlogin sign-in/share SDK: an image to share.
package com.allure.thirdlogin.share_media;

import android.graphics.Bitmap;

public class ShareImageMedia extends ShareMedia {
	private Bitmap image;

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public Bitmap getImage() {
		return image;
	}
}
