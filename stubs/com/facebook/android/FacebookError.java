/*
 * Stand-in for the old Facebook Android SDK's FacebookError (com.facebook.android): an error the
 * service reports to a dialog listener. The stand-in Facebook never reports one.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
