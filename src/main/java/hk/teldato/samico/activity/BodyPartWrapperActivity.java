/*
 * Hosts the measuring-tape fragment and forwards the save menu action to it. isFavourite is read
 * from the launching intent's extras and exposed through checkIsFavourite.
 */
package hk.teldato.samico.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;

import hk.teldato.samico.fragment.measure.MeasureTapeFragment;
import hk.teldato.samicolib.R;

public class BodyPartWrapperActivity extends BaseActionBarActivity {
	MeasureTapeFragment bodyPartFragment;
	protected boolean isFavourite;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FragmentManager manager = getSupportFragmentManager();
		// The same lookup is repeated in onOptionsItemSelected, after setContentView has put the
		// layout holding the fragment in place.
		bodyPartFragment = (MeasureTapeFragment) manager
        		.findFragmentById(R.id.bodypartFragment);
		
		// The intent must carry extras because getExtras is dereferenced directly. A missing
		// isFavourite key counts as true.
		Bundle bundle = this.getIntent().getExtras();
		isFavourite = bundle.getBoolean("isFavourite", true);
		
		setContentView(R.layout.activity_bodypart);
	}
	
	
	public boolean checkIsFavourite(){
		return isFavourite;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
       getMenuInflater().inflate(R.menu.save, menu);

       return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		FragmentManager manager = getSupportFragmentManager();
        bodyPartFragment = (MeasureTapeFragment) manager
        		.findFragmentById(R.id.bodypartFragment);
		
		if (item.getItemId() == R.id.menu_save) {
			// Saving is handled by the fragment; the activity itself stays open.
			bodyPartFragment.save();
		}
		
		return super.onOptionsItemSelected(item);
	}
}
