package hk.teldato.samico.activity;

import android.app.ActionBar;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the activities that host support fragments and show the action bar.
 */
public class BaseActionBarActivity extends FragmentActivity {

	/**
	 * The platform action bar; it is null when the theme has none.
	 */
	public ActionBar getSupportActionBar() {
		// Despite its name, this returns the platform ActionBar and not a support-library one.
		return getActionBar();
	}

	/**
	 * Layout <fragment> tags hold support fragments. The 4-argument form would hand them to the
	 * platform's fragment manager, so they go to FragmentActivity's 3-argument form instead.
	 */
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		if ("fragment".equals(name)) {
			return super.onCreateView(name, context, attrs);
		}
		// Every other tag is inflated the normal way.
		return super.onCreateView(parent, name, context, attrs);
	}
}
