package hk.teldato.samico.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;

import hk.teldato.samico.fragment.BaseFragment;
import hk.teldato.samicolib.R;

/**
 * Activity that hosts the toothbrush fragment.
 */
public class ToothBrushWrapperActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_toothbrush);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cancel, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_cancel) {
			// Cancel leaves at once, with no confirm dialog.
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment f = fm.findFragmentById(R.id.toothbrushFragment);
		// instanceof is also false when no fragment is found.
		if (f instanceof BaseFragment) {
			((BaseFragment) f).onBackPressed();
		}
		// The activity's default back runs after the fragment's handler, not in its place.
		super.onBackPressed();
	}

	/**
	 * Leaves with RESULT_OK, which MeasureFragment takes as "saved" and opens the History tab.
	 * Cancel and back leave the result at its default.
	 */
	public void finishFromSave() {
		setResult(RESULT_OK, null);
		finish();
	}
}
