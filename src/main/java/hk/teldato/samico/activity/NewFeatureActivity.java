/*
 * Shows the new-features layout, whose single close button finishes the activity.
 */
package hk.teldato.samico.activity;

import android.os.Bundle;
import android.view.View;

import hk.teldato.samicolib.R;

/**
 * Page about the new features; its button closes it.
 */
public class NewFeatureActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_feature);
		// The close view must be in activity_new_feature, or findViewById returns null and this
		// call throws.
		findViewById(R.id.new_feature_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
