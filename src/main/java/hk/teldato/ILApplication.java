/*
 * Application subclass that keeps the application context in a static field so other code can
 * reach it without a Context, installs a default Calligraphy font when a resource flag asks for
 * one, and picks a directory for saved files.
 */
package hk.teldato;

import android.app.Application;
import android.content.Context;

import hk.teldato.samicolib.R;

import java.io.File;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class ILApplication extends Application {

    /**
     * Set in onCreate; getAppContext returns null and getStorageFile fails if they are called
     * before then.
     */
    private static Context context;

    public void onCreate() {
        context = getApplicationContext();
        boolean hasCustomFont = getResources().getBoolean(R.bool.has_custom_font);
        if (hasCustomFont) {
            String fontPath = getResources().getString(R.string.custom_font_path);
            CalligraphyConfig.initDefault(fontPath);
        }
    }

    public static Context getAppContext() {
        return context;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public static File getStorageFile(){
        File f = context.getExternalFilesDir(null);
        //cant save to external. fallback to internal
        if (f == null) {
            return context.getFilesDir();
        }
        return f;
    }
}
