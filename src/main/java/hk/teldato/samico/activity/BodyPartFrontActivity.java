package hk.teldato.samico.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import hk.teldato.samico.fragment.BodyPartSettingFragment;
import hk.teldato.samicolib.R;

/**
 * Entry of the tape measure: its two buttons open the body-part pager (BodyPartWrapperActivity)
 * with "isFavourite" false (a picture per part) or true (the whole body), and it hosts
 * BodyPartSettingFragment, where the parts are reordered, renamed and deleted. The save menu
 * calls the fragment's save(); cancel and back ask before leaving.
 */
public class BodyPartFrontActivity extends SaveCancelActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bodypart_front);
		// Only on first creation, so a restored fragment is not stacked with a new one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.body_part_setting_container, new BodyPartSettingFragment())
					.commit();
		}

		// Both buttons open the same pager and differ only in the flag.
		findViewById(R.id.body_part_measure_all).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startBodyPartWrapper(false);
			}
		});
		findViewById(R.id.body_part_measure_favourite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startBodyPartWrapper(true);
			}
		});
	}

	private void startBodyPartWrapper(boolean isFavourite) {
		Intent intent = new Intent(this, BodyPartWrapperActivity.class);
		// BodyPartWrapperActivity reads this key; the name has to match there.
		intent.putExtra("isFavourite", isFavourite);
		startActivity(intent);
	}

	private BodyPartSettingFragment bodyPartSettingFragment() {
		// Found by container id, which also works after the fragment has been restored.
		return (BodyPartSettingFragment) getSupportFragmentManager()
				.findFragmentById(R.id.body_part_setting_container);
	}

	@Override
	public void save() {
		bodyPartSettingFragment().save();
	}

	@Override
	public void confirmCancel() {
		// The fragment handles cancel and back in place of the base dialog.
		bodyPartSettingFragment().confirmCancel();
	}
}
