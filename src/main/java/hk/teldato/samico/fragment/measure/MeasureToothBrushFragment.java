/*
 * Drives a brushing screen for a connected toothbrush device. It shows the selected program,
 * animates a progress arc and tooth image while the device reports a running mode, and collects
 * the brushing records stored on the device. Live status bundles arrive in onDataReceived, which
 * starts a 100 ms Timer that advances the arc on the UI thread and stops it when the reported mode
 * returns to 0. After service discovery a chain of broadcasts runs in order: set time (new device
 * only), write all modes, download records, erase records, then save sessions of 10 or more
 * seconds. The received-record map and the isFinished flag are shared between that chain's
 * handlers, and the download result may show a star-score toast and close the screen.
 */
package hk.teldato.samico.fragment.measure;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import hk.teldato.samico.activity.ToothBrushSettingActivity;
import hk.teldato.samico.activity.ToothBrushWrapperActivity;
import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.Toothbrush;
import hk.teldato.samico.database.model.ToothbrushMode;
import hk.teldato.samico.database.model.ToothbrushSession;
import hk.teldato.samico.database.model.ToothbrushStep;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.model.Model;
import hk.teldato.samicolib.R;
import hk.teldato.view.ArcView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as click listener for the program button, the brush button and the settings
 * button; onClick tells them apart by view id.
 */
public class MeasureToothBrushFragment extends MeasureBaseFragment implements View.OnClickListener {
	//UI Reference
	private ImageView ivBluetoothStatus;
	private ArcView arcView;
	private TextView tvTime, tvTest;
	private ImageView ivTeeth;
	Button btnBrush, programSelected;
	ImageButton settingBtn;
	private ProgressDialog dlDialog;


	/**
	 * Custom toast view inflated once in onCreateView; didFinishDownloadRecords fills its five
	 * star images before showing it.
	 */
	View toastLayout;

	//User and Model
	private User currUser;

	//Toothbrush setting
	private List<ToothbrushMode> appModes;
	/**
	 * The program shown on the program button and stored per user in Model; its sorted steps
	 * supply the step durations used for the arc.
	 */
	ToothbrushMode selectedMode;

	/**
	 * currentMode holds the last mode index the device reported, with 0 meaning none running;
	 * onDataReceived compares each new report to it to detect a start or stop. modeDuration keeps
	 * the last reported duration.
	 */
	int currentMode, modeDuration;
	/**
	 * Seconds spent in the current step. calcDurationForStep sets it from a device report, and
	 * each 100 ms timer tick adds 0.1 on the Timer thread between reports.
	 */
	private float durationForCurrStep;
	/**
	 * Step code last reported by the device (1 to 4, matching the constants below), or 0 before
	 * any step.
	 */
	private int currentStep;

	/**
	 * True while the brush button acts as a stop button; onClick flips it and onDataReceived sets
	 * it from device reports.
	 */
	private boolean isRunningImmediateMode;
    /**
     * Sessions from the device keyed by record index, so a repeated index replaces the earlier
     * session; cleared after each save.
     */
    private HashMap<Integer, ToothbrushSession> receivedRecords;

	private String currMacAddress;

	/**
	 * Set by didReceiveRecord once any record arrives; gates the score toast in
	 * didFinishDownloadRecords, which clears it again.
	 */
	private boolean isFinished = false;

	/**
	 * Drives the arc animation and is null when stopped; only one runs at a time because
	 * startUpdate cancels any previous one.
	 */
	private Timer timer;

	/**
	 * Angle advanced 10 degrees per tap on the hidden test label.
	 */
	private int testAngle;

	/**
	 * Data point types passed to getAllDataPoints; rebuilt by resetTypes in onResume.
	 */
	protected ArrayList<Integer> types = new ArrayList<Integer>();

	private String TAG = "MeasureToothBrushFragment";

	//Const
	private static final int UPPER_LEFT = 0x01;
	/**
	 * Step codes as sent in the "intermediate step" value; hasUpdateStep maps each to a quadrant
	 * image.
	 */
	private static final int UPPER_RIGHT = 0x02;
	private static final int BOTTOM_RIGHT = 0x03;
	private static final int BOTTOM_LEFT = 0x04;
	private static final int DEFAULT_PROGRAM_SETTING = 0;
	/**
	 * Matches the 0.1 second increment in startUpdate's task, so durationForCurrStep tracks real
	 * seconds.
	 */
	private static final long TIMER_INTERVAL = 100L;
	private static final int startAngle = 0; // starting angle of arc

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view;
		view = inflater.inflate(R.layout.frag_measure_toothbrush, container, false);

		// Inflated once here and reused for every score toast.
		toastLayout = inflater.inflate(R.layout.custom_toast_toothbrush,(ViewGroup) view.findViewById(R.id.toast_layout_root));

		ivBluetoothStatus = (ImageView) view.findViewById(R.id.measure_toothbrush_light);
		programSelected = (Button) view.findViewById(R.id.toothbrushProgramSelected);
		btnBrush = (Button) view.findViewById(R.id.brush_button);
		settingBtn = (ImageButton) view.findViewById(R.id.settingBtn);
		tvTest = (TextView) view.findViewById(R.id.tv_test);
		ivTeeth = (ImageView) view.findViewById(R.id.iv_teeth);
		tvTime = (TextView) view.findViewById(R.id.tv_time);

        arcView = (ArcView) view.findViewById(R.id.arc_view);

		//for TESTING purpose
		tvTest.setVisibility(View.GONE);
		// Each tap moves the arc 10 degrees further; for example, ten taps give 100 and the
		// teeth02 background.
		tvTest.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				arcView.setAngle(testAngle = testAngle+10);
				arcView.setTimerOn(true);
				updateToothBackgroundImage(testAngle);
				arcView.invalidate();
			}
		});
        programSelected.setOnClickListener(this);
		btnBrush.setOnClickListener(this);
		settingBtn.setOnClickListener(this);

		//No Program Selected
		arcView.setAngle(0);
		arcView.setTimerOn(false);
		updateToothBackgroundImage(0);
		
		// The brush button stays disabled until the device reports a mode change or an erase
		// succeeds.
		disableBrushButton();
		
		receivedRecords = new HashMap<Integer, ToothbrushSession>();

		isRunningImmediateMode = false;

		// User Object
		currUser = Model.getInstance().getCurrentUser();
		
		// Later code indexes this list by mode index minus one, so position i is expected to hold
		// mode index i+1.
		appModes = currUser.toothbrushModes();
		Log.d(TAG, appModes.toString());
		
		// onResume reloads the same selection, so a choice made in the settings screen shows on
		// return.
		selectedMode = Model.getInstance().selectedToothbrushModeForUser(currUser);
		
		updateSelectedMode(selectedMode);

		return view;
	}


	/**
	 * Shows a three-choice dialog for the user's first three modes. It reads positions 0 to 2, so
	 * the user must have at least three modes. On OK, the chosen radio's tag (the mode index)
	 * becomes currentMode and picks the mode at that index minus one.
	 */
	private void createCustomRadioDialog(){
		appModes = currUser.toothbrushModes();
		
		LayoutInflater layInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View formElementsView = layInflater.inflate(R.layout.toothbrush_program_custom_dialog, null, false);
		
        final RadioButton program1Radio = (RadioButton) formElementsView.findViewById(R.id.program1RadioButton);
        final ToothbrushMode mode1 = appModes.get(0);
        program1Radio.setText(mode1.getName());
        
        final RadioButton program2Radio = (RadioButton) formElementsView.findViewById(R.id.program2RadioButton);
        final ToothbrushMode mode2 = appModes.get(1);
        program2Radio.setText(mode2.getName());
        
        final RadioButton program3Radio = (RadioButton) formElementsView.findViewById(R.id.program3RadioButton);
        final ToothbrushMode mode3 = appModes.get(2);
        program3Radio.setText(mode3.getName());
        
        RadioButton[] programRadios = new RadioButton[] {program1Radio, program2Radio, program3Radio};
        
    	for (int i = 0; i < programRadios.length; i++){
    		RadioButton programRadio = programRadios[i];
    		// The tag carries the mode index that the OK handler reads back.
    		programRadio.setTag(appModes.get(i).getIndex());
    	}
       
    	final RadioGroup programRadioGroup = (RadioGroup) formElementsView.findViewById(R.id.programRadioGroup);
    	// currentMode 0 gives -1, which falls to the first radio; currentMode 2 gives 1, which
    	// selects the second.
    	int radioId = getRadioProgramId(currentMode - 1);
    	programRadioGroup.check(radioId);

        new AlertDialog.Builder(getActivity()).setView(formElementsView).setTitle(R.string.select_toothbrush_program)
        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
				int checkedId = programRadioGroup.getCheckedRadioButtonId();
				RadioButton btnSelected = (RadioButton)programRadioGroup.findViewById( checkedId );
	            // This also overwrites currentMode, the value onDataReceived compares against the
	            // device's reported mode.
	            currentMode = (Integer) btnSelected.getTag();

				selectedMode = appModes.get(currentMode - 1);
	            updateSelectedMode(selectedMode);
            	
                dialog.cancel();
            }
        })
        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).show();
    }

	/**
	 * Maps a zero-based position to a radio id; any value other than 1 or 2, negatives included,
	 * selects the first radio.
	 */
	protected int getRadioProgramId(int modeIndex) {
		int radioId;
        switch (modeIndex){
	    	case 1:
	            radioId = R.id.program2RadioButton;
	    		break;
	    	case 2:
	            radioId = R.id.program3RadioButton;
	    		break;
	    	default:
	            radioId = R.id.program1RadioButton;
        }
		return radioId;
	}


	@Override
	public void onPause() {
		super.onPause();
	}


	@Override
	public void onStop() {
		// When leaving for the settings screen the connection state is kept; otherwise the light
		// is cleared and the brush button disabled until the device reports again.
		if (!isEnteringSetting){
			ivBluetoothStatus.setSelected(false);
			btnBrush.setEnabled(false);
		}
		super.onStop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Restores the toothbrush type before any score lookup in didFinishDownloadRecords.
		resetTypes();
        
		selectedMode = Model.getInstance().selectedToothbrushModeForUser(currUser);		
		updateSelectedMode(selectedMode);
		
		// Clears the flag set in onClick so a later onStop resets the UI again.
		if (isEnteringSetting)
			isEnteringSetting = false;
	}


	@Override
	protected String getServiceType() {
		return "toothbrush";
	}


	@Override
	protected void onDataReceived(Bundle result) {
		super.onDataReceived(result);
		int mode = result.getInt("intermediate mode");
		int speed = result.getInt("intermediate speed");
		int step = result.getInt("intermediate step");
		int duration = result.getInt("intermediate duration");
		String printString = "Mode: " + mode + "\n speed: " + speed + "\n step: " + step + "\n duration: " + duration + "sec";

		Log.d(TAG, printString);
		
		tvTest.setText(printString);
		tvTime.setText(String.format("%02d:%02d", duration / 60, duration % 60));
		
		// Only a mode change starts or stops tracking; later reports with the same mode only
		// refresh duration and step below.
		if (mode != currentMode) {
			if (mode > 0){
				// A running mode reported while none was tracked turns the button into a stop
				// button.
				if ((currentMode == 0)) {
                    enableBrushButton();
                    isRunningImmediateMode = true;
                    updateBrushButtonTitle();
				}

				// Runs before hasUpdateStep, so it still uses the previous currentStep; on the
				// first report that is 0 and nothing is set.
				calcDurationForStep(duration, step);
				
				// The device's mode index picks position mode-1 in the user's mode list.
				updateSelectedMode(appModes.get(mode-1));
				startUpdate();
			}
			else {              //  (mode == 0)
				// A stop after a tracked run triggers the record download and its progress dialog.
				if (currentMode > 0) {
					enableBrushButton();
					isRunningImmediateMode = false;
					updateBrushButtonTitle();
                    startDownloadRecords();
				}
				stopUpdate();
			}
			// Stored after both branches so the checks above compared against the previous mode.
			currentMode = mode;
		}
		
		if (mode > 0) {
			if (duration != modeDuration) {
				hasUpdateDuration(duration);
			}
			
			// calcDurationForStep reads currentStep, not its step argument, so hasUpdateStep must
			// run first.
			if (step != currentStep) {
				hasUpdateStep(step);
				calcDurationForStep(duration, step);
			}
		}
	}

	/**
	 * Shows the quadrant image for the step code and records it as currentStep; an unknown code
	 * shows the upper-left image but is still stored.
	 */
	private void hasUpdateStep(int newStepIndex) {
		int resId;
		switch (newStepIndex) {
		case UPPER_RIGHT:
			resId = R.drawable.upperright;
			break;
		case BOTTOM_RIGHT:
			resId = R.drawable.bottomright;
			break;
		case BOTTOM_LEFT:
			resId = R.drawable.bottomleft;
			break;
		case UPPER_LEFT:
		default:
			resId = R.drawable.upperleft;
			break;
		}
		ivTeeth.setImageResource(resId);
		currentStep = newStepIndex;
	}

	private void hasUpdateDuration(int newDuration) {
        // Kept only so onDataReceived can detect the next duration change.
        modeDuration = newDuration;
	}

	
	private void stopUpdate(){
		// Runs on the UI thread because it is also called from the Timer thread through
		// updateArcView, and resetTimerView changes views. Once detached there is no UI thread to
		// post to and no view to reset, so the timer is only cancelled.
		if (getActivity() == null) {
			if (timer != null) {
				timer.cancel();
			}
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (timer != null){
					timer.cancel();
					timer = null;
				}

				// With both at 0, the next nonzero report counts as a mode change and restarts the
				// timer, and currAngle returns 0.
				currentMode = 0;
				currentStep = 0;
				
				resetTimerView();
			}
		});
	}

	/**
	 * Returns the button, time label, arc and tooth images to their idle look; it changes views,
	 * so it must run on the UI thread.
	 */
	private void resetTimerView(){
		btnBrush.setBackgroundResource(R.drawable.toothbrush_start_btn);
		btnBrush.setText(getResources().getString(R.string.toothbrush_start_btn));
		
		ivTeeth.setImageResource(R.drawable.teeth);
		tvTime.setText("00:00");
		arcView.setAngle(0);
		arcView.setTimerOn(false);
		updateToothBackgroundImage(0);
		arcView.invalidate();
	}
	
	/**
	 * Switches the button to stop and starts a fixed-rate timer with no initial delay. Each tick
	 * adds 0.1 s to durationForCurrStep on the Timer thread and posts an arc redraw.
	 */
	private void startUpdate(){
		btnBrush.setBackgroundResource(R.drawable.toothbrush_stop_btn);
		btnBrush.setText(getResources().getString(R.string.toothbrush_stop_btn));
		
        // A cancelled Timer cannot be reused, and leaving the old one running would add a second
        // 0.1 per tick.
        if (timer != null){
        	timer.cancel();
        }

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
				durationForCurrStep += 0.1f;
				updateArcView();
            }
        };

        timer = new Timer();
        timer.scheduleAtFixedRate(task, 0, TIMER_INTERVAL);
	}
	
	/**
	 * Called on the Timer thread; it posts the redraw to the UI thread, and once the activity is
	 * gone or finishing it stops the timer instead.
	 */
	private void updateArcView(){
		if (this.getActivity() != null && !this.getActivity().isFinishing()){
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					arcView.setAngle(currAngle());
					arcView.setTimerOn(true);
					
					updateToothBackgroundImage((int)currAngle());
					
					arcView.invalidate();
				}
			});
		}
		else {
			stopUpdate();
		}
	}
	
	/**
	 * Persists the choice per user in Model, then updates the field and the program button text.
	 */
	private void updateSelectedMode(ToothbrushMode mode){
		Model.getInstance().setSelectedToothbrushModeForUser(mode, currUser);
		selectedMode = mode;
		programSelected.setText(mode.getName());
	}

	/**
	 * Derives the seconds spent in the current step by subtracting the durations of all earlier
	 * steps from the total mode duration. With 30 s steps, currentStep 3 and duration 70, earlier
	 * steps sum to 60, so 10 s is set. A result outside 0 to the step's own duration resets it to
	 * 0. Does nothing while currentStep is 0.
	 */
	private void calcDurationForStep(int duration, int step){
		if (currentStep > 0){
			int durationOfPassSteps = 0;
			List<ToothbrushStep> steps = selectedMode.sortedSteps();
			for (int i = 0; i < currentStep - 1; i++){
				ToothbrushStep s = steps.get(i);
				durationOfPassSteps += s.getDuration();
			}
			int remaining = duration - durationOfPassSteps;
			int totalDurationForCurrStep = steps.get(currentStep - 1).getDuration();
			if (remaining >= 0 && remaining <= totalDurationForCurrStep) {
				durationForCurrStep = remaining;
			} else {
				durationForCurrStep = 0f;
			}
		}
	}

	/**
	 * Maps progress to degrees at 90 per step: angle = (currentStep - 1 + ratio) * 90, with ratio
	 * capped at 1. With 10 of 30 s done in step 3 this is (2 + 0.33) * 90 = 210. Returns 0 before
	 * any step.
	 */
	private float currAngle(){
		float angle;
		if (currentStep <= 0){
			angle = 0f;
		} else {
			float ratioCurrStep = durationForCurrStep * 1.0f / totalDurationForCurrStep();
			if(ratioCurrStep > 1f) {
				ratioCurrStep = 1f;
			}
			angle = (currentStep - 1 + ratioCurrStep) * 90f;
			Log.d(TAG, String.format("durationForCurrStep: %.2f, totalDurationForCurrStep: %.2f, ratioCurrStep: %.2f, angle: %.2f", durationForCurrStep, totalDurationForCurrStep(), ratioCurrStep, angle));
		}
		return angle;
	}

	/**
	 * Duration of the current step from the selected mode's sorted steps; needs currentStep to be
	 * at least 1 and no more than the step count.
	 */
	private float totalDurationForCurrStep() {
		List<ToothbrushStep> steps = selectedMode.sortedSteps();
		return steps.get(currentStep - 1).getDuration();
	}

	@Override
	protected void setupUnit(){}  // not used

	@Override
	protected void setupUnitUi() {}  // not used

	
	@Override
	protected void onConnectionStateChange(String address, final int newState, int status) {
		super.onConnectionStateChange(address, newState, status);
		
		// On a connection, the address is kept for the ownership check and for disconnecting; any
		// other state disables the brush button and stops the arc.
		ivBluetoothStatus.setSelected(newState == BluetoothProfile.STATE_CONNECTED);
		if (newState == BluetoothProfile.STATE_CONNECTED){
			this.currMacAddress = address;
		} else {
			disableBrushButton();
			stopUpdate();
		}
	}
	
	@Override
	protected void onServiceDiscovered() {
		super.onServiceDiscovered();
		
		// Check if Toothbrush has been saved to User, asked user for a confirmation
		if (!isToothbrushBelongsToCurrentUser()){
			
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						saveToothBrushToCurrUser();
						syncTimeWithToothbrush();
						break;
					default:
						mService.disconnectDevice(currMacAddress);
						break;
					}
				}
			};

			Dialog dialog = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.alert_new_toothbrush_title)
					.setMessage(R.string.alert_new_toothbrush_msg)
					.setPositiveButton(R.string.yes, dialogClickListener)
					.setNegativeButton(R.string.cancel, dialogClickListener).create();
			dialog.show();
			return;
		}
		
		// Known toothbrush: push all mode settings to it
		writeAllModeSettingsToDevice();
	}
	
	/**
	 * Links the connected address to the current user, so the next discovery skips the
	 * confirmation dialog.
	 */
	private void saveToothBrushToCurrUser(){
		Toothbrush toothbrush = new Toothbrush();
		toothbrush.setMacAddress(currMacAddress);
		toothbrush.setUserId(currUser.getId());
		toothbrush.save();
	}
	
	private void writeAllModeSettingsToDevice(){
	    writeToothbrushMode(appModes);
	}
	
	/**
	 * Compares addresses, ignoring case, against every toothbrush saved for the user.
	 */
	private boolean isToothbrushBelongsToCurrentUser(){
		List<Toothbrush> toothbrushes = currUser.toothbrushs();
		for (Toothbrush tb : toothbrushes){
			if (tb.getMacAddress().equalsIgnoreCase(currMacAddress)){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.toothbrushProgramSelected){
            createCustomRadioDialog();
        } else if (id == R.id.brush_button){
            // Starting sends the selected mode's index, while stopping asks the service to stop.
            // The flag is flipped after either call, and updateBrushButtonTitle then sets the same
            // text again.
            if (!isRunningImmediateMode) {
                runToothbrushMode(selectedMode.getIndex());
                btnBrush.setBackgroundResource(R.drawable.toothbrush_stop_btn);
                btnBrush.setText(getResources().getString(R.string.toothbrush_stop_btn));
            } else {
                mService.stopToothbrushOperation();
                btnBrush.setBackgroundResource(R.drawable.toothbrush_start_btn);
                btnBrush.setText(getResources().getString(R.string.toothbrush_start_btn));
            }
            isRunningImmediateMode = !isRunningImmediateMode;
            updateBrushButtonTitle();
        } else if (id == R.id.settingBtn){
            // Keeps onStop from clearing the connection state while the settings screen is open.
            isEnteringSetting = true;
            Intent settingIntent = new Intent(getActivity(), ToothBrushSettingActivity.class);
            startActivity(settingIntent);
        }
	}

	/**
	 * The dialog is indeterminate and cannot be cancelled; didFinishDownloadRecords dismisses it.
	 */
	private void startDownloadRecords() {
		mService.requestDownloadToothbrushRecords();
		dlDialog = ProgressDialog.show(getActivity(), "Downloading", "Downloading from toothbrush", true, false);
	}

    private void writeToothbrushMode(List<ToothbrushMode> modes) {
        mService.overwriteAllToothbrushModes(modes);
    }

    private void syncTimeWithToothbrush() {
        mService.setToothbrushTime();
    }

    private void runToothbrushMode(int modeIndex){
		mService.runToothbrushModeWithIndex(modeIndex);
	}

	/**
	 * Dispatches service broadcasts by action name; a missing isSuccess extra counts as failure.
	 */
	@Override
	protected void onBroadcastReceived(Intent intent) {
		super.onBroadcastReceived(intent);
		String action = intent.getAction();
		boolean isSuccess = intent.getBooleanExtra("isSuccess", false);
		if (action.equals("toothbrush write modes finished")) {
			didFinishWriteToothbrushModes(isSuccess);
		} else if (action.equals("toothbrush download record finished")) {
			didFinishDownloadRecords(isSuccess);
		} else if (action.equals("toothbrush erase record finished")) {
			didFinishEraseRecords(isSuccess);
		} else if (action.equals("toothbrush set time finished")) {
			didFinishSetToothbrushTime(isSuccess);
		} else if (action.equals("toothbrush record received")) {
			Bundle record = intent.getBundleExtra("record");
			didReceiveRecord(record);
		}
	}

	/**
	 * Dismisses the download dialog and always requests an erase, whose result arrives in
	 * didFinishEraseRecords. The score toast appears only when the download succeeded, a record
	 * arrived, and the user already had a toothbrush data point when checked; that check runs
	 * before the save below.
	 */
	private void didFinishDownloadRecords(boolean isSuccess) {
		// If no any valid record(s), or download was failed, also erase records in toothbrush.
		dlDialog.dismiss();
		mService.eraseAllToothBrushRecords();
		if (isSuccess&&isFinished&&currUser.getAllDataPoints(types,false).size()>0) {
			// The screen finishes below, before the erase result arrives: save the sessions now.
			saveAllRecordsToDatabase();
			receivedRecords.clear();
            
			ImageView star1 = (ImageView) toastLayout.findViewById(R.id.star1);
            ImageView star2 = (ImageView) toastLayout.findViewById(R.id.star2);
            ImageView star3 = (ImageView) toastLayout.findViewById(R.id.star3);
            ImageView star4 = (ImageView) toastLayout.findViewById(R.id.star4);
            ImageView star5 = (ImageView) toastLayout.findViewById(R.id.star5);
            // The stars come from the first data point returned: the whole part is filled, the
            // next star is a half star when the fraction is at least 0.5, and the rest are empty.
            // A score of 3.6 gives three full, one half and one empty star. A whole part above 5,
            // or a negative score, shows all empty.
            DataPoint dp = currUser.getAllDataPoints(types,false).get(0);
            boolean hasDecimal = false;
            float score = dp.getToothbrushScore();
            int scoreInteger = (int) score;
            
            if (score - scoreInteger >= 0.5f){
            	hasDecimal = true;
            }
            switch (scoreInteger) {
            case 5:
                star1.setBackgroundResource(R.drawable.star01);
                star2.setBackgroundResource(R.drawable.star01);
                star3.setBackgroundResource(R.drawable.star01);
                star4.setBackgroundResource(R.drawable.star01);
                star5.setBackgroundResource(R.drawable.star01);
                break;

            case 4:
                star1.setBackgroundResource(R.drawable.star01);
                star2.setBackgroundResource(R.drawable.star01);
                star3.setBackgroundResource(R.drawable.star01);
                star4.setBackgroundResource(R.drawable.star01);
                star5.setBackgroundResource(hasDecimal?R.drawable.star02:R.drawable.star03);
                break;

            case 3:
                star1.setBackgroundResource(R.drawable.star01);
                star2.setBackgroundResource(R.drawable.star01);
                star3.setBackgroundResource(R.drawable.star01);
                star4.setBackgroundResource(hasDecimal?R.drawable.star02:R.drawable.star03);
                star5.setBackgroundResource(R.drawable.star03);
                break;

            case 2:
                star1.setBackgroundResource(R.drawable.star01);
                star2.setBackgroundResource(R.drawable.star01);
                star3.setBackgroundResource(hasDecimal?R.drawable.star02:R.drawable.star03);
                star4.setBackgroundResource(R.drawable.star03);
                star5.setBackgroundResource(R.drawable.star03);
                break;

            case 1:
                star1.setBackgroundResource(R.drawable.star01);
                star2.setBackgroundResource(hasDecimal?R.drawable.star02:R.drawable.star03);
                star3.setBackgroundResource(R.drawable.star03);
                star4.setBackgroundResource(R.drawable.star03);
                star5.setBackgroundResource(R.drawable.star03);
                break;

            case 0:
                star1.setBackgroundResource(hasDecimal?R.drawable.star02:R.drawable.star03);
                star2.setBackgroundResource(R.drawable.star03);
                star3.setBackgroundResource(R.drawable.star03);
                star4.setBackgroundResource(R.drawable.star03);
                star5.setBackgroundResource(R.drawable.star03);
                break;

            default:
                star1.setBackgroundResource(R.drawable.star03);
                star2.setBackgroundResource(R.drawable.star03);
                star3.setBackgroundResource(R.drawable.star03);
                star4.setBackgroundResource(R.drawable.star03);
                star5.setBackgroundResource(R.drawable.star03);
                break;
            }
            Toast toast = new Toast(getActivity());
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(toastLayout);
            toast.show();
            // Assumes the host is a ToothBrushWrapperActivity; the screen closes here, before the
            // erase result arrives.
            ToothBrushWrapperActivity act=(ToothBrushWrapperActivity)getActivity();
            act.finishFromSave();
            isFinished=false;
        

		}
	}

	/**
	 * A successful mode write moves the chain on to downloading records; a failure ends the chain
	 * here.
	 */
	protected void didFinishWriteToothbrushModes(boolean isSuccess) {

		if (isSuccess) {
            startDownloadRecords();
		}
	}

	/**
	 * A successful time set moves the chain on to writing modes.
	 */
	private void didFinishSetToothbrushTime(boolean isSuccess) {
		if (isSuccess) {
			writeAllModeSettingsToDevice();
		}
	}

	/**
	 * A successful erase re-enables brushing and saves whatever sessions remain; a failure offers
	 * a retry that sends the erase again.
	 */
	private void didFinishEraseRecords(boolean isSuccess) {
		if (isSuccess) {
			enableBrushButton();

			saveAllRecordsToDatabase();
			receivedRecords.clear();
		} else {
			Dialog dialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.error)
			.setMessage(R.string.alert_tb_erase_fail_msg)
			.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					mService.eraseAllToothBrushRecords();
				}
			})
					.setNegativeButton(R.string.cancel, null).create();
			dialog.show();
		}
		// Received sessions are kept after a failed erase, so a successful retry saves them.
	}

	/**
	 * Builds a session from one device record: mode index minus one picks the user's mode name,
	 * the long date is taken as epoch milliseconds, and the user's target duration is copied in.
	 */
	private void didReceiveRecord(Bundle bundle) {
		int recordIndex = bundle.getInt("recordIndex");
		int modeIndex = bundle.getInt("modeIndex");
		int duration = bundle.getInt("duration");
		long dateTimeInLong = bundle.getLong("dateCreate");

		Log.d(TAG, "didReceiveToothBrushRecord index: " + recordIndex + ", mode: " + modeIndex
                + ", dateTime:" + dateTimeInLong + ", duration: " + duration + "sec");
		
		User currUser = Model.getInstance().getCurrentUser();
		ToothbrushMode mode = currUser.toothbrushModes().get(modeIndex - 1);
		ToothbrushSession session = new ToothbrushSession();
		session.setDuration(duration);
		session.setDateCreated(new Date(dateTimeInLong));
		session.setMode(mode.getName());

		int targetDuration = Model.getInstance().getCurrentUser().target().getDuration();
		session.setTargetedDuration(targetDuration);

		receivedRecords.put(recordIndex, session);
		isFinished = true;
	}

	private void saveAllRecordsToDatabase() {
		for (ToothbrushSession session : receivedRecords.values()) {
			// Sessions under 10 seconds are skipped, and since callers clear the map afterwards
			// they are dropped.
			if (session.getDuration() >= 10) {
				session.saveWithUser(currUser);
			}
		}
	}

	
	// ================================================
	//  Update UI
	// ================================================
	private void updateBrushButtonTitle(){
		// The text follows isRunningImmediateMode only; the background is set elsewhere.
		btnBrush.setText(
				isRunningImmediateMode ? R.string.toothbrush_stop_btn : R.string.toothbrush_start_btn);
	}
	
	private void enableBrushButton(){
		btnBrush.setEnabled(true);
	}

	private void disableBrushButton(){
		btnBrush.setEnabled(false);
	}

	/**
	 * Picks a background by quarter: 0 gives teeth00, up to 90 teeth01, up to 180 teeth02, up to
	 * 270 teeth03, and anything above teeth04. For example, 210 gives teeth03.
	 */
	private void updateToothBackgroundImage(int angle){
		if (angle == 0){
			ivTeeth.setBackgroundResource(R.drawable.teeth00);
		} else if (angle <= 90) {
			ivTeeth.setBackgroundResource(R.drawable.teeth01);
		} else if (angle <= 180) {
			ivTeeth.setBackgroundResource(R.drawable.teeth02);
		} else if (angle <= 270) {
			ivTeeth.setBackgroundResource(R.drawable.teeth03);
		} else {
			ivTeeth.setBackgroundResource(R.drawable.teeth04);
		}
	}



	protected void resetTypes(){
		// Cleared first so repeated resumes do not add the type twice.
		types.clear();
		// The only data point type used for the score lookup is the toothbrush.
		types.add(DataPoint.TYPE_TOOTHBRUSH);
	}



}
