/*
 * Opens a Facebook feed dialog prefilled with a link, name, description and picture, plus a fixed
 * action entry with its own name and link, and reports the outcome to the caller's listener.
 */
package hk.teldato.samico.model;

import android.content.Context;
import android.os.Bundle;

import com.facebook.android.Facebook;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookManager {
	
	private static final String ACTION_FEED = "feed";
	private static final String appId = Model.FacebookAppId;	
	/**
	 * One Facebook client is built at class load from the app id in Model and shared by every
	 * call.
	 */
	protected static Facebook mFacebook = new Facebook (appId);
	
	public static void shareToFacebook(String link, String name,
			String description, String imageURL, final Context context,
			final Facebook.DialogListener listener) {
		final Bundle parameters = new Bundle();
		// Null arguments are left out of the dialog parameters.
		if (link != null)
			parameters.putString("link", link);
		if (name != null)
			parameters.putString("name", name);
		if (description != null)
			parameters.putString("description", description);
		if (imageURL != null)
			parameters.putString("picture", imageURL);
		String strActions = null;
		try {
			final JSONObject actions = new JSONObject();
			actions.put("name",
					"Get Samico Android App");
			actions.put("link",
					"https://market.android.com/details?id=hk.teldato.samico.activity");
			strActions = actions.toString();

		} catch (final JSONException jsone) {

			jsone.printStackTrace();
		}
		// If building the action JSON failed, the dialog is still shown without it.
		if (strActions != null) {
			parameters.putString("actions", strActions);
		}

		mFacebook.dialog(context, ACTION_FEED, parameters, listener);
	}
	
}
