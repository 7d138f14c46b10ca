package hk.teldato.samico.fragment;

import static hk.teldato.samico.fragment.ExportJobsTest.hoursAgo;
import static hk.teldato.samico.fragment.ExportJobsTest.openSession;
import static hk.teldato.samico.fragment.ExportJobsTest.oximeter;
import static hk.teldato.samico.fragment.ExportJobsTest.weight;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.facebook.android.Facebook;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import hk.teldato.samico.AppTestSupport;
import hk.teldato.samico.activity.MainActivity;
import hk.teldato.samico.activity.OximeterSessionActivity;
import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.TapeMeasurement;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.model.DateFormatUtil;
import hk.teldato.samico.model.FacebookManager;
import hk.teldato.samico.model.Model;
import hk.teldato.samicolib.R;
import twitter4j.conf.ConfigurationContext;
import twitterstandin.TwitterStandInServer;

/** Sharing the latest reading to Facebook, Weibo and Twitter from History and an oximeter session. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

    /**
     * Set only by startTwitter, so it stays null in tests that never call it; tearDown checks for
     * that.
     */
    private TwitterStandInServer twitter;

    @After
    public void tearDown() throws Exception {
        if (twitter != null) {
            twitter.stop();
        }
        // Both statics are shared by every test in the run, so each is reset here whether or not
        // the test replaced it.
        setStatic(FacebookManager.class, "mFacebook", new Facebook(Model.FacebookAppId));
        setStatic(Weibo.class, "sInstance", null);
    }

    @Test
    public void historySharesLatestWeightWithTrendToFacebook() throws Exception {
        FeedDialogs facebook = new FeedDialogs();
        // From here on, the app's feed dialog goes through the recorder, which keeps a copy of
        // each parameter Bundle.
        setStatic(FacebookManager.class, "mFacebook", facebook);
        ActivityController<MainActivity> main = AppTestSupport.startMain();
        User u = AppTestSupport.newUser("Ann");
        // Two weights 47 hours apart give the trend: (70 - 75) / 75 = -6.67 %, shown as "down
        // -6.7%" since the older reading's date.
        Date before = hoursAgo(48);
        weight(u, 75f, before);
        weight(u, 70f, hoursAgo(1));
        AppTestSupport.enter(main, u, "history");

        shareFromHistory(main, "Facebook");

        assertEquals(1, facebook.feeds.size());
        Bundle feed = facebook.feeds.get(0);
        assertEquals("My current weight is 70.0kg, down -6.7% since "
                + DateFormatUtil.getInstance().format(before)[0] + ".", feed.getString("description"));
        assertEquals(main.get().getString(R.string.app_name), feed.getString("name"));
        assertEquals(Model.FacebookShareLink, feed.getString("link"));
        assertEquals(Model.FacebookShareImage, feed.getString("picture"));
        assertTrue(feed.getString("actions"), feed.getString("actions").contains("Get Samico Android App"));
    }

    @Test
    public void historyAuthorizesWeiboThenPostsReadingWithPicture() throws Exception {
        WeiboPosts weibo = new WeiboPosts();
        setStatic(Weibo.class, "sInstance", weibo);
        shareLatestWeight("Weibo");

        // The Weibo path signs in before posting, so the recorder must now hold a valid session,
        // and the token it posted with must be that session's token.
        assertTrue(weibo.isSessionValid());
        assertEquals(Model.WeiboAppSecret, weibo.secret);
        assertEquals(weibo.getAccessToken().getToken(), weibo.token);
        assertEquals("My current weight is 70.0kg.", weibo.content);
        byte[] picture = Files.readAllBytes(new File(weibo.picPath).toPath());
        // 0xFF 0xD8 are the two bytes that open every JPEG file, so the picture sent is a JPEG.
        assertEquals((byte) 0xFF, picture[0]);
        assertEquals((byte) 0xD8, picture[1]);
    }

    @Test
    public void historySharesLatestTapeMeasurementsByBodyPart() throws Exception {
        WeiboPosts weibo = new WeiboPosts();
        setStatic(Weibo.class, "sInstance", weibo);
        ActivityController<MainActivity> main = AppTestSupport.startMain();
        User u = AppTestSupport.newUser("Ann");
        // One tape data point owns both measurements through its id, so the datapoint must be
        // saved before them.
        DataPoint dp = new DataPoint();
        dp.setUser(u);
        dp.setType(DataPoint.TYPE_NECK_INVERSE);
        dp.setDateCreate(hoursAgo(1));
        dp.save();
        // Paired by index with the user's first two body parts; the expected text names them Chest
        // and Waist in that order.
        float[] cm = { 90f, 75.5f };
        for (int i = 0; i < cm.length; i++) {
            TapeMeasurement m = new TapeMeasurement();
            m.setDatapointId(dp.getId());
            m.setPartsId(u.bodyParts().get(i).getId());
            m.setUnit(TapeMeasurement.TapeUnit.CentiMeter);
            m.setValue(cm[i]);
            m.save();
        }
        AppTestSupport.enter(main, u, "history");
        shareFromHistory(main, "Weibo");

        assertEquals("My current tape measurements are: Chest: 90.0cm, Waist: 75.5cm.", weibo.content);
    }

    @Test
    public void historyTwitterNewUserSignsInThroughCallbackThenTweetsWithPicture() throws Exception {
        // The server must be up before sharing, as the sign-in request goes out as soon as Twitter
        // is picked.
        startTwitter();
        ActivityController<MainActivity> main = shareLatestWeight("Twitter");

        // Twitter's sign-in page takes over the screen; signing in there sends the browser back to
        // the app's callback.
        WebView page = (WebView) ((android.view.ViewGroup) main.get().findViewById(android.R.id.content)).getChildAt(0);
        // Redirects are not followed, so the test can read the 302 and its Location, which must
        // point back at the app's callback URI.
        HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        signIn.setInstanceFollowRedirects(false);
        assertEquals(302, signIn.getResponseCode());
        Uri callback = Uri.parse(signIn.getHeaderField("Location"));
        assertTrue(callback.toString(), callback.toString().startsWith(Model.TwitterCallbackURI));
        // Delivering the callback as an ACTION_VIEW intent resumes the flow; idle then runs the
        // token exchange and the tweet.
        main.newIntent(new Intent(Intent.ACTION_VIEW, callback));
        AppTestSupport.idle();

        List<TwitterStandInServer.Post> posts = twitter.posts();
        assertEquals(1, posts.size());
        assertEquals("My current weight is 70.0kg.", posts.get(0).status);
        // The tweet's media must equal, byte for byte, the samico.png the app wrote to its files
        // directory.
        assertArrayEquals(Files.readAllBytes(main.get().getFileStreamPath("samico.png").toPath()), posts.get(0).media);
        assertEquals("Tweet successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals("history", main.get().mTabHost.getCurrentTabTag());
        assertEquals(posts.get(0).accessToken, main.get().getSharedPreferences("twitterPrefs", Context.MODE_PRIVATE)
                .getString(Model.TwitterAccessToken, null));
    }

    @Test
    public void oximeterSessionTweetsLatestOximeterReadingAtOnceForReturningUser() throws Exception {
        startTwitter();
        ActivityController<MainActivity> main = AppTestSupport.startMain();
        String[] signedIn = twitter.issueAccessToken();
        main.get().getSharedPreferences("twitterPrefs", Context.MODE_PRIVATE).edit()
                .putString(Model.TwitterAccessToken, signedIn[0])
                .putString(Model.TwitterAccessTokenSecret, signedIn[1]).commit();
        User u = AppTestSupport.newUser("Ann");
        // The expected text uses values found only in the 6-hour-old session, not in the
        // 30-hour-old one.
        oximeter(u, hoursAgo(30), new double[] {95, 94}, new double[] {80, 82});
        oximeter(u, hoursAgo(6), new double[] {97, 96, 98}, new double[] {70, 72, 71});
        // A newer weight heads the history list the session was opened from.
        weight(u, 70f, hoursAgo(1));
        AppTestSupport.enter(main, u, "history");
        ActivityController<OximeterSessionActivity> session = openSession(main);

        shadowOf(session.get()).clickMenuItem(R.id.menu_share);
        pick("Twitter");

        // With a stored token, the only request is the media update; no sign-in round trip
        // happens.
        assertEquals(Arrays.asList("/1.1/statuses/update_with_media.json"), twitter.requests());
        TwitterStandInServer.Post post = twitter.posts().get(0);
        assertEquals(signedIn[0], post.accessToken);
        assertEquals("My current oximeter readings are: PR BPM: 71, SPO2: 97% PI: 1.5%.", post.status);
        assertEquals("Tweet successfully!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void twitterSignInThatCannotReachTwitterLeavesHistoryOnScreen() throws Exception {
        // No stand-in server: the request token cannot be had.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Background tasks run at once here too, so the failed token request has finished by the
        // time sharing returns.
        ActivityController<MainActivity> main = shareLatestWeight("Twitter");

        // The share button still showing means no sign-in page replaced the History content.
        assertTrue(main.get().findViewById(R.id.history_share).isShown());
    }

    @Test
    public void twitterRefusingTheSignInReportsItAndTweetsNothing() throws Exception {
        startTwitter();
        ActivityController<MainActivity> main = shareLatestWeight("Twitter");
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(Model.TwitterCallbackURI + "?oauth_verifier=expired")));
        AppTestSupport.idle();

        assertEquals("Twitter auth error x01, try again later", ShadowToast.getTextOfLatestToast());
        assertTrue(twitter.posts().isEmpty());
        assertTrue(main.get().findViewById(R.id.history_share).isShown());
    }

    // --- helpers

    private void startTwitter() throws Exception {
        twitter = new TwitterStandInServer(URI.create(ConfigurationContext.getInstance().getRestBaseURL()).getPort());
        // Each background task runs at once, as the main looper's next step waits on it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void shareFromHistory(ActivityController<MainActivity> main, String service) {
        // The share button opens the service dialog; pick then chooses the service in it.
        main.get().findViewById(R.id.history_share).performClick();
        pick(service);
    }

    /** Ann's weight of an hour ago, shared from History. */
    private static ActivityController<MainActivity> shareLatestWeight(String service) throws Exception {
        ActivityController<MainActivity> main = AppTestSupport.startMain();
        User u = AppTestSupport.newUser("Ann");
        weight(u, 70f, hoursAgo(1));
        AppTestSupport.enter(main, u, "history");
        shareFromHistory(main, service);
        return main;
    }

    /** Picks the service by name in the "share to" dialog. */
    private static void pick(String service) {
        // Idling first lets the dialog show, so getLatestAlertDialog returns it rather than an
        // older one.
        AppTestSupport.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = Arrays.asList(Arrays.stream(shadowOf(dialog).getItems()).map(CharSequence::toString).toArray(String[]::new));
        // The exact list, in order, is checked before indexOf is used, so each name passed maps to
        // a real item.
        assertEquals(Arrays.asList("Facebook", "Weibo", "Twitter"), items);
        shadowOf(dialog).clickOnItem(items.indexOf(service));
        // Runs whatever the chosen service queued on the main looper.
        AppTestSupport.idle();
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        // getDeclaredField reaches private fields; the null receiver in set works because the
        // field is static.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Keeps the parameters of each feed dialog the app opens. */
    static class FeedDialogs extends Facebook {
        /**
         * One entry per dialog call, in call order.
         */
        final List<Bundle> feeds = new java.util.ArrayList<>();

        FeedDialogs() {
            super(Model.FacebookAppId);
        }

        @Override
        public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
            // Every dialog the app opens through this object is expected to be a feed dialog.
            assertEquals("feed", action);
            // Stored as a copy, so later changes to the app's Bundle do not alter what was
            // recorded.
            feeds.add(new Bundle(parameters));
            super.dialog(context, action, parameters, listener);
        }
    }

    /** Keeps what the app posts to Weibo. */
    static class WeiboPosts extends Weibo {
        /**
         * Hold the arguments of the last post; they stay null until share2weibo returns normally.
         */
        String token, secret, content, picPath;

        @Override
        public void share2weibo(Activity activity, String accessToken, String tokenSecret, String content,
                String picPath) throws WeiboException {
            // The real method runs first, so a WeiboException leaves the fields unset and the
            // test's checks fail.
            super.share2weibo(activity, accessToken, tokenSecret, content, picPath);
            this.token = accessToken;
            this.secret = tokenSecret;
            this.content = content;
            this.picPath = picPath;
        }
    }
}
