package hk.teldato.samico.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.fragment.OximeterSessionFragment;
import hk.teldato.samicolib.R;

import java.util.ArrayList;

/**
 * Hosts the oximeter session charts of one history row. The extras are the list the row came from
 * ("datasource"), the row's index in it ("currentId"), its DataPoint ("dp") and the nearest oximeter
 * rows before and after it ("prev_dp", "next_dp", either may be null).
 */
public class OximeterSessionActivity extends MainBaseActivity {

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fragment has no no-arg constructor and cannot be restored, so no saved fragments are
		// restored and the screen is always built again from the extras.
		super.onCreate(null);
		setContentView(R.layout.activity_oximeter_session);

		Intent intent = getIntent();
		// Unchecked cast; the extra has to be an ArrayList of DataPoint. Any missing extra arrives
		// as null (0 for currentId).
		ArrayList<DataPoint> datasource = (ArrayList<DataPoint>) intent.getSerializableExtra("datasource");
		int currentId = intent.getIntExtra("currentId", 0);
		DataPoint dp = (DataPoint) intent.getSerializableExtra("dp");
		DataPoint prevDp = (DataPoint) intent.getSerializableExtra("prev_dp");
		DataPoint nextDp = (DataPoint) intent.getSerializableExtra("next_dp");

		Fragment fragment = new OximeterSessionFragment(datasource, currentId, dp, prevDp, nextDp);
		// Added every time, since onCreate always gets a null state.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.oxim_session_container, fragment, fragment.getClass().getSimpleName())
				.commit();
	}

	/**
	 * Opens a page of the session, such as the e-mail page, above the charts; back returns to them.
	 */
	@Override
	public void switchFragment(Fragment fragment, String name) {
		// The class name serves as both tag and back-stack name; the name argument is not used.
		String tag = fragment.getClass().getSimpleName();

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The new page slides in from one side, and popping it plays the reverse animations.
		transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
		transaction.replace(R.id.oxim_session_container, fragment, tag);
		// On the back stack, so back shows the charts again rather than leaving.
		transaction.addToBackStack(tag);
		transaction.commit();
	}

	@Override
	public void onBackPressed() {
		// Pops a page if one is open; only with an empty back stack does the activity finish.
		super.onBackPressed();
		// Leaving the session screen slides back the way the history came in.
		if (isFinishing()) {
			// Has to be called after finish() to replace the default exit animation.
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	}
}
