package hk.teldato.samico;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host configuration: replaces Robolectric's default TabHost shadow, which keeps the tabs to
 * itself, so the framework's own TabHost runs and the tab views sit in the TabWidget.
 */
@Implements(TabHost.class)
public class ShadowFrameworkTabHost extends ShadowViewGroup {

    /** Lets the framework's own TabSpec run too. */
    @Implements(TabHost.TabSpec.class)
    public static class ShadowFrameworkTabSpec {
    }
}
