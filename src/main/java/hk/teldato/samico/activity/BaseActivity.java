package hk.teldato.samico.activity;

import android.app.Activity;
import android.content.Context;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base of the plain (non-fragment) activities; views get the app's font through Calligraphy.
 */
public class BaseActivity extends Activity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapped here, before any view is inflated, so every inflater taken from this context
        // applies the font.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }
}
