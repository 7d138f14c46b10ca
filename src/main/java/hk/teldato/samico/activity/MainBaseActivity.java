/*
 * Gives empty implementations of the TabBarHolder tab-bar hooks and of switchFragment, so they can
 * be called on any subclass. MainActivity overrides all four.
 */
package hk.teldato.samico.activity;

import android.support.v4.app.Fragment;

public class MainBaseActivity extends BaseActionBarActivity implements TabBarHolder{

    @Override
    public void hideTabBar() {
        // do nothing
    }

    @Override
    public void showTabBar() {
        // do nothing
    }

    @Override
    public void setTabEnabled(boolean enabled) {
        // do nothing
    }

    public void switchFragment(Fragment frag, String name) {
        // do nothing
    }
}
