package hk.teldato.samico.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import hk.teldato.samico.database.model.ToothbrushMode;
import hk.teldato.samico.database.model.ToothbrushStep;
import hk.teldato.samico.model.Model;
import hk.teldato.samicolib.R;

import java.util.List;

/**
 * Edits one toothbrush program of the current user: its name and, for each step, the duration
 * and speed that are written to the brush. The extra "PROGRAM" is the program's 1-based index,
 * as in the tags of ToothBrushSettingFragment's program views.
 */
public class ToothBrushProgramActivity extends SaveCancelActivity {

	/** A step's duration goes to the brush as one byte. */
	private static final int MAX_STEP_DURATION = 255;

	private ToothbrushMode mode;
	private List<ToothbrushStep> steps;

	private EditText nameText;
	private NumberPicker[] durationPickers;
	private RadioGroup[] speedGroups;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_toothbrush_program);

		// Defaults to the first program. The index is 1-based, hence the - 1.
		int program = getIntent().getIntExtra("PROGRAM", 1);
		mode = Model.getInstance().getCurrentUser().toothbrushModes().get(program - 1);
		// durationPickers and speedGroups are filled in this same order, so index i in each refers
		// to the same step.
		steps = mode.sortedSteps();

		nameText = (EditText) findViewById(R.id.toothbrush_program_name);
		nameText.setText(mode.getName());

		LinearLayout stepsLayout = (LinearLayout) findViewById(R.id.toothbrush_program_steps);
		LayoutInflater inflater = getLayoutInflater();
		durationPickers = new NumberPicker[steps.size()];
		speedGroups = new RadioGroup[steps.size()];
		for (int i = 0; i < steps.size(); i++) {
			ToothbrushStep step = steps.get(i);
			// Inflated with the parent for its layout params but not attached; addView below
			// attaches it.
			View row = inflater.inflate(R.layout.cell_toothbrush_step, stepsLayout, false);

			((TextView) row.findViewById(R.id.step_label)).setText(getString(R.string.toothbrush_step, i + 1));

			NumberPicker durationPicker = (NumberPicker) row.findViewById(R.id.step_duration);
			// A step lasts at least 1; 0 cannot be picked.
			durationPicker.setMinValue(1);
			durationPicker.setMaxValue(MAX_STEP_DURATION);
			durationPicker.setValue(step.getDuration());
			durationPickers[i] = durationPicker;

			// A speed other than the three presets leaves the group unchecked and is kept on save.
			RadioGroup speedGroup = (RadioGroup) row.findViewById(R.id.step_speed);
			int speedId = radioIdForSpeed(step.getSpeed());
			if (speedId != View.NO_ID) {
				speedGroup.check(speedId);
			}
			speedGroups[i] = speedGroup;

			stepsLayout.addView(row);
		}
	}

	private static int radioIdForSpeed(int speed) {
		switch (speed) {
		case ToothbrushStep.TOOTHBRUSH_SPEED_FAST:
			return R.id.step_speed_fast;
		case ToothbrushStep.TOOTHBRUSH_SPEED_MEDIUM:
			return R.id.step_speed_medium;
		case ToothbrushStep.TOOTHBRUSH_SPEED_SLOW:
			return R.id.step_speed_slow;
		}
		return View.NO_ID;
	}

	/**
	 * An unchecked group reports -1, which matches no button, so the step keeps its stored speed.
	 */
	private static int speedForRadioId(int radioId, int currentSpeed) {
		if (radioId == R.id.step_speed_fast) {
			return ToothbrushStep.TOOTHBRUSH_SPEED_FAST;
		} else if (radioId == R.id.step_speed_medium) {
			return ToothbrushStep.TOOTHBRUSH_SPEED_MEDIUM;
		} else if (radioId == R.id.step_speed_slow) {
			return ToothbrushStep.TOOTHBRUSH_SPEED_SLOW;
		}
		return currentSpeed;
	}

	/**
	 * Stores the name and the steps; the brush gets them when the toothbrush screen next writes
	 * the modes to it.
	 */
	@Override
	public void save() {
		mode.setName(nameText.getText().toString());
		// The mode is saved before its steps.
		mode.save();
		for (int i = 0; i < steps.size(); i++) {
			ToothbrushStep step = steps.get(i);
			// Read by index; this relies on steps keeping the order the rows were built in.
			step.setDuration(durationPickers[i].getValue());
			step.setSpeed(speedForRadioId(speedGroups[i].getCheckedRadioButtonId(), step.getSpeed()));
			step.save();
		}
		// Leaves without setting a result.
		finish();
	}
}
