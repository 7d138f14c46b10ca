package hk.teldato.samico;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.ThreadPoolExecutor;

import hk.teldato.samico.activity.MainActivity;

/**
 * Start command, not a test (surefire's default patterns skip it): run with
 * {@code mvn test -Dtest=AppLauncher}. Robolectric builds the application and MainActivity as
 * the manifest names them; the activities MainActivity starts are run the way the host runs them
 * (MainActivity paused meanwhile, resumed when they finish). Prints the texts the screen shows
 * and writes a PNG of the window into the build directory.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * How long no AsyncTask may be active or queued before a started activity counts as staying
     * open.
     */
    private static final long QUIET_MS = 3000;

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        Activity top = main.get();

        Intent next;
        // Each activity the current one started is run in turn. The loop ends when none is pending
        // or when one stays open.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("Starting " + cls.getSimpleName());
            // MainActivity is paused before the next activity is created, as the host does.
            main.pause();
            ActivityController<? extends Activity> started = Robolectric.buildActivity(cls, next).setup();
            // It may finish from background work (an AsyncTask); it is left open once no such work
            // has run for a while.
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            long quietSince = System.currentTimeMillis();
            // Ends when the activity finishes, or after QUIET_MS without background work.
            while (!started.get().isFinishing() && System.currentTimeMillis() - quietSince < QUIET_MS) {
                shadowOf(Looper.getMainLooper()).idle();
                // Any active or queued task restarts the quiet period. For example, a 5 s task
                // keeps the loop going until 3 s after it ends.
                if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                    quietSince = System.currentTimeMillis();
                }
                // Gives the pool's threads time to run between idles.
                Thread.sleep(50);
            }
            if (!started.get().isFinishing()) {
                // It stays open on top of MainActivity, so it is what the screen shows.
                top = started.get();
                break;
            }
            // It finished, so tear it down and resume MainActivity, which may start the next one.
            started.pause().stop().destroy();
            main.resume();
            idle();
        }

        System.out.println("Screen of " + top.getClass().getSimpleName() + ":");
        View window = top.getWindow().getDecorView();
        printTexts(window);
        // getShownDialogs also holds dialogs since dismissed; only those still showing are
        // printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("Dialog:");
                printTexts(dialog.getWindow().getDecorView());
            }
        }

        // The build writes Robolectric's config into its own directory, next to resources.ap_.
        Properties config = new Properties();
        InputStream in = AppLauncher.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties");
        try {
            config.load(in);
        } finally {
            in.close();
        }
        // android_resource_apk is the path of resources.ap_, so its parent is the build directory.
        File buildDir = new File(config.getProperty("android_resource_apk")).getParentFile();
        File png = new File(buildDir, "app-window.png");
        writePng(window, png);
        System.out.println("Window image: " + png.getAbsolutePath());
    }

    /** Runs what the main looper holds, including the short delays the home page's scroll view posts. */
    private static void idle() {
        // idleFor moves the clock on a second, so posts delayed by up to that run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void printTexts(View v) {
        // Views scrolled off the window or with no size show nothing.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void writePng(View window, File file) throws Exception {
        DisplayMetrics dm = window.getResources().getDisplayMetrics();
        // A window never laid out gets the screen size; createBitmap rejects a width or height of
        // 0.
        if (window.getWidth() == 0 || window.getHeight() == 0) {
            window.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, dm.widthPixels, dm.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
