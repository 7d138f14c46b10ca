/*
 * Stand-in for the old Sina Weibo Android SDK's WeiboDialogListener (com.weibo.net): the outcome
 * of an authorization.
 */
package com.weibo.net;

import android.os.Bundle;

public interface WeiboDialogListener {

	void onComplete(Bundle values);

	void onWeiboException(WeiboException e);

	void onError(DialogError e);

	void onCancel();
}
