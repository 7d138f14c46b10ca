/*
 * Runs the main screen as a five-tab TabHost whose tabs each lazily create a fragment of a given
 * class, attaching and detaching it in the shared R.id.realtabcontent container. Deeper screens
 * are pushed onto the fragment back stack by switchFragment and cleared whenever a tab is tapped.
 * onCreate wires Model to the application context, starts a sample-data screen on first run,
 * registers a local "dp+saved" receiver and then builds the tabs. Model sessions follow onResume
 * and onPause. Back presses first ask the top back-stack fragment whether to proceed.
 */
package hk.teldato.samico.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import hk.teldato.samico.database.DatabaseHandler;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.fragment.BaseFragment;
import hk.teldato.samico.fragment.HistoryFragment;
import hk.teldato.samico.fragment.HomeFragment;
import hk.teldato.samico.fragment.SettingsFragment;
import hk.teldato.samico.fragment.chart.ChartFragment;
import hk.teldato.samico.fragment.chart.ChartFragment2;
import hk.teldato.samico.fragment.measure.MeasureFragment;
import hk.teldato.samico.model.ClassExtensionUtil;
import hk.teldato.samico.model.Model;
import hk.teldato.samico.model.TwitterManager;
import hk.teldato.samicolib.R;

import java.util.HashMap;

public class MainActivity extends MainBaseActivity implements TabHost.OnTabChangeListener {

    private static final String logtag = "MainActivity";
    public ProgressDialog mProgressDialog;
    /**
     * Maps each tab tag to its TabInfo. addTab fills it and onTabChanged reads it. Rebuilding the
     * tabs overwrites entries under the same tags.
     */
    private HashMap<String, TabInfo> mapTabInfo = new HashMap<String, TabInfo>();
    /**
     * The tab whose fragment is attached right now. It is null until the first onTabChanged.
     */
    private TabInfo mSelectedTab = null;
    public TabHost mTabHost;
    private MainActivity self = this;
    LocalBroadcastManager manager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        manager = LocalBroadcastManager.getInstance(this);
        mProgressDialog = new ProgressDialog(this);
        // Assigned before any of the Model calls that follow in this method.
        Model.applicationContext = this.getApplicationContext();
        TwitterManager.initializeTwitter();

        boolean isAppInitialized = Model.getInstance().isAppInitialized();

        // The flag is set as soon as the sample-data screen is started, so that screen is launched
        // only on the first run, whatever happens inside it.
        if (!isAppInitialized) {
            Intent intent = new Intent(this, ClassExtensionUtil.getClass(SampleDataActivity.class));
            startActivity(intent);
            Model.getInstance().setAppInitialized(true);
        }
        // Unregistered in onDestroy. Each "dp+saved" broadcast clears pushed screens and jumps to
        // tab index 2.
        manager.registerReceiver(receiver,new IntentFilter("dp+saved"));
        DatabaseHandler.performUpgrade();
        prepareLayout("home");
    }


    /**
     * Rebuilds the tabs and selects tabName. onTabChanged is called directly because TabHost does
     * not notify its listener when the tab asked for is already current. Right after setup the
     * first tab, "home", is current.
     */
    public void prepareLayout(String tabName){
        initialiseTabHost();
        mTabHost.setCurrentTabByTag(tabName);
        onTabChanged(tabName);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Tabs share the screen width in fifths, for example 1080 px wide gives 216 px per tab.
        int width = dm.widthPixels/5;
        for(int i=0;i<mTabHost.getTabWidget().getChildCount();i++) {
            mTabHost.getTabWidget().getChildAt(i).getLayoutParams().width = width;
            // The index stored as the tag is what mTabClickLis passes to setCurrentTab.
            mTabHost.getTabWidget().getChildAt(i).setTag(i);
            mTabHost.getTabWidget().getChildAt(i).setOnClickListener(mTabClickLis);
        }
    }


    View.OnClickListener mTabClickLis = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tap on any tab pops the whole back stack with animations turned off, then selects
            // the tab. popBackStackImmediate runs synchronously, so the flag is back to false
            // before the tab switch.
            BaseFragment.FragmentUtils.sDisableFragmentAnimations = true;
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            BaseFragment.FragmentUtils.sDisableFragmentAnimations = false;
            mTabHost.setCurrentTab((Integer)v.getTag());
        }
    };

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BaseFragment.FragmentUtils.sDisableFragmentAnimations = true;
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            BaseFragment.FragmentUtils.sDisableFragmentAnimations = false;
            // Index 2 is the history tab, given the addTab order in initialiseTabHost.
            mTabHost.setCurrentTab(2);
        }
    };

    @Override
    protected void onPause() {
        Model.getInstance().endSession();
        super.onPause();
    }

    @Override
    protected void onResume() {
        Model model = Model.getInstance();
        model.startSession();

        // The welcome screen takes priority, and in the same resume the new-feature screen is
        // shown only if the welcome screen is not. Each flag is marked read as soon as its screen
        // is started.
        if (model.shouldShowWelcomeScreen()) {
            Intent intent = new Intent(this, TutorialActivity.class);
            startActivity(intent);
            model.setHasReadWelcomeScreen(true);
        } else if (model.shouldShowNewFeature()) {
            Intent intent = new Intent(this, NewFeatureActivity.class);
            startActivity(intent);
            model.setHasReadNewFeature(true);
        }

        // If there is no current user or the user table is empty, the app is forced back to the
        // home tab at index 0.
        if (Model.getInstance().getCurrentUser() == null
                || User.getUsersCount() == 0) {
            mTabHost.setCurrentTab(0);
        }
        super.onResume();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        manager.unregisterReceiver(receiver);
    }

    @Override
    public void onBackPressed() {
        // This local FragmentManager hides the LocalBroadcastManager field of the same name.
        FragmentManager manager = getSupportFragmentManager();
        int count = manager.getBackStackEntryCount();

        if (count > 0) {
            FragmentManager.BackStackEntry entry = manager.getBackStackEntryAt(count - 1);
            Fragment frag = getSupportFragmentManager().findFragmentByTag(entry.getName());

            // The top entry's fragment is found by the entry name. That works because
            // switchFragment uses the same simple class name as both tag and back-stack name. A
            // BaseFragment returning false consumes the back press. Any other case falls through
            // to the default behaviour.
            if (frag != null
                    && frag instanceof BaseFragment
                    && !((BaseFragment) frag).onBackPressed()) {
                return;
            }
        }

        super.onBackPressed();
    }

    /**
     * Tabs get empty placeholder views, because the real content is a fragment placed in
     * R.id.realtabcontent.
     */
    class TabFactory implements TabHost.TabContentFactory {
        private final Context mContext;

        public TabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    /**
     * Holds a tab's tag, the fragment class to create, and the fragment instance. The instance is
     * either found at addTab time or created on first selection.
     */
    protected class TabInfo {
        private String tag;
        @SuppressWarnings("rawtypes")
        private Class clss;
        private Fragment initFragment;

        @SuppressWarnings("rawtypes")
        public TabInfo(String tag, Class clazz) {
            this.tag = tag;
            this.clss = clazz;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void switchFragment(Fragment fragment, String tabIdx) {
        // The fragment's simple class name serves as both its tag and its back-stack name, and
        // popping the entry reverses the replace. The tabIdx argument is not used.
        String tag = fragment.getClass().getSimpleName();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);

        transaction.replace(R.id.realtabcontent, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    /**
     * The addTab order fixes the tab indices: home 0, measure 1, history 2, chart 3, settings 4.
     * setup() must come before any addTab. The listener is set last, so adding tabs does not
     * trigger onTabChanged.
     */
    protected void initialiseTabHost() {
        mTabHost = (TabHost) findViewById(R.id.main_tabhost);
        mTabHost.setup();

        this.addTab("home", R.string.home, R.drawable.tab_icon_home, ClassExtensionUtil.getClass(HomeFragment.class));
        this.addTab("measure", R.string.measure, R.drawable.tab_icon_measure, ClassExtensionUtil.getClass(MeasureFragment.class));

        addTab("history", R.string.history, R.drawable.tab_icon_history, ClassExtensionUtil.getClass(HistoryFragment.class));
        Class chartClass;
        // isGNC decides which of the two chart fragment classes backs the chart tab.
        if (Model.getInstance().isGNC) {
            chartClass = ClassExtensionUtil.getClass(ChartFragment.class);
        } else {
            chartClass = ClassExtensionUtil.getClass(ChartFragment2.class);
        }
        addTab("chart", R.string.chart, R.drawable.tab_icon_chart, chartClass);
        addTab("settings", R.string.settings, R.drawable.tab_icon_settings, ClassExtensionUtil.getClass(SettingsFragment.class));

        mTabHost.setOnTabChangedListener(this);
    }

    protected void addTab(String tag, int title, int resource, Class fragment) {
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag).setIndicator(createIndicator(title, resource));
        TabInfo tabInfo = new TabInfo(tag, fragment);

        addTab(this, mTabHost, tabSpec, tabInfo);
        mapTabInfo.put(tabInfo.tag, tabInfo);
    }

    @Override
    public void onTabChanged(String tabId) {
        // Only the home tab hides the tab bar here. Other tabs leave its visibility unchanged.
        if(tabId.equals("home")){
            mTabHost.getTabWidget().setVisibility(View.GONE);
        }
        TabInfo newTab = mapTabInfo.get(tabId);
        // Reselecting the same tab does nothing. Otherwise the old fragment is detached and the
        // new one is added on first use or re-attached after that. executePendingTransactions
        // makes the switch take effect before this method returns. An unknown tag detaches the old
        // fragment, attaches nothing and leaves mSelectedTab null.
        if (mSelectedTab != newTab) {
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            if (mSelectedTab != null && mSelectedTab.initFragment != null) {
                ft.detach(mSelectedTab.initFragment);
            }
            if (newTab != null) {
                if (newTab.initFragment == null) {
                    // Fragment.instantiate needs the class to have a public no-argument
                    // constructor.
                    newTab.initFragment = Fragment.instantiate(this, newTab.clss.getName());
                    ft.add(R.id.realtabcontent, newTab.initFragment, newTab.tag);
                } else {
                    ft.attach(newTab.initFragment);
                }
            }
            mSelectedTab = newTab;
            ft.commit();
            getSupportFragmentManager().executePendingTransactions();
        }

    }

    protected View createIndicator(int titleId, int iconId) {
        // The tab widget is passed only for layout parameters. The false keeps the view from being
        // attached to it here.
        View tabIndicator = getLayoutInflater().inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
        tabIndicator.setBackgroundResource(R.drawable.tab_bg);
        ((TextView) tabIndicator.findViewById(R.id.title)).setText(this.getResources().getString(titleId));
        ((ImageView) tabIndicator.findViewById(R.id.icon)).setImageResource(iconId);
        return tabIndicator;
    }

    /**
     * A fragment already in the manager under this tag, for example one restored after the
     * activity was recreated, is detached and kept in TabInfo. onTabChanged then attaches it again
     * instead of adding a second copy.
     */
    protected static void addTab(MainActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {

        // Attach a Tab view factory to the spec
        tabSpec.setContent(activity.new TabFactory(activity));
        String tag = tabSpec.getTag();
        tabInfo.initFragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (tabInfo.initFragment != null && !tabInfo.initFragment.isDetached()) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.detach(tabInfo.initFragment);
            ft.commit();
            activity.getSupportFragmentManager().executePendingTransactions();
        }
        tabHost.addTab(tabSpec);
    }

    @Override
    public void showTabBar() {
        mTabHost.getTabWidget().setVisibility(View.VISIBLE);
    }

    @Override
    public void hideTabBar() {
        mTabHost.getTabWidget().setVisibility(View.GONE);
    }

    @Override
    public void setTabEnabled(boolean enabled) {
        mTabHost.getTabWidget().setEnabled(enabled);
    }

    public void weightOnClick(View view) {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Each new intent delivered to this activity is handed to TwitterManager.
        TwitterManager.dealWithTwitterResponse(intent);
    }

}
