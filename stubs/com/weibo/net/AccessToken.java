/*
 * Stand-in for the old Sina Weibo Android SDK's AccessToken (com.weibo.net): a token, its secret
 * and when it expires.
 */
package com.weibo.net;

public class AccessToken {

	private final String mToken;
	private final String mSecret;
	/** Expiry time in ms since the epoch; 0 when none was given. */
	private long mExpiresTime;

	public AccessToken(String token, String secret) {
		mToken = token;
		mSecret = secret;
	}

	public String getToken() {
		return mToken;
	}

	public String getSecret() {
		return mSecret;
	}

	/** expiresIn: seconds from now, as a decimal string; null or empty means no expiry. */
	public void setExpiresIn(String expiresIn) {
		if (expiresIn != null && expiresIn.length() > 0) {
			mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		} else {
			mExpiresTime = 0;
		}
	}

	long getExpiresTime() {
		return mExpiresTime;
	}
}
