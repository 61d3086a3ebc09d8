// Stand-in for the thirdlogin sign-in/share SDK: common base of the media given to doShare.
package com.allure.thirdlogin.share_media;

import android.graphics.Bitmap;

/**
 * Holds the title, description, thumbnail and page URL that every shared media carries.
 */
public abstract class ShareMedia {
	private String title;
	private String description;
	private Bitmap thumb;
	private String webPageUrl;

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setThumb(Bitmap thumb) {
		this.thumb = thumb;
	}

	public Bitmap getThumb() {
		return thumb;
	}

	public void setWebPageUrl(String webPageUrl) {
		this.webPageUrl = webPageUrl;
	}

	public String getWebPageUrl() {
		return webPageUrl;
	}
}
