/*
 * Stand-in for the old Facebook Android SDK's DialogError (com.facebook.android): an error of the
 * dialog itself reported to a dialog listener. The stand-in Facebook never reports one.
 */
package com.facebook.android;

public class DialogError extends Exception {
}
