package hk.teldato.samico.model;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Resets the statics that outlive one Robolectric test: the Model singleton and its context, and
 * the preferences manager that keeps the first context it was given, and the local broadcast
 * manager that would keep delivering to receivers of earlier tests' screens.
 */
public class ModelState {

    public static void reset() throws Exception {
        // Points Model at this test's application before its singleton is dropped.
        Model.applicationContext = RuntimeEnvironment.getApplication();
        clear(Model.class, "instance");
        clear(PreferenceManager.class, "sharedInstance");
        clear(LocalBroadcastManager.class, "mInstance");
    }

    static void clear(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // A null receiver sets the static field. A renamed field makes reset throw
        // NoSuchFieldException.
        f.set(null, null);
    }
}
