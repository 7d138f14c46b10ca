/*
 * Hands the save and cancel actions of SaveCancelActivity to the fragment in the alert settings
 * container, so the fragment's own confirmCancel runs instead of the base dialog.
 */
package hk.teldato.samico.activity;

import android.os.Bundle;

import hk.teldato.samico.fragment.AlertSettingFragment;
import hk.teldato.samicolib.R;

/**
 * Hosts an AlertSettingFragment; the save menu stores the limits, cancel and back ask before
 * leaving.
 */
public class AlertSettingsActivity extends SaveCancelActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert_settings);
		// Only on first creation; after recreation the fragment manager restores the fragment
		// itself, and adding again would stack a second one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.alert_settings_container, new AlertSettingFragment())
					.commit();
		}
	}

	private AlertSettingFragment alertSettingFragment() {
		return (AlertSettingFragment) getSupportFragmentManager()
				.findFragmentById(R.id.alert_settings_container);
	}

	@Override
	public void save() {
		alertSettingFragment().save();
	}

	@Override
	public void confirmCancel() {
		alertSettingFragment().confirmCancel();
	}
}
