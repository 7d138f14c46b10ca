package hk.teldato.samico.model;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Resets the statics that outlive one Robolectric test: the Model singleton and its context, and
 * the preferences manager that keeps the first context it was given.
 */
public class ModelState {

    public static void reset() throws Exception {
        Model.applicationContext = RuntimeEnvironment.getApplication();
        clear(Model.class, "instance");
        clear(PreferenceManager.class, "sharedInstance");
    }

    static void clear(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }
}
