/*
 * Shows the tutorial layout as a page that the user leaves by tapping its close button.
 */
package hk.teldato.samico.activity;

import android.os.Bundle;
import android.view.View;

import hk.teldato.samicolib.R;

/**
 * Welcome page about the products; its button closes it.
 */
public class TutorialActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		findViewById(R.id.tutorial_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish closes only this screen, so the user returns to the one below it.
				finish();
			}
		});
	}
}
