package hk.teldato.samico.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import hk.teldato.samico.fragment.ToothBrushSettingFragment;
import hk.teldato.samicolib.R;

/**
 * Hosts a ToothBrushSettingFragment; the save menu saves, cancel and back ask before leaving.
 */
public class ToothBrushSettingActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_toothbrush_setting);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.toothbrush_setting_container, new ToothBrushSettingFragment())
					.commit();
		}
	}

	private ToothBrushSettingFragment toothBrushSettingFragment() {
		return (ToothBrushSettingFragment) getSupportFragmentManager()
				.findFragmentById(R.id.toothbrush_setting_container);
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
			toothBrushSettingFragment().save();
		} else if (item.getItemId() == R.id.menu_cancel) {
			toothBrushSettingFragment().confirmCancel();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		toothBrushSettingFragment().confirmCancel();
	}
}
