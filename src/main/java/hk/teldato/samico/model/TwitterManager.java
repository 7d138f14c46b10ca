/*
 * Static wrapper around a twitter4j client for OAuth sign-in and posting, sharing one set of
 * static fields across all calls. initializeTwitter must run first to load the preferences and
 * client, and setActivity must run before login, because the WebView and layouts need a host
 * activity. oauthlogin either restores a saved access token or fetches a request token in the
 * background and shows the sign-in page. The callback intent then goes to dealWithTwitterResponse,
 * which exchanges the verifier, saves the token and reports through the stored callback. The
 * tweetMessage methods post on a background thread and show a toast with the result.
 */
package hk.teldato.samico.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import hk.teldato.samico.activity.MainActivity;
import hk.teldato.samicolib.R;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * 
 * Manages the communication to twitter
 * Provides authorisation and status updates
 *
 */
public class TwitterManager {

	private static final String PREF_ACCESS_TOKEN = Model.TwitterAccessToken;
	private static final String PREF_ACCESS_TOKEN_SECRET = Model.TwitterAccessTokenSecret;

	private static final String TAG = "TwitterManager";
	
	/* Private static variables */
	private static SharedPreferences mPrefs;
	/**
	 * The request token is written by loginNewUser and read later by authoriseNewUser. It must
	 * still hold the same token when the callback intent arrives.
	 */
	private static RequestToken mReqToken;
	private static Twitter mTwitter;
	private static Activity activity;
	private static TwitterLoginCallback callback;

	/* App consumer credentials and callback */
	private static final String CONSUMER_KEY = Model.TwitterKey;
	private static final String CONSUMER_SECRET = Model.TwitterSecret;
	private static final String CALLBACK_URL = Model.TwitterCallbackURI;


	/**
	 * The callback is stored before branching, and every later outcome reports to it, so a new
	 * call replaces the listener of an earlier one. This throws NullPointerException if
	 * initializeTwitter has not run, because mPrefs would still be null.
	 */
	public static void oauthlogin(TwitterLoginCallback cb) {

		callback = cb;

		// Only the token key is checked. A saved secret without a token still leads to a new
		// login.
		if (mPrefs.contains(PREF_ACCESS_TOKEN)) {

			Log.i(TAG, "Repeat User");
			loginAuthorisedUser();
		} else {

			Log.i(TAG, "New User");
			loginNewUser();
		}
	}

	public static void initializeTwitter() {

		// The consumer key and secret are set once on a single client instance, which all later
		// requests reuse.
		mPrefs = Model.getInstance().applicationContext.getSharedPreferences("twitterPrefs", Context.MODE_PRIVATE);
		Log.i(TAG, "Got Preferences");
		mTwitter = new TwitterFactory().getInstance();
		Log.i(TAG, "Got Twitter4j");
		mTwitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		Log.i(TAG, "Inflated Twitter4j");
	}

	public static void setActivity(Activity act) {
		activity = act;
	}

	public static void loginNewUser() {

		// doInBackground runs the network request off the UI thread, and onPostExecute runs back
		// on the UI thread, where WebView and setContentView may be used. The string passed to the
		// constructor is ignored.
		TwitterTask login = new TwitterTask(""){

			@Override
			protected String doInBackground(String... params) {

				Log.i(TAG, "Request App Authentication");

				try {
					mReqToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
				} catch (TwitterException e) {
					e.printStackTrace();
					mReqToken = null;
				}

				return "";
			}

			protected void onPostExecute(String result) {

				// Without a request token there is no page to sign in on.
				if (mReqToken == null) {
					callback.onLoginFail();
					return;
				}
				Log.i(TAG, "Starting Webview to login to twitter");
				WebView twitterSite = new WebView(activity);
				twitterSite.loadUrl(mReqToken.getAuthenticationURL());
				// The WebView replaces the whole activity content. The main layout is only
				// restored by dealWithTwitterResponse or authoriseNewUser.
				activity.setContentView(twitterSite);

				super.onPostExecute(result);
			};
		};

		login.execute();
	}

	public static void loginAuthorisedUser() {

		// Both strings default to null when absent. The token is not checked against the server
		// here; success is reported at once.
		String token = mPrefs.getString(PREF_ACCESS_TOKEN, null);
		String secret = mPrefs.getString(PREF_ACCESS_TOKEN_SECRET, null);

		AccessToken at = new AccessToken(token, secret);
		mTwitter.setOAuthAccessToken(at);

		callback.onLoginSuccess();
	}

	public static void dealWithTwitterResponse(Intent intent) {
		Uri uri = intent.getData();
		// Intents whose data does not start with CALLBACK_URL are ignored without calling the
		// callback. A matching URI with no oauth_verifier is treated as a cancel: the main layout
		// and history view are restored.
		if (uri != null && uri.toString().startsWith(CALLBACK_URL)) {
			String oauthVerifier = uri.getQueryParameter("oauth_verifier");

			if (oauthVerifier == null) {
				activity.setContentView(R.layout.activity_main);
				((MainActivity) activity).prepareLayout("history");
				callback.onLoginCancelled();
			} else {

				authoriseNewUser(oauthVerifier);
			}

		}
	}

	public static void authoriseNewUser(final String oauthVerifier) {

		TwitterTask auth = new TwitterTask(""){

			@Override
			protected String doInBackground(String... params) {

				try {

					// Exchanges the stored request token plus the verifier for an access token.
					// Saving it means the next oauthlogin takes the repeat-user path.
					AccessToken at = mTwitter.getOAuthAccessToken(mReqToken, oauthVerifier);
					mTwitter.setOAuthAccessToken(at);
					saveAccessToken(at);
				} catch (TwitterException e) {
					// Toasts must be shown from the UI thread
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(Model.getInstance().applicationContext, "Twitter auth error x01, try again later", Toast.LENGTH_SHORT).show();
						}
					});
					return null;
				}

				return "";
			}

			// This runs even after a TwitterException, which returns null: the main layout comes
			// back either way, and only a saved token counts as a login.
			protected void onPostExecute(String result) {

				activity.setContentView(R.layout.activity_main);
				((MainActivity) activity).prepareLayout("history");

				if (result == null) {
					callback.onLoginFail();
					return;
				}
				callback.onLoginSuccess();
			};
		};

		auth.execute();
	}

	public static void tweetMessage(final String tweetText) {

		TwitterTask tweet = new TwitterTask(""){

			@Override
			protected String doInBackground(String... params) {

				String status;

				try {
					mTwitter.updateStatus(tweetText);
					status = "success";

				} catch (TwitterException e) {

					e.printStackTrace();
					// When getErrorMessage() is null, the fixed text is used. Otherwise the toast
					// shows getMessage(), not the error message that was checked.
					status = e.getErrorMessage() == null ? "Undefined error" : e.getMessage();
				}

				return status;
			}

			protected void onPostExecute(String result) {

				if (result.equals("success")) {
					Toast.makeText(Model.getInstance().applicationContext, "Tweet successfully!", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(Model.getInstance().applicationContext, "Tweet error: " + result, Toast.LENGTH_SHORT).show();
				}
				
				super.onPostExecute(result);
			};

		};

		tweet.execute();
	}

	public static void tweetMessage(final File file, final String tweetText) {

		// A null file falls back to the text-only overload.
		if(file == null)
			tweetMessage(tweetText);
		else {

			TwitterTask tweet = new TwitterTask(""){

				@Override
				protected String doInBackground(String... params) {

					String status;

					try {

						StatusUpdate fileSU = new StatusUpdate(tweetText);
						fileSU.setMedia(file);
						mTwitter.updateStatus(fileSU);
						status = "success";

					} catch (TwitterException e) {
						Log.d(TAG, "Tweet error: " + e.getErrorMessage());
						status = e.getErrorMessage() == null ? "Undefined Exception" : e.getMessage();
					}

					return status;
				}

				protected void onPostExecute(String result) {

					if (result.equals("success")) {
						Toast.makeText(Model.getInstance().applicationContext, "Tweet successfully!", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(Model.getInstance().applicationContext, "Tweet error: " + result, Toast.LENGTH_SHORT).show();
					}
					
					super.onPostExecute(result);
				};
			};

			tweet.execute();
		}
	}

	/**
	 * commit() writes synchronously, which is acceptable here because the caller is
	 * doInBackground, off the UI thread.
	 */
	public static void saveAccessToken(AccessToken at) {

		String token = at.getToken();
		String secret = at.getTokenSecret();

		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(PREF_ACCESS_TOKEN, token);
		editor.putString(PREF_ACCESS_TOKEN_SECRET, secret);
		editor.commit();
	}
	
	/**
	 * Interface for login success or failure notification
	 *
	 */
	public interface TwitterLoginCallback{
		
		public void onLoginSuccess();
		public void onLoginFail();
		public void onLoginCancelled();

	}

	/**
	 * Base task that fixes all three AsyncTask type parameters to String. The constructor argument
	 * is ignored, and the default doInBackground returns null, so each use overrides it.
	 */
	public static class TwitterTask extends AsyncTask<String, String, String> {

		public TwitterTask(String string) {}

		@Override
		protected String doInBackground(String... params) {
			return null;
		}

	}

}
