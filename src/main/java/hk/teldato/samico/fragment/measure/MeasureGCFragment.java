/*
 * Shows glucose and cholesterol readings, which come either from a Bluetooth device or from the
 * base class's simulation, and lets the user switch units, save or clear. onDataReceived turns an
 * incoming bundle into the displayed values and a pending DataPoint. It then calls
 * setIgnoreData(true), which enables Save, starts the blinking Save button and plays an alert;
 * save and clear call setIgnoreData(false) to undo all three. The blinking is a runnable that
 * reposts itself every 500 ms on fragmentHandler until it is removed. Alert players live in a
 * static set shared by every instance, so they can be stopped and released together.
 */
package hk.teldato.samico.fragment.measure;

import android.bluetooth.BluetoothProfile;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.model.Model;
import hk.teldato.samico.model.SamicoPeripheral;
import hk.teldato.samico.model.SampleData;
import hk.teldato.samico.model.Utils;
import hk.teldato.samicolib.R;

import java.util.Date;
import java.util.HashSet;
import java.util.Random;

/**
 * Measure fragment for glucose and cholesterol readings
 *
 */
public class MeasureGCFragment extends MeasureBaseFragment {
	//UI Components
	private TextView lblCholesterol, lblGlucose;
	private Button btnUnitMgdl, btnUnitMmol, btnSave, btnClear;

	private View moleculerView1, moleculerView2;

	/**
	 * Initial phase handed to the blink runnable; because it is false, the runnable's first run
	 * draws the off look.
	 */
	private boolean shineButton = false;
	protected Handler fragmentHandler;
	protected Runnable shineButtonRunnable;
	/**
	 * Tracks whether the blink runnable is posted, so changeUIAfterResult only posts or cancels it
	 * when the requested state differs.
	 */
	protected boolean shining;
	/**
	 * Last state passed to playAlert; a repeat call with the same value does nothing.
	 */
	protected boolean playAlert;
	protected MediaPlayer mPlayer;
	/**
	 * Static, so every instance of this fragment shares it; it holds players still playing, so
	 * switching the alert off can stop and release them all.
	 */
	private static HashSet<MediaPlayer> mpSet = new HashSet<MediaPlayer>();
	//Values from Bluetooth

	private double displayGlucose;
	/**
	 * Last received values after any conversion in onDataReceived; clear sets them to 0, and
	 * setUnitText formats them for the labels.
	 */
	private double displayCholesterol;	

	private ImageView ivBluetoothStatus;
	private Animation AnimationMovepos1, AnimationMovepos2;

	/**
	 * Views are bound before clear() because clear writes both labels and setIgnoreData writes
	 * btnSave. The handler and runnable are also created first, since setIgnoreData hands them on
	 * to changeUIAfterResult.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.frag_measure_glucose, container, false);

		ivBluetoothStatus = (ImageView) rootView.findViewById(R.id.measure_cg_light);

		lblGlucose = (TextView) rootView.findViewById(R.id.measure_cg_label_glucose);
		lblCholesterol = (TextView) rootView.findViewById(R.id.measure_cg_label_cholesterol);

		btnUnitMgdl = (Button) rootView.findViewById(R.id.measure_cg_l_slide_button);
		btnUnitMmol = (Button) rootView.findViewById(R.id.measure_cg_r_slide_button);
		btnUnitMgdl.setOnClickListener(listener);
		btnUnitMmol.setOnClickListener(listener);

		btnSave = (Button) rootView.findViewById(R.id.measure_cg_button_save);
		btnSave.setOnClickListener(saveClickListener);

		btnClear = (Button) rootView.findViewById(R.id.measure_cg_button_clear);
		btnClear.setOnClickListener(clearClickListener);

		moleculerView1 = rootView.findViewById(R.id.measure_cg_moleculer_1);
		moleculerView2 = rootView.findViewById(R.id.measure_cg_moleculer_2);

		// Prepare Button Animation Runnable
		shineButtonRunnable = new shineButtonRunnable(shineButton, btnSave, true);
		// Instance Handler for Animation
		fragmentHandler = new Handler();

		// Clear Value
		setIgnoreData(false);
		clear();		

		// Keep Screen On
		rootView.setKeepScreenOn(true);

		return rootView;
	}

	/**
	 * Removes any pending blink, so the runnable stops reposting itself and touching btnSave after
	 * the view is gone.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		fragmentHandler.removeCallbacks(shineButtonRunnable);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Simulation restarts on every resume. The rows of testData and the custom glucose device
		// type are handed to the base class.
		startSimulateData(testData,SamicoPeripheral.DEVICE_TYPE_GLUCOSE_CUSTOM);
	}	
	private byte[][] testData = {{(byte) 0x00, (byte) 0x00, 0x40, (byte) 0x00 , (byte) 0x00 },
			{(byte) 0x00, (byte) 0x00, 0x41, (byte) 0x00 , (byte) 0x00},
			{(byte) 0x00, (byte) 0x00, 0x42, (byte) 0x00 , (byte) 0x00},
			{(byte) 0x00, (byte) 0x00, 0x43, (byte) 0x00 , (byte) 0x00}, 
			{(byte) 0x00, (byte) 0x00, 0x44, (byte) 0x00 , (byte) 0x00},
			{(byte) 0x00, (byte) 0x00, 0x45, (byte) 0x00 , (byte) 0x00},
			{(byte) 0x00, (byte) 0x00, 0x46, (byte) 0x00 , (byte) 0x00},
			{(byte) 0x00, (byte) 0x00, 0x47, (byte) 0x00 , (byte) 0x00},
			{(byte) 0x00, (byte) 0x00, 0x48, (byte) 0x00 , (byte) 0x00},
			{(byte) 0x00, (byte) 0x00, 0x49, (byte) 0x00 , (byte) 0x00},
			{(byte) 0x00, (byte) 0x00, 0x4A, (byte) 0x00 , (byte) 0x00},
			{(byte) 0x00, (byte) 0x00, 0x4B, (byte) 0x00 , (byte) 0x00},		
			{(byte) 0x00, (byte) 0x00, 0x4C, (byte) 0x00 , (byte) 0x00},
			{(byte) 0x00, (byte) 0x00, 0x4D, (byte) 0x00 , (byte) 0x00},
			{(byte) 0x00, (byte) 0x00, 0x4E, (byte) 0x00 , (byte) 0x00},
			{(byte) 0x00, (byte) 0x00, 0x4F, (byte) 0x00 , (byte) 0x00},
			{(byte) 0x00, (byte) 0x00, 0x50, (byte) 0x00 , (byte) 0x00},
			{(byte) 0x00, (byte) 0x00, 0x51, (byte) 0x00 , (byte) 0x00},
			{(byte) 0x00, (byte) 0x00, 0x52, (byte) 0x00 , (byte) 0x00},
			{(byte) 0x00, (byte) 0x00, 0x53, (byte) 0x00 , (byte) 0x00},
			{(byte) 0x00, (byte) 0x00, 0x54, (byte) 0x00 , (byte) 0x00},
			{(byte) 0x00, (byte) 0x00, 0x55, (byte) 0x00 , (byte) 0x00},
			{(byte) 0x00, (byte) 0x00, 0x56, (byte) 0x00 , (byte) 0x00},
			{(byte) 0x00, (byte) 0x00, 0x57, (byte) 0x00 , (byte) 0x00},
			{(byte) 0x00, (byte) 0x00, 0x58, (byte) 0x00 , (byte) 0x00},
			{(byte) 0x00, (byte) 0x00, 0x59, (byte) 0x00 , (byte) 0x00},
			{(byte) 0x00, (byte) 0x00, 0x5A, (byte) 0x00 , (byte) 0x00},
	};
	
	/**
	 * Builds a simulated reading for the base class. It asks SampleData for a point for the
	 * current user, stamped with the current time.
	 */
	@Override
	protected DataPoint generateReceivedData() {
		Random r = new Random();
		// Picks cholesterol or glucose with equal chance. These are the same types onDataReceived
		// sets for a cholesterol reading and a glucose reading.
		int dataType = r.nextBoolean() ? DataPoint.TYPE_CHOLESTEROL : DataPoint.TYPE_GLUCOSE;
		return SampleData.sampleDataPoint( Model.getInstance().getCurrentUser(), new Date(), dataType);
	}

	@Override
	protected String getServiceType() {
		return "gl";
	}

	/**
	 * Reads the shared concentration unit from the model; setupUnitUi then shows it on the two
	 * unit buttons.
	 */
	@Override
	protected void setupUnit() {
		displayUnit = Model.getInstance().getConcentrationUnit();
	}

	@Override
	protected void setupUnitUi() {

		setUnitButtonState();
	}

	/**
	 * A displayUnit of 1 selects the mg/dL button, and any other value selects the mmol button, so
	 * exactly one of the two is selected.
	 */
	private void setUnitButtonState() {
		boolean mgdl = displayUnit == 1;
		btnUnitMgdl.setSelected(mgdl);
		btnUnitMmol.setSelected(!mgdl);
	}

	/**
	 * Zeroes both values and redraws the labels, then drops the pending-result state: Save is
	 * disabled, blinking stops and alert players are released.
	 */
	@Override
	protected void clear() {
		displayGlucose = 0;
		displayCholesterol = 0;
		setUnitText();
		setIgnoreData(false);
	}

	/**
	 * dataPoint is the one stored by didReceiveData. Save is only enabled after onDataReceived has
	 * set it, and setIgnoreData(false) afterwards disables Save again.
	 */
	@Override
	protected void save() {
		super.save();
		dataPoint.save();
		setIgnoreData(false);
	}

	private void setUnitText() {
		lblCholesterol.setText(Utils.convertedCholesterolWithUnitString(displayCholesterol, displayUnit));
		lblGlucose.setText(Utils.convertedGlucoseWithUnitString(displayGlucose, displayUnit));
	}

	/**
	 * Attaches the current user before keeping the point as the one that save will persist.
	 */
	@Override
	protected void didReceiveData(DataPoint dp) {
		dp.setUser( Model.getInstance().getCurrentUser() );
		dataPoint =  dp;
	}

	@Override
	protected void onConnectionStateChange(String address, int newState,
			int status) {
		super.onConnectionStateChange(address, newState, status);
		// The status light is selected only while the state is connected; every other state clears
		// it.
		ivBluetoothStatus.setSelected( newState == BluetoothProfile.STATE_CONNECTED );
	}

	/**
	 * Reads the unit flag and both values, converting each with Utils when the flag is 1; a
	 * missing value defaults to 0. Example: a bundle with unit 1, glucose 90 and no cholesterol
	 * gives a converted glucose and a cholesterol of 0, so a glucose DataPoint is built.
	 */
	@Override
	protected void onDataReceived(Bundle b) {
		gcImageAmination();

		int unit = b.getInt("unit ch/gl");
		double glucose = b.getDouble("glucose", 0);
		double cholesterol = b.getDouble("cholesterol", 0);

		// Use mmol as default
		if (unit == 1)
			glucose = Utils.glucoseMgdlToMmol(glucose);
		this.displayGlucose = glucose;

		if (unit == 1)
			cholesterol = Utils.cholesterolMgdlToMmol(cholesterol);
		this.displayCholesterol = cholesterol;

		// Glucose is checked first, so a bundle carrying both values yields a glucose DataPoint
		// and the cholesterol is only displayed. When neither value is positive, the point gets
		// only a creation date.
		DataPoint dp = new DataPoint();
		if (displayGlucose > 0) {
			dp.setGlucose( displayGlucose );
			dp.setGlucoseType( DataPoint.GLUCOSE_TYPE_NONE );
			dp.setType(DataPoint.TYPE_GLUCOSE);
		}
		else if (displayCholesterol > 0) {
			dp.setCholesterol( displayCholesterol);
			dp.setType(DataPoint.TYPE_CHOLESTEROL);
		}
		dp.setDateCreate( new Date() );
		didReceiveData(dp);
		// Marks a result as pending, which enables Save, starts the blinking and plays the alert,
		// before the labels are redrawn.
		setIgnoreData(true);

		setUnitText();
	}

	/**
	 * Keeps the base class's ignore flag, the Save button's enabled state, the blinking and the
	 * alert in step with one value.
	 */
	@Override
	protected void setIgnoreData(boolean b) {
		super.setIgnoreData(b);

		btnSave.setEnabled( b );

		changeUIAfterResult(b, btnSave, shineButtonRunnable);

		playAlert(b);
	}

	/**
	 * Shared by both unit buttons and keyed on the view tag: the tag "mgdl" sets unit 1 and "mmol"
	 * sets unit 0. Any other tag leaves the unit as it is, but both the buttons and the labels are
	 * still refreshed.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getTag().equals("mgdl"))
				displayUnit = 1;
			else if (v.getTag().equals("mmol"))
				displayUnit = 0;
			setUnitButtonState();
			setUnitText();
		}
	};

	/**
	 * Reloads both animations from resources on every reading and restarts them on the two views,
	 * so each new reading replays the motion from the start.
	 */
	private void gcImageAmination(){

		AnimationMovepos1 = AnimationUtils.loadAnimation(getActivity(),
				R.anim.gc_image_anim1);

		AnimationMovepos2 = AnimationUtils.loadAnimation(getActivity(),
				R.anim.gc_image_anim2);

		moleculerView1.startAnimation(AnimationMovepos1);
		moleculerView2.startAnimation(AnimationMovepos2);

	}  

	/**
	 * Scales each view by its own random factor from 1 up to, but not including, 1.5. For example,
	 * a width of 100 with a growth of 0.3 becomes 130. Width and height use the same factor, so
	 * the aspect ratio is kept up to integer truncation.
	 */
	private void randomSizeImage(){

		int newWidth;
		int newHeight;

		int width1 = moleculerView1.getWidth();
		int height1 = moleculerView1.getHeight();

		int width2 = moleculerView2.getWidth();
		int height2 = moleculerView2.getHeight();

		Random rand1 = new Random(); 
		float growth1 = rand1.nextFloat() / 2f;

		newWidth = (int) ( width1 * ( 1 + growth1 ) );
		newHeight = (int) ( height1 * ( 1 + growth1 ) );

		moleculerView1.getLayoutParams().width = newWidth;
		moleculerView1.getLayoutParams().height = newHeight;

		Random rand2 = new Random(); 
		float growth2 = rand2.nextFloat() / 2f;

		newWidth = (int) ( width2 * ( 1 + growth2 ) );
		newHeight = (int) ( height2 * ( 1 + growth2 ) );

		moleculerView2.getLayoutParams().width = newWidth;
		moleculerView2.getLayoutParams().height = newHeight;
	}

	/**
	 * Acts only when b differs from the last state. Turning it on creates and starts a new player
	 * and records it in mpSet. Turning it off stops and releases every recorded player, then
	 * empties the set.
	 */
	protected void playAlert( boolean b ){
		if (!(playAlert == b) ) {
			playAlert = b;

			if (b) {
				mPlayer = MediaPlayer.create(getActivity(), R.raw.sms_received);
				// A player that finishes on its own removes itself from the set before releasing,
				// so the off branch never releases it a second time.
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {					
					@Override
					public void onCompletion(MediaPlayer mp) {
						mpSet.remove(mp);
						mp.stop();
						mp.release();	
					}
				});
				mpSet.add(mPlayer);
				mPlayer.start();
			}
			else {
				for ( MediaPlayer mp: mpSet ){
					if ( mp != null ){
						mp.stop();
						mp.release();
					}
				}
				mpSet.clear();
			}
		}
	}

	/**
	 * Posts or cancels the blink runnable only when b differs from shining. When stopping, it also
	 * restores btn's normal text style, bold typeface and background, since the blink may have
	 * left the button in either of its looks.
	 */
	protected void changeUIAfterResult(boolean b, final Button btn, Runnable r) {

		if (!(shining == b) ) {
			shining = b;

			if (b) {
				fragmentHandler.post(shineButtonRunnable);
			} else {
				fragmentHandler.removeCallbacks(shineButtonRunnable);
				btn.setTextAppearance(getActivity(), R.style.buttonStyle);
				btn.setTypeface(null, Typeface.BOLD);
				btn.setBackground(getResources().getDrawable(R.drawable.cg_button));
			}
		}
	}

	/**
	 * Its own shining flag is separate from the fragment's field and holds the blink phase. Each
	 * run draws the current phase and flips it, then reposts itself after 500 ms while start is
	 * true; with start false it only removes itself.
	 */
	protected class shineButtonRunnable implements Runnable {
		boolean shining = false;
		Button btn;
		boolean start;
		shineButtonRunnable(boolean shining, Button btn, boolean start) {
			this.shining = shining;
			this.btn = btn;
			this.start = start;
		}
		public void run() {
			if (start) {
				if(shining) {
					btn.setTextColor(Color.RED);
					btn.setBackground(getResources().getDrawable(R.drawable.cholesterol_btn_on));
					shining = false;
				}
				else {
					btn.setTextColor(getResources().getColor(R.color.samico_theme_text_darkblue));
					btn.setBackground(getResources().getDrawable(R.drawable.cholesterol_btn_off));
					shining= true;
				}
				fragmentHandler.postDelayed(this, 500);
			}
			else {
				fragmentHandler.removeCallbacks(this);
			}
		}
	}
}
