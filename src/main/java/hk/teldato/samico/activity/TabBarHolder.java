package hk.teldato.samico.activity;

/**
 * Interface of activity holding tab bar.
 */
public interface TabBarHolder {

    /**
     * Hide tab bar
     */
    public void hideTabBar();

    /**
     * Show tab bar
     */
    public void showTabBar();


    /**
     * Enable the tab bar
     */
    public void setTabEnabled(boolean enabled);
}
