/*
 * Stand-in for the old Sina Weibo Android SDK's WeiboException (com.weibo.net): a request the
 * service refuses.
 */
package com.weibo.net;

public class WeiboException extends Exception {

	public WeiboException(String message) {
		super(message);
	}
}
