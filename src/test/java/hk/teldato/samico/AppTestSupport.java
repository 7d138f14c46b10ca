package hk.teldato.samico;

import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import hk.teldato.samico.activity.MainActivity;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.model.Model;
import hk.teldato.samico.model.ModelState;

/** Shared by the job tests: a started app with a user of its own, as the app itself joins them. */
public class AppTestSupport {

    /** MainActivity on a fresh install whose demo data has already run (so no SampleDataActivity). */
    public static ActivityController<MainActivity> startMain() throws Exception {
        ModelState.reset();
        // Marks the demo data as done, so MainActivity does not start SampleDataActivity.
        Model.getInstance().setAppInitialized(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main;
    }

    /** A saved user with the defaults the app gives every new user (modes, target, body parts). */
    public static User newUser(String name) {
        User u = new User();
        u.setName(name);
        u.setGender(User.GENDER_FEMALE);
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        u.setBirthday(birthday.getTime());
        u.setHeight(165f);
        // Saved first, so the defaults below are created for a stored user.
        u.save();
        Model.createDefaultToothBrushModesForUser(u);
        Model.createDefaultTargetForUser(u);
        Model.createDefaultPartsForUser(u);
        // Read back from the database, so the caller gets the user as stored.
        return User.getUser(u.getId());
    }

    /** Enters as the user (what Home's Enter does) and clicks the tab with the given tag. */
    public static void enter(ActivityController<MainActivity> main, User u, String tab) {
        Model.getInstance().setCurrentUser(u);
        main.get().showTabBar();
        clickTab(main, tab);
    }

    /** Clicks the tab view with the given tag in the tab bar, as a user does. */
    public static void clickTab(ActivityController<MainActivity> main, String tab) {
        // Positions follow the tab bar's order.
        int index = Arrays.asList("home", "measure", "history", "chart", "settings").indexOf(tab);
        main.get().mTabHost.getTabWidget().getChildTabViewAt(index).performClick();
        idle();
    }

    /** The databases left open now: a query that leaks its handle adds one. */
    public static int openDatabases() throws Exception {
        // getActiveDatabases is not public, so it is reached by reflection. Each open handle is
        // one entry.
        Method active = SQLiteDatabase.class.getDeclaredMethod("getActiveDatabases");
        active.setAccessible(true);
        return ((List<?>) active.invoke(null)).size();
    }

    /** Runs what the main looper holds, including short posted delays. */
    public static void idle() {
        // idleFor moves the clock on a second, so posts delayed by up to that run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
