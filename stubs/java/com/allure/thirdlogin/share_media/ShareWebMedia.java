// Stand-in for the thirdlogin sign-in/share SDK: a web page to share (title, description, thumb, url).
package com.allure.thirdlogin.share_media;

public class ShareWebMedia extends ShareMedia {
}
