/*
 * Robolectric tests of the app's shell: first start with demo data, the home pager's enter and
 * lock controls, and adding, editing and deleting users through UserSettingsActivity. They also
 * cover the home profile wheel, health-standard page URLs, a gallery avatar that is cropped and
 * saved, and demo expiry. Most tests call startWith, which resets ModelState, saves the named
 * users and starts MainActivity into the shared main field that pager and page read. Other
 * activities are built from the intent main recorded, with main paused while they run and resumed
 * afterwards so home reloads. Form helpers find rows by their visible title text, using a
 * recursive view search.
 */
package hk.teldato.samico.fragment;

import static hk.teldato.samico.AppTestSupport.enter;
import static hk.teldato.samico.AppTestSupport.idle;
import static hk.teldato.samico.AppTestSupport.newUser;
import static hk.teldato.samico.AppTestSupport.startMain;
import static hk.teldato.samico.fragment.chart.ChartJobsTest.point;
import static hk.teldato.samico.fragment.chart.ChartJobsTest.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import hk.teldato.samico.activity.CropActivity;
import hk.teldato.samico.activity.HealthStandardActivity;
import hk.teldato.samico.activity.MainActivity;
import hk.teldato.samico.activity.SampleDataActivity;
import hk.teldato.samico.activity.UserSettingsActivity;
import hk.teldato.samico.adapter.HomePagerAdapter;
import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.Toothbrush;
import hk.teldato.samico.database.model.ToothbrushSession;
import hk.teldato.samico.database.model.ToothbrushStep;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.model.Model;
import hk.teldato.samico.model.ModelState;
import hk.teldato.samico.model.PreferenceManager;
import hk.teldato.samicolib.R;
import hk.teldato.view.ProfileDataCell;

/** The shell's jobs: first start, home (enter, lock), users (add, edit, delete, avatar), health page, expiry. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    /**
     * Set by startWith or directly by a test; pager and page dereference it, so it must be set
     * before they are called.
     */
    private ActivityController<MainActivity> main;

    @Test
    public void firstStartCreatesTheDemoUsersThatHomeLists() throws Exception {
        // With the state reset, starting main must launch SampleDataActivity as the first start.
        ModelState.reset();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SampleDataActivity.class.getName(), next.getComponent().getClassName());
        main.pause();
        ActivityController<SampleDataActivity> demo = Robolectric.buildActivity(SampleDataActivity.class, next).setup();
        // Polls in real time, idling the main looper every 20 ms, for up to two minutes; the
        // assertion after it reports a timeout.
        long deadline = System.currentTimeMillis() + 120000;
        while (!demo.get().isFinishing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(demo.get().isFinishing());
        demo.pause().stop().destroy();
        main.resume();
        idle();

        List<User> users = User.getAllUsers();
        assertEquals(main.get().getResources().getInteger(R.integer.total_sample_users), users.size());
        HomePagerAdapter adapter = (HomePagerAdapter) pager().getAdapter();
        // One page more than there are users: a later test clicks home_add on page 1 when only one
        // user exists, so the extra page is the add page.
        assertEquals(users.size() + 1, adapter.getCount());
        for (int i = 0; i < users.size(); i++) {
            // Home must list users in the same order as User.getAllUsers.
            assertEquals(users.get(i).getId(), adapter.datasource.get(i).getId());
        }
        assertEquals(users.get(0).getName(), text(page(0), R.id.home_name));
    }

    @Test
    public void enterMakesThePagesUserCurrentAndOpensMeasure() throws Exception {
        // startWith returns users in the order the names are given, so index 1 is Bob.
        User bob = startWith("Ann", "Bob")[1];
        pager().setCurrentItem(1);
        idle();
        main.get().findViewById(R.id.btn_home_enter).performClick();
        idle();
        assertEquals(bob.getId(), Model.getInstance().getCurrentUser().getId());
        // Entering switches to the measure tab and shows the tab bar.
        assertEquals("measure", main.get().mTabHost.getCurrentTabTag());
        assertEquals(View.VISIBLE, main.get().mTabHost.getTabWidget().getVisibility());
    }

    @Test
    public void homeLocksWithThePasswordOrAsksForOneAndUnlocksOnlyWithIt() throws Exception {
        User[] users = startWith("Ann", "Bob");
        User ann = users[0];
        ann.setPassword("1234");
        ann.save();
        // Pausing and resuming makes home reload Ann with the password just saved.
        main.pause().resume();
        idle();
        View enter = main.get().findViewById(R.id.btn_home_enter);

        // Ann has a password, so locking takes effect at once: the stored flag is set and the
        // enter button is hidden.
        page(0).findViewById(R.id.home_lock).performClick();
        idle();
        assertTrue(User.getUser(ann.getId()).isLocked());
        assertEquals(View.INVISIBLE, enter.getVisibility());
        ((EditText) page(0).findViewById(R.id.lock_pwd)).setText("0000");
        // A wrong password ("0000") must leave the enter button hidden.
        page(0).findViewById(R.id.lock_enter).performClick();
        idle();
        assertEquals(View.INVISIBLE, enter.getVisibility());
        ((EditText) page(0).findViewById(R.id.lock_pwd)).setText("1234");
        page(0).findViewById(R.id.lock_enter).performClick();
        idle();
        assertEquals(View.VISIBLE, enter.getVisibility());
        // After unlocking, the lock control is still there and only the session lock is cleared.
        assertNotNull(page(0).findViewById(R.id.home_lock));
        assertFalse(User.getUser(ann.getId()).isSessionLocked());

        // Bob has no password: the dialog sets one, refusing two that differ
        pager().setCurrentItem(1);
        idle();
        page(1).findViewById(R.id.home_lock).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Different entries keep the dialog open, show the notice and save no password.
        typePasswords(dialog, "ab", "ac");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.password_notice).getVisibility());
        assertTrue(dialog.isShowing());
        assertNull(User.getUser(users[1].getId()).getPassword());
        // Matching entries close the dialog, save the password and lock the session, so page 1 now
        // shows the password field.
        typePasswords(dialog, "ab", "ab");
        assertFalse(dialog.isShowing());
        User bob = User.getUser(users[1].getId());
        assertEquals("ab", bob.getPassword());
        assertTrue(bob.isSessionLocked());
        assertNotNull(page(1).findViewById(R.id.lock_pwd));
    }

    @Test
    public void addUserFromHomeSavesItWithItsDefaults() throws Exception {
        // With one user, pager position 1 is the add page.
        startWith("Ann");
        pager().setCurrentItem(1);
        idle();
        page(1).findViewById(R.id.home_add).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // No extras means the form opens for a new user; edits pass the user in a "userbundle"
        // extra.
        assertNull(intent.getExtras());
        main.pause();
        // Set before the form is built, so its height picker opens in the unit that the height
        // check below expects.
        Model.getInstance().setHeightUnit(1);
        ActivityController<UserSettingsActivity> form = Robolectric.buildActivity(UserSettingsActivity.class, intent).setup();
        View view = form.get().findViewById(R.id.user_settings_required);
        typeIn(view, R.string.name, "Cleo");
        chooseGender(view, 1);
        chooseBirthday(view, 1990);
        // The height picker is accepted without change, so its start value is kept: 5 ft 3 in = 63
        // in × 2.54 = 160.02 cm.
        row(view, R.string.height).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Saving a complete form finishes the activity; main is resumed afterwards so home shows
        // the new user.
        shadowOf(form.get()).clickMenuItem(R.id.menu_save);
        assertTrue(form.get().isFinishing());
        form.pause().stop().destroy();
        main.resume();
        idle();

        User cleo = User.getAllUsers().get(1);
        assertEquals("Cleo", cleo.getName());
        assertEquals(User.GENDER_FEMALE, cleo.getGender());
        assertEquals(160.02, cleo.getHeight(), 0.01); // 5 ft 3 in, the picker's start for a woman
        // A new user gets the defaults checked here: three toothbrush modes, a target and three
        // body parts.
        assertEquals(3, cleo.toothbrushModes().size());
        assertNotNull(cleo.target());
        assertEquals(3, cleo.bodyParts().size());
        assertEquals("Cleo", ((HomePagerAdapter) pager().getAdapter()).datasource.get(1).getName());
    }

    @Test
    public void addUserFromSettingsRefusesAnIncompleteFormWithItsMessage() throws Exception {
        User ann = startWith("Ann")[0];
        enter(main, ann, "settings");
        ViewGroup rows = (ViewGroup) main.get().findViewById(R.id.settings_layout_users);
        // The last row of the settings user list opens the add-user form.
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertNull(intent.getExtras());
        ActivityController<UserSettingsActivity> form = Robolectric.buildActivity(UserSettingsActivity.class, intent).setup();
        View required = form.get().findViewById(R.id.user_settings_required);
        View optional = form.get().findViewById(R.id.user_settings_optional);

        // Each save shows exactly one error, in this order: name, gender, birthday, missing
        // retype, then a retype that does not match.
        assertRefused(form, R.string.error_user_name);
        typeIn(required, R.string.name, "Dan");
        assertRefused(form, R.string.error_user_gender);
        chooseGender(required, 0);
        assertRefused(form, R.string.error_user_birthday);
        chooseBirthday(required, 1985);
        typeIn(optional, R.string.password, "pw");
        assertRefused(form, R.string.error_user_no_retype_password);
        typeIn(optional, R.string.retype_password, "px");
        assertRefused(form, R.string.error_user_paassword_not_match);
        // No refused save stored anything; Ann is still the only user.
        assertEquals(1, User.getUsersCount());

        // Once the retype matches, the same form saves; gender item 0 is stored as male.
        typeIn(optional, R.string.retype_password, "pw");
        shadowOf(form.get()).clickMenuItem(R.id.menu_save);
        assertTrue(form.get().isFinishing());
        User dan = User.getAllUsers().get(1);
        assertEquals("Dan", dan.getName());
        assertEquals(User.GENDER_MALE, dan.getGender());
        assertEquals("pw", dan.getPassword());
    }

    @Test
    public void editAsksALockedUsersPasswordAndDeleteRemovesTheUser() throws Exception {
        User[] users = startWith("Ann", "Bob");
        User ann = users[0];
        ann.setPassword("1234");
        ann.setLocked(true);
        ann.save();
        // Gives Bob a toothbrush data point, whose id brushedDay keeps for the check after he is
        // deleted.
        session(users[1], new Date(), 60);
        int brushedDay = (int) users[1].getLastDataPoint(DataPoint.TYPE_TOOTHBRUSH).getId();
        Toothbrush paired = new Toothbrush();
        paired.setUserId(users[1].getId());
        paired.setMacAddress("00:11:22:33:44:55");
        paired.save();
        // Counted while both users exist; with only these two, Bob's delete must leave exactly
        // half.
        int steps = ToothbrushStep.getAllSteps().size();
        enter(main, users[1], "settings");
        ViewGroup rows = (ViewGroup) main.get().findViewById(R.id.settings_layout_users);

        // Row 0 is Ann, who is locked, so a password dialog opens before the form does.
        rows.getChildAt(0).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText pwd = (EditText) dialog.findViewById(R.id.password_dialog_pwd);
        pwd.setText("0000");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A wrong password keeps the dialog open and starts nothing.
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        pwd.setText("1234");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // The right password closes the dialog and starts the edit form with Ann passed as a
        // parcelable.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        User passed = intent.getBundleExtra("userbundle").getParcelable("user");
        assertEquals(ann.getId(), passed.getId());

        main.pause();
        ActivityController<UserSettingsActivity> form = Robolectric.buildActivity(UserSettingsActivity.class, intent).setup();
        View required = form.get().findViewById(R.id.user_settings_required);
        assertEquals("Ann", field(required, R.string.name).getText().toString());
        typeIn(required, R.string.name, "Anna");
        shadowOf(form.get()).clickMenuItem(R.id.menu_save);
        assertTrue(form.get().isFinishing());
        // Renaming keeps her password and lock flag, since the form was filled from the stored
        // user.
        User anna = User.getUser(ann.getId());
        assertEquals("Anna", anna.getName());
        assertEquals("1234", anna.getPassword());
        assertTrue(anna.isLocked());
        form.pause().stop().destroy();
        main.resume();
        idle();

        // Bob has no lock, so his row starts the form directly, with no dialog.
        rows.getChildAt(1).performClick();
        intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        form = Robolectric.buildActivity(UserSettingsActivity.class, intent).setup();
        form.get().findViewById(R.id.user_settings_layout_delete).performClick();
        // Delete asks for confirmation; the positive button removes Bob and finishes the form.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(form.get().isFinishing());
        assertNull(User.getUser(users[1].getId()));
        // Bob was made current by entering settings as him, so deleting him clears the current
        // user.
        assertNull(Model.getInstance().getCurrentUser());
        // Bob's rows went with him, so a new user given his id inherits none of them.
        assertTrue(users[1].toothbrushModes().isEmpty());
        // Half remains: Ann's share of steps is untouched.
        assertEquals(steps / 2, ToothbrushStep.getAllSteps().size());
        assertNull(users[1].target());
        assertTrue(users[1].bodyParts().isEmpty());
        assertTrue(users[1].toothbrushs().isEmpty());
        assertTrue(ToothbrushSession.getToothbrushSessionFromDatapoint(brushedDay).isEmpty());
        form.pause().stop().destroy();
        main.resume();
        idle();
        // Bob was the current user: the app returns home, where only Anna is left
        assertEquals("home", main.get().mTabHost.getCurrentTabTag());
        List<User> left = ((HomePagerAdapter) pager().getAdapter()).datasource;
        assertEquals(1, left.size());
        assertEquals("Anna", left.get(0).getName());
    }

    @Test
    public void homeWheelShowsTheLastBloodPressureAndHasNoTapeRow() throws Exception {
        User ann = startWith("Ann")[0];
        DataPoint dp = point(ann, DataPoint.TYPE_PULSE, new Date());
        // The stored values 121.6, 79.4 and 70.5 must show as 122, 79 and 71, each rounded to the
        // nearest whole number, with .5 rounding up.
        dp.setSys(121.6);
        dp.setDia(79.4);
        dp.setPulse(70.5);
        dp.save();
        // Pausing and resuming makes home reload the wheel with the new reading.
        main.pause().resume();
        idle();
        List<Integer> types = new ArrayList<Integer>();
        // Every ProfileDataCell on Ann's page is collected, so the check covers the whole wheel.
        for (ProfileDataCell cell : all(page(0), ProfileDataCell.class)) {
            types.add(cell.dataType);
            if (cell.dataType == DataPoint.TYPE_PULSE) {
                assertEquals(List.of("122", "79", "71"), List.of(text(cell, R.id.home_sys), text(cell, R.id.home_dia), text(cell, R.id.home_pulse)));
            }
        }
        assertTrue(types.toString(), types.contains(DataPoint.TYPE_PULSE));
        assertFalse(types.toString(), types.contains(DataPoint.TYPE_TAPE_MEASUREMENT));
    }

    /** A quick stroke flings the wheel on to its last cell before it snaps. */
    @Test
    public void homeWheelLetsAFlingRunOutBeforeItSnaps() throws Exception {
        startWith("Ann");
        ViewGroup wheel = (ViewGroup) page(0).findViewById(R.id.sv_profile_data);
        // Five events 10 ms apart, one DOWN, three MOVEs and one UP, with y going 400, 370, 340,
        // 310, 280: 120 px upwards in 40 ms.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 4; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100, 400 - 30 * i, 0));
        }
        // Robolectric draws no frames; here each 15 ms frame's draw moves the scroll, as a phone's does.
        for (int ms = 5; ms <= 1000; ms += 5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            if (ms % 15 == 0) {
                wheel.computeScroll();
            }
        }
        // The fling must reach the end: the scroll equals the content's height minus the wheel's
        // own height.
        assertEquals(wheel.getChildAt(0).getHeight() - wheel.getHeight(), wheel.getScrollY());
    }

    @Test
    public void healthStandardOpensAtTheCellsAnchorWithTheChosenUnits() throws Exception {
        User ann = startWith("Ann")[0];
        // Both units are set to 1 and home reloads, so the page URL must carry them as
        // concentration=1&temperature=1.
        Model.getInstance().setConcentrationUnit(1);
        Model.getInstance().setTemperatureUnit(1);
        main.pause().resume();
        idle();
        for (ProfileDataCell cell : all(page(0), ProfileDataCell.class)) {
            // The cell of type 2 is expected to open the page at its #glucose anchor.
            if (cell.dataType == 2) {
                cell.performClick();
            }
        }
        // The cell starts the health page for a result, while the settings entry below starts it
        // plainly and with no anchor.
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals("file:///android_asset/en/health-classification.html?concentration=1&temperature=1#glucose",
                url(request.intent));

        enter(main, ann, "settings");
        main.get().findViewById(R.id.settings_layout_hs).performClick();
        assertEquals("file:///android_asset/en/health-classification.html?concentration=1&temperature=1",
                url(shadowOf(main.get()).getNextStartedActivity()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarFromTheGalleryIsCroppedAndKeptAsTheThumbnail() throws Exception {
        User ann = startWith("Ann")[0];
        // The camera goes through ACTION_IMAGE_CAPTURE alone, which throws if CAMERA is declared but not granted.
        String[] declared = main.get().getPackageManager().getPackageInfo(main.get().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertFalse(List.of(declared).contains(Manifest.permission.CAMERA));
        enter(main, ann, "settings");
        ((ViewGroup) main.get().findViewById(R.id.settings_layout_users)).getChildAt(0).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        ActivityController<UserSettingsActivity> form = Robolectric.buildActivity(UserSettingsActivity.class, intent).setup();
        form.get().findViewById(R.id.add_photo).performClick();
        // Item 1 of the photo dialog is the gallery, which starts an ACTION_PICK for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(form.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // The gallery answers with a media Uri whose DATA column is the photo's path.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_0001.png");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Set before the provider is registered, as every query answers with this path.
        Gallery.path = photo.getAbsolutePath();
        // Registered under the media provider's authority, so the picked media Uri resolves to
        // Gallery.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        shadowOf(form.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // Feeding the pick back makes the form start CropActivity for a result.
        ShadowActivity.IntentForResult cropRequest = shadowOf(form.get()).getNextStartedActivityForResult();
        ActivityController<CropActivity> crop = Robolectric.buildActivity(CropActivity.class, cropRequest.intent).setup();
        ViewGroup frame = (ViewGroup) crop.get().findViewById(R.id.crop_container);
        // Waits up to 10 s of real time, idling every 20 ms, until the crop view has been added to
        // its container.
        long deadline = System.currentTimeMillis() + 10000;
        while (frame.getChildCount() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            idle();
        }
        idle();
        crop.get().findViewById(R.id.crop_image_finish_button).performClick();
        deadline = System.currentTimeMillis() + 10000;
        // This wait sleeps without idling the looper, up to 10 s.
        while (!crop.get().isFinishing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(crop.get().isFinishing());
        Intent cropped = shadowOf(crop.get()).getResultIntent();
        // The crop result carries the cropped image as a File in the "resultImage" extra.
        File avatar = (File) cropped.getSerializableExtra("resultImage");

        // The crop result is passed back to the form; saving then stores that file's path as the
        // thumbnail.
        shadowOf(form.get()).receiveResult(cropRequest.intent, Activity.RESULT_OK, cropped);
        shadowOf(form.get()).clickMenuItem(R.id.menu_save);
        assertTrue(form.get().isFinishing());
        assertEquals(avatar.getAbsolutePath(), User.getUser(ann.getId()).getThumbnailPath());
        assertNotNull(BitmapFactory.decodeFile(avatar.getAbsolutePath()));
    }

    @Test
    public void pastTheDemoPeriodHomeShowsTheExpiryDialogWhoseOkFinishes() throws Exception {
        ModelState.reset();
        // Minutes since the epoch, the unit the first_start_minutes preference is stored in.
        int now = (int) (System.currentTimeMillis() / 60000L);
        PreferenceManager prefs = PreferenceManager.sharedManager(RuntimeEnvironment.getApplication());
        // 29 days back is 29 × 1440 = 41760 minutes: no dialog yet.
        prefs.saveIntValue("first_start_minutes", now - 29 * 24 * 60);
        main = startMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // 30 days back is 43200 minutes; after resuming, the expiry dialog must appear.
        prefs.saveIntValue("first_start_minutes", now - 30 * 24 * 60);
        main.pause().resume();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Demo expired", shadowOf(dialog).getMessage().toString());
        // It cannot be cancelled, so its neutral OK is the only way out, and it finishes the
        // activity.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(main.get().isFinishing());
    }

    /** The picked photo's row, as the media provider gives it. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; the test sets the path
         * before registering it.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The single row has one value, so the caller's projection must name exactly one
            // column (the DATA column); MatrixCursor.addRow throws when the counts differ.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri reports a PNG, matching the photo the test writes.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not used by the flow under test: insert gives no Uri, and delete and
            // update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Saved users (with the app's defaults), then the app started on its home page. */
    private User[] startWith(String... names) throws Exception {
        // Reset first, so each test starts from an empty state; users are saved before startMain
        // so home lists them.
        ModelState.reset();
        User[] users = new User[names.length];
        for (int i = 0; i < names.length; i++) {
            users[i] = newUser(names[i]);
        }
        main = startMain();
        return users;
    }

    private ViewPager pager() {
        return (ViewPager) main.get().findViewById(R.id.home_pager);
    }

    private View page(int position) {
        // Each page is found by its position tag, autoboxed to an Integer; the result is null for
        // a page the pager has not built.
        return pager().findViewWithTag(position);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void typePasswords(AlertDialog dialog, String password, String retype) {
        ((EditText) dialog.findViewById(R.id.home_password)).setText(password);
        ((EditText) dialog.findViewById(R.id.home_retype_password)).setText(retype);
        // The dialog closes only when both entries match; callers check whether it is still
        // showing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void assertRefused(ActivityController<UserSettingsActivity> form, int message) {
        shadowOf(form.get()).clickMenuItem(R.id.menu_save);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message must match the given string resource exactly.
        assertEquals(form.get().getString(message), shadowOf(dialog).getMessage().toString());
        assertFalse(form.get().isFinishing());
        // Dismissed so the form is back in front for the next step.
        dialog.dismiss();
    }

    /** The form row whose title is the string. */
    private static View row(View form, int title) {
        // EditTexts are skipped, as they are TextViews too and could hold the same text; the
        // title's parent is taken to be the row.
        String wanted = form.getResources().getString(title);
        for (TextView t : all(form, TextView.class)) {
            if (!(t instanceof EditText) && wanted.contentEquals(t.getText())) {
                return (View) t.getParent();
            }
        }
        // Fails the test at once when no title on the form matches.
        throw new AssertionError("no row " + wanted);
    }

    private static EditText field(View form, int title) {
        // Takes the first EditText under the row; it throws if the row has none.
        return all(row(form, title), EditText.class).get(0);
    }

    private static void typeIn(View form, int title, String text) {
        field(form, title).setText(text);
    }

    private static void chooseGender(View form, int index) {
        row(form, R.string.gender).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The item is chosen first and then confirmed; clicking an item alone is not relied on to
        // apply it.
        shadowOf(dialog).clickOnItem(index);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void chooseBirthday(View form, int year) {
        row(form, R.string.birthday).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the year varies; the date is always 10 March of that year.
        all(dialog.getWindow().getDecorView(), DatePicker.class).get(0).updateDate(year, Calendar.MARCH, 10);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The URL the health-standard page loads for the intent. */
    private static String url(Intent intent) {
        // Checks that the intent targets the health-standard page, then builds that page and reads
        // the URL its first WebView last loaded.
        assertEquals(HealthStandardActivity.class.getName(), intent.getComponent().getClassName());
        HealthStandardActivity page = Robolectric.buildActivity(HealthStandardActivity.class, intent).setup().get();
        WebView web = all(page.getWindow().getDecorView(), WebView.class).get(0);
        return shadowOf(web).getLastLoadedUrl();
    }

    private static <T extends View> List<T> all(View v, Class<T> type) {
        // Depth-first, in child order, and including v itself when it matches.
        List<T> found = new ArrayList<T>();
        if (type.isInstance(v)) {
            found.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) v).getChildAt(i), type));
            }
        }
        return found;
    }
}
