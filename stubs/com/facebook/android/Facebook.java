/*
 * Stand-in for the old Facebook Android SDK (com.facebook.android), with only the members
 * FacebookManager and the share listeners use. It opens no dialog and does no network I/O:
 * dialog() hands the parameters it was given back to the listener's onComplete.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

public class Facebook {

	private final String mAppId;

	public Facebook(String appId) {
		mAppId = appId;
	}

	/**
	 * Stands in for the dialog of the given action (e.g. "feed"): completes at once with a copy of
	 * its parameters.
	 */
	public void dialog(Context context, String action, Bundle parameters,
			DialogListener listener) {
		// Calls back before returning; the SDK waits on its web dialog.
		listener.onComplete(new Bundle(parameters));
	}

	/** Outcome of a dialog. */
	public interface DialogListener {

		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
