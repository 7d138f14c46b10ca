package hk.teldato.samico.activity;

import android.os.Bundle;

import hk.teldato.samico.fragment.UserSettingsFragment;
import hk.teldato.samicolib.R;

/**
 * Hosts a UserSettingsFragment. Editing passes the user under "user" inside the "userbundle"
 * extra; a new user comes with no extra, so the fragment gets null arguments.
 */
public class UserSettingsActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_settings);
		// Only on a fresh start. After a restore the fragment manager already holds the fragment,
		// and adding again would stack a second one.
		if (savedInstanceState == null) {
			UserSettingsFragment fragment = new UserSettingsFragment();
			fragment.setArguments(getIntent().getBundleExtra("userbundle"));
			getSupportFragmentManager().beginTransaction()
					.add(R.id.user_settings_container, fragment)
					.commit();
		}
	}

	@Override
	public void onBackPressed() {
		// Back asks before leaving, like the cancel menu item.
		((UserSettingsFragment) getSupportFragmentManager()
				.findFragmentById(R.id.user_settings_container)).confirmCancel();
	}
}
