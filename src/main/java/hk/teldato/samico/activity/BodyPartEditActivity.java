package hk.teldato.samico.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import hk.teldato.samico.database.model.BodyPart;
import hk.teldato.samico.model.Model;
import hk.teldato.samicolib.R;

/**
 * Renames one body part of the current user. The extra "BODY_PART" is the part's row position
 * in the user's parts, which are ordered as BodyPartSettingFragment lists them. Save returns
 * RESULT_OK, cancel RESULT_CANCELED.
 */
public class BodyPartEditActivity extends BaseActionBarActivity {

	private BodyPart bodyPart;

	private EditText nameText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bodypart_edit);

		bodyPart = Model.getInstance().getCurrentUser().bodyParts()
				.get(getIntent().getIntExtra("BODY_PART", 0));

		nameText = (EditText) findViewById(R.id.body_part_edit_name);
		nameText.setText(bodyPart.getName());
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
			save();
		} else if (item.getItemId() == R.id.menu_cancel) {
			confirmCancel();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		confirmCancel();
	}

	public void save() {
		bodyPart.setName(nameText.getText().toString());
		bodyPart.save();
		setResult(RESULT_OK);
		finish();
	}

	public void confirmCancel() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.confirm_cancel_edit)
		.setCancelable(false)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				setResult(RESULT_CANCELED);
				finish();
			}
		})
		.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
}
