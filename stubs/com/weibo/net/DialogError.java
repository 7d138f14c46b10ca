/*
 * Stand-in for the old Sina Weibo Android SDK's DialogError (com.weibo.net): an error of the
 * authorization dialog itself. The stand-in Weibo never reports one.
 */
package com.weibo.net;

public class DialogError extends Exception {
}
