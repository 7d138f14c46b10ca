package hk.teldato.samico.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import hk.teldato.samico.fragment.AlertSettingFragment;
import hk.teldato.samicolib.R;

/**
 * Hosts an AlertSettingFragment; the save menu stores the limits, cancel and back ask before
 * leaving.
 */
public class AlertSettingsActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert_settings);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save, menu);
		getMenuInflater().inflate(R.menu.cancel, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_save) {
			alertSettingFragment().save();
		} else if (item.getItemId() == R.id.menu_cancel) {
			alertSettingFragment().confirmCancel();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		alertSettingFragment().confirmCancel();
	}
}
