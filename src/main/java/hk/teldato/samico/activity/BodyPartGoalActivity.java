/*
 * Lets the user pick a target value and a target date for one body part of the current user, each
 * in a dialog opened by tapping its text view. onCreate takes the body part from the user's list
 * by the "BODY_PART" intent index and builds a scroll picker bounded by unit-converted limits. It
 * wraps the picker in an alert dialog whose OK button writes the chosen number into targetValue
 * and its text view. The date dialog writes a formatted date into its own text view. Save, cancel
 * and back all close the activity with a result code, and cancel and back first ask for
 * confirmation.
 */
package hk.teldato.samico.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatetor.view.ScrollPickerView;

import hk.teldato.samico.database.model.BodyPart;
import hk.teldato.samico.model.DateFormatUtil;
import hk.teldato.samico.model.Model;
import hk.teldato.samico.model.Utils;
import hk.teldato.samicolib.R;

import java.util.Calendar;
import java.util.List;

public class BodyPartGoalActivity extends BaseActionBarActivity {
	private static final int number_weight = 1;
	
	private BodyPart bodyPart;
	
	private List<BodyPart> bodyParts;
	
	RelativeLayout removeGoalLayout;
	
	TextView targetValueText;
	TextView currentValueText;
	
	TextView targetDateText;
	TextView expectedValueText;
	
	TextView currentPercentText;
	TextView expectedPercentText;
	TextView scheduleText;
	
	private LinearLayout pickerView;
	/**
	 * targetValue, maxValue and minValue all share the current height unit. The OK handler
	 * rebuilds targetValue as picker index plus minValue, which matches the picker entries only
	 * while the picker's step is 1.
	 */
	private int targetValue;
	private int maxValue;
	private int minValue;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_bodypart_goal);
        
        bodyParts = Model.getInstance().getCurrentUser().bodyParts();
        
        //get currentBodyPart from the intent
        Intent currentPartIntent = getIntent();
        // A missing extra falls back to index 0, the first body part; an index outside the list
        // throws.
        bodyPart = bodyParts.get(currentPartIntent.getIntExtra("BODY_PART", 0));
        
        getSupportActionBar().setTitle(bodyPart.getName());
        
        int formPaddingHorizontal = getResources().getDimensionPixelSize(R.dimen.settings_padding_horizontal);
        
        int formPaddingVertical = getResources().getDimensionPixelSize(R.dimen.list_item_padding_vertical);
        
        // targetValue still holds the field default of 0 at this point, and metricPicker clamps
        // whatever this conversion yields into the min..max range.
        targetValue = (int)Utils.convertedHeight(targetValue, Model.getInstance().getHeightUnit());
        
        // Both picker bounds go through the same unit conversion as the value, so the range and
        // the start value are in one unit.
        maxValue = (int)Utils.convertedHeight(254, Model.getInstance().getHeightUnit());
        minValue = (int)Utils.convertedHeight(38, Model.getInstance().getHeightUnit());
        
        //set pickers dimension
		DisplayMetrics displaymetrics = getResources().getDisplayMetrics();		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The picker takes the full screen height. The click handlers subtract the action bar,
		// status bar and vertical padding from this same height to size the dialog window.
		params.height = displaymetrics.heightPixels;
				
		// A step of 1 gives one entry per whole unit between the bounds.
		ScrollPickerView targetValuePicker = metricPicker(targetValue, maxValue, minValue, Utils.heightUnitString(Model.getInstance().getHeightUnit()), 1);
		pickerView = targetValuePicker;
		pickerView.setLayoutParams(params);
		
		final AlertDialog.Builder valueBuilder = createTargetValueDialog(targetValuePicker);
		final AlertDialog valueAlertDialog = valueBuilder.create();
		
		targetValueText = (TextView) findViewById(R.id.goal_target_value);
		targetValueText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				valueAlertDialog.show();
				// The window is sized after show() to the screen width less the padding on both
				// sides; e.g. a 1080 px screen with 32 px padding gives 1016 px.
				int myDialogWidth = getWindowManager().getDefaultDisplay().getWidth() - (formPaddingHorizontal * 2);
				int myDialogHeight = params.height - getSupportActionBar().getHeight() - getStatusBarHeight() - (formPaddingVertical * 2);
				valueAlertDialog.getWindow().setLayout(myDialogWidth, myDialogHeight);
			}
		});
		
		targetDateText = (TextView) findViewById(R.id.goal_target_date);
		final DatePickerDialog datePickerDialog = createTargetDateDialog(targetDateText);
		targetDateText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				datePickerDialog.show();
				int myDialogWidth = getWindowManager().getDefaultDisplay().getWidth() - (formPaddingHorizontal * 2);
				int myDialogHeight = params.height - getSupportActionBar().getHeight() - getStatusBarHeight() - (formPaddingVertical * 2);
				datePickerDialog.getWindow().setLayout(myDialogWidth, myDialogHeight);
				// This call replaces the size set on the line above, so the date dialog ends up
				// wrapped to its content and centred.
				datePickerDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
				datePickerDialog.getWindow().setGravity(Gravity.CENTER);
			}
		});
    }
    
    @Override
     public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        getMenuInflater().inflate(R.menu.cancel, menu);
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {  	
		// Any item other than save, including the home button, goes to the cancel confirmation.
		if(item.getItemId() == R.id.menu_save) {

        	save();
        } else {
        	confirmCancel();
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
	public void onBackPressed() {
		confirmCancel();
	}

    /**
     * Returns an empty intent, so the caller receives only the result code and no data.
     */
    public void save() {
    	Intent returnIntent = new Intent();
		setResult(RESULT_OK, returnIntent);
		finish();
    }

	/**
	 * setCancelable(false) stops back presses and outside touches from closing the dialog, so only
	 * its buttons do. The negative button just closes the dialog and leaves the editor open.
	 */
	public void confirmCancel() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.confirm_cancel_edit)
		.setCancelable(false)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogPositive, int id) {
				Intent returnIntent = new Intent();
				setResult(RESULT_CANCELED, returnIntent);
				finish();
			}
		})
		.setNegativeButton(R.string.cancel, null); //Do nothing
		builder.show();
	}

    /**
     * Builds a numeric slot from minValue to maxValue in steps of step, plus a fixed unit slot.
     * With min 38, max 254 and step 1 there are 217 entries, 38 through 254.
     */
    private ScrollPickerView metricPicker(int value, int maxValue, int minValue, String unit, int step){
		ScrollPickerView picker = new ScrollPickerView(this);
		// Holds (max - min + step) / step entries; e.g. min 38, max 254 and step 2 give 218 / 2 =
		// 109 entries, 38 through 254.
		String numbers[] = new String[(maxValue-minValue+step)/step];
		for(int i = 0 ; i < numbers.length; i++){
			numbers[i] = ""+(i * step + minValue) ;
		}
		String numberUnit[] = new String[] {unit};
		picker.addSlot(numbers, 3, ScrollPickerView.ScrollType.Ranged);
		picker.addSlot(numberUnit, 2, ScrollPickerView.ScrollType.None);
		// Clamping keeps the start index inside the slot; e.g. value 300 with max 254 and min 38
		// selects index 216, the last entry.
		value = value<minValue ? minValue : value;
		value = value>maxValue ? maxValue : value;
		picker.setSlotIndex(0, (value-minValue)/step);
		return picker;
	}
    
	public int getStatusBarHeight() { 
	      int result = 0;
	      // getIdentifier returns 0 when the platform has no such dimension, and the method then
	      // returns 0.
	      int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	      if (resourceId > 0) {
	          result = getResources().getDimensionPixelSize(resourceId);
	      } 
	      return result;
	}
	
	private AlertDialog.Builder createTargetValueDialog(final ScrollPickerView targetValuePicker) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(targetValuePicker)
		.setTitle("Target Value")
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// pickerView is the same picker passed in as targetValuePicker. With minValue 38,
				// slot index 10 yields a targetValue of 48.
				ScrollPickerView v = (ScrollPickerView)pickerView;
				targetValue = v.getSlotIndex(0)+minValue;
				targetValueText.setText(targetValue + Utils.heightUnitString(Model.getInstance().getHeightUnit()));
				// Sets the picker back to the index just read, so reopening the dialog shows the
				// accepted value.
				v.setSlotIndex(0, targetValue-minValue);
				dialog.dismiss();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		return builder;
	}
	
	private DatePickerDialog createTargetDateDialog(final TextView dateText) {
		// The dialog opens on today's date. Calendar.MONTH is zero-based, which is the form
		// DatePickerDialog takes.
		Calendar newCalendar = Calendar.getInstance();
		int year = newCalendar.get(Calendar.YEAR);
		int month = newCalendar.get(Calendar.MONTH);
		int day = newCalendar.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
		    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		    	// newDate keeps the current time of day, because only year, month and day are
		    	// replaced. Only the first string of the formatter's result is shown.
		    	Calendar newDate = Calendar.getInstance();
		        newDate.set(year, monthOfYear, dayOfMonth);
				dateText.setText(DateFormatUtil.getInstance().format(newDate.getTime())[0]);
		    }


		},year, month, day);
		return datePickerDialog;
	}
}
