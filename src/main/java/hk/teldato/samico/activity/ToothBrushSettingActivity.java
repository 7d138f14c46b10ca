/*
 * Adds a ToothBrushSettingFragment to its container once and hands the menu's save and the cancel
 * and back confirmation to that fragment instead of the base class dialog.
 */
package hk.teldato.samico.activity;

import android.os.Bundle;

import hk.teldato.samico.fragment.ToothBrushSettingFragment;
import hk.teldato.samicolib.R;

/**
 * Hosts a ToothBrushSettingFragment; the save menu saves, cancel and back ask before leaving.
 */
public class ToothBrushSettingActivity extends SaveCancelActivity {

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

	/**
	 * Looks the fragment up by container id rather than holding a field, so it also finds the one
	 * the fragment manager restored after recreation.
	 */
	private ToothBrushSettingFragment toothBrushSettingFragment() {
		return (ToothBrushSettingFragment) getSupportFragmentManager()
				.findFragmentById(R.id.toothbrush_setting_container);
	}

	@Override
	public void save() {
		toothBrushSettingFragment().save();
	}

	@Override
	public void confirmCancel() {
		toothBrushSettingFragment().confirmCancel();
	}
}
