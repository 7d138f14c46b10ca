/*
 * Hosts the oximeter fragment layout with a cancel menu item. The public isFinished flag starts
 * false and turns true when the screen is closed by cancel, back or finishFromSave. Of these
 * three, only finishFromSave sets RESULT_OK.
 */
package hk.teldato.samico.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;

import hk.teldato.samico.fragment.BaseFragment;
import hk.teldato.samicolib.R;

/**
 * Activity that hosts the oximeter fragment.
 */
public class OximeterWrapperActivity extends BaseActionBarActivity {

	public boolean isFinished;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_oximeter);
		isFinished = false;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cancel, menu);
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The flag is set right after finish is requested.
		if (item.getItemId() == R.id.menu_cancel) {
			finish();
			isFinished = true;
		}
		return super.onOptionsItemSelected(item);
	}

	 @Override
	 public void onBackPressed() {
		 FragmentManager fm = getSupportFragmentManager();
		 Fragment f = fm.findFragmentById(R.id.oximeterFragment);
		 // The fragment's answer does not stop the back press here, because the flag is set and
		 // default back handling runs in every case.
		 if(f instanceof BaseFragment){
			 ((BaseFragment)f).onBackPressed();
		 }
		 isFinished = true;
		 super.onBackPressed();
	 }

	/**
	 * This is the only path here that sets RESULT_OK before finishing.
	 */
	public void finishFromSave() {
		isFinished = true;
		setResult(RESULT_OK, null);
		finish();
	}
}
