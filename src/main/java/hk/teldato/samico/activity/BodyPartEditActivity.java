package hk.teldato.samico.activity;

import android.os.Bundle;
import android.widget.EditText;

import hk.teldato.samico.database.model.BodyPart;
import hk.teldato.samico.model.Model;
import hk.teldato.samicolib.R;

/**
 * Renames one body part of the current user. The extra "BODY_PART" is the part's row position
 * in the user's parts, which are ordered as BodyPartSettingFragment lists them. Save returns
 * RESULT_OK, cancel RESULT_CANCELED.
 */
public class BodyPartEditActivity extends SaveCancelActivity {

	private BodyPart bodyPart;

	private EditText nameText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bodypart_edit);

		// Without the extra, the first part is edited. The position has to match the order of
		// bodyParts().
		bodyPart = Model.getInstance().getCurrentUser().bodyParts()
				.get(getIntent().getIntExtra("BODY_PART", 0));

		nameText = (EditText) findViewById(R.id.body_part_edit_name);
		nameText.setText(bodyPart.getName());
	}

	@Override
	public void save() {
		// The name is stored as typed.
		bodyPart.setName(nameText.getText().toString());
		bodyPart.save();
		// RESULT_OK tells the caller that the name changed.
		setResult(RESULT_OK);
		finish();
	}
}
