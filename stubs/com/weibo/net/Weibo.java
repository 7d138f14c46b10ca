/*
 * Stand-in for the old Sina Weibo Android SDK (com.weibo.net), with only the members the share
 * code calls. It does no network I/O: authorize() completes at once with a locally made
 * "access_token" and an "expires_in" of one day, the session is valid while the access token
 * set by setAccessToken has not expired, and share2weibo() checks its arguments and returns.
 */
package com.weibo.net;

import android.app.Activity;
import android.os.Bundle;

import java.io.File;
import java.util.UUID;

public class Weibo {

	private static final String SESSION_SECONDS = "86400";

	private static Weibo sInstance;

	private AccessToken mAccessToken;

	public static synchronized Weibo getInstance() {
		if (sInstance == null) {
			sInstance = new Weibo();
		}
		return sInstance;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && mAccessToken.getToken() != null
				&& mAccessToken.getToken().length() > 0
				&& (mAccessToken.getExpiresTime() == 0
						|| System.currentTimeMillis() < mAccessToken.getExpiresTime());
	}

	public void authorize(Activity activity, WeiboDialogListener listener) {
		Bundle values = new Bundle();
		// A random UUID, not a token any server issued.
		values.putString("access_token", UUID.randomUUID().toString());
		values.putString("expires_in", SESSION_SECONDS);
		listener.onComplete(values);
	}

	public void setAccessToken(AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	public AccessToken getAccessToken() {
		return mAccessToken;
	}

	/**
	 * Stands in for posting content, with the picture at picPath if one is given. Throws
	 * WeiboException when the token, the token secret or the content is missing, or the picture
	 * file does not exist.
	 */
	public void share2weibo(Activity activity, String accessToken, String tokenSecret,
			String content, String picPath) throws WeiboException {
		// Posts nothing; the SDK's share2weibo instead opens its share screen with these values.
		if (accessToken == null || accessToken.length() == 0) {
			throw new WeiboException("access token missing");
		}
		if (tokenSecret == null) {
			throw new WeiboException("token secret missing");
		}
		if (content == null || content.length() == 0) {
			throw new WeiboException("content missing");
		}
		if (picPath != null && !new File(picPath).isFile()) {
			throw new WeiboException("picture not found: " + picPath);
		}
	}
}
