/*
 * Shows one blood-pressure measurement at a time and reacts to each reading. onDataReceived reads
 * systolic, diastolic and pulse from a Bundle and moves a tube image by the systolic value. When
 * diastolic and pulse are both non-zero, it builds a DataPoint, passes it to didReceiveData and
 * locks further input through setIgnoreData(true). That single flag enables the save button,
 * starts a blinking loop on the fragment's Handler and plays an alert sound. clear() and save()
 * release the lock again, and onResume feeds simulated frames from the byte table.
 */
package hk.teldato.samico.fragment.measure;

import android.bluetooth.BluetoothProfile;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.IntEvaluator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.model.Model;
import hk.teldato.samico.model.SamicoPeripheral;
import hk.teldato.samico.model.SampleData;
import hk.teldato.samicolib.R;

import java.util.Date;
import java.util.HashSet;

public class MeasureBloodPressFragment extends MeasureBaseFragment {

	/**
	 * Static, so it is shared by every instance of this fragment; it holds each alert player that
	 * is still sounding so playAlert(false) can stop and release it, while a player that finishes
	 * on its own removes itself.
	 */
	private static HashSet<MediaPlayer> mpSet = new HashSet<MediaPlayer>();
	
	private TextView lblSys;
	private TextView lblDia;
	private TextView lblPulse;

	private Button btnSave;
	private Button btnClear;
	private ImageView ivBluetoothStatus;

	private int naResource = R.string.field_not_applicable;
	private int length;

	protected Handler fragmentHandler;
	protected Runnable shineButtonRunnable;
	protected MediaPlayer mPlayer;
	/**
	 * playAlert and shining remember the last flag handled, so repeated calls with the same flag
	 * do nothing.
	 */
	protected boolean playAlert;
	protected boolean shining;
	/**
	 * Passed to the blink runnable as its starting phase; false makes the first tick draw the
	 * "off" style and the next one, 500 ms later, the "on" style.
	 */
	protected boolean shineButton = false;
	/**
	 * Two frames handed to startSimulateData in onResume together with the standard blood-pressure
	 * device type.
	 */
	private byte[][] testData = new byte[][]{
			{(byte)0x1e,(byte)0x72,(byte)0x00,(byte)0x4c,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0xdc,(byte)0x07,(byte)0x01,(byte)0x01,(byte)0x0d,(byte)0x33,(byte)0x2e,(byte)0x50,0,0,0,0},
			{(byte)0x1e,(byte)0x76,(byte)0x00,(byte)0x32,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0xdc,(byte)0x07,(byte)0x01,(byte)0x01,(byte)0x0d,(byte)0x33,(byte)0x2e,(byte)0x51,0,0,0,0}	
	};
	
	private View tubeView;
	private View tubeEndView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View mRoot = inflater.inflate(R.layout.frag_measure_pulse, container, false);

		ivBluetoothStatus = (ImageView) mRoot.findViewById(R.id.measure_pulse_light);
		
		lblSys = (TextView) mRoot.findViewById(R.id.measure_pulse_label_sys);
		lblDia = (TextView) mRoot.findViewById(R.id.measure_pulse_label_dia);
		lblPulse = (TextView) mRoot.findViewById(R.id.measure_pulse_label_pulse);

		btnSave = (Button) mRoot.findViewById(R.id.measure_pulse_button_save);
		btnSave.setOnClickListener(saveClickListener);

		btnClear = (Button) mRoot.findViewById(R.id.measure_pulse_button_clear);
		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clear();
				// -1 takes the negative branch of tubeImageAmination, which animates the tube back
				// to its default width and end margin.
				tubeImageAmination(-1);
			}
		});
		
		tubeView = mRoot.findViewById(R.id.measure_pulse_machine_tube);
		tubeEndView = mRoot.findViewById(R.id.measure_pulse_machine_tube_end);
		
		// Must run after btnSave is found, because the blink runnable captures the button
		// reference at construction.
		setupHandler();
		
		// Shows "0" in all three labels and calls setIgnoreData(false), so the fragment opens with
		// save disabled.
		clear();
		mRoot.setKeepScreenOn(true);
		return mRoot;
	}
	
	protected void setupHandler(){
		shineButtonRunnable = new shineButtonRunnable(shineButton, btnSave, true);
		fragmentHandler = new Handler();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the self-reposting blink loop, which would otherwise keep running against this
		// view after it is gone.
		fragmentHandler.removeCallbacks(shineButtonRunnable);
	}

	@Override
	protected DataPoint generateReceivedData() {
		return SampleData.sampleDataPoint(Model.getInstance().getCurrentUser(),
				new Date(), DataPoint.TYPE_BLOOD_PRESSURE);
	}

	@Override
	protected String getServiceType() {
		return "bp";
	}

	@Override
	protected void clear() {
		lblSys.setText("0");
		lblDia.setText("0");
		lblPulse.setText("0");
		
		// Unlocks input and, through the override below, disables save, stops the blink and stops
		// any alert sound.
		setIgnoreData(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		startSimulateData(testData, SamicoPeripheral.DEVICE_TYPE_BLOOD_PRESSURE_STANDARD);
	}
	
	@Override
	public void onPause() {
		ivBluetoothStatus.setSelected(false);
		super.onPause();
	}

	@Override
	protected void save() {
		super.save();
		// dataPoint is the last complete reading stored by didReceiveData; unlocking afterwards
		// lets a new measurement start.
		dataPoint.save();
		setIgnoreData(false);
	}

	@Override
	protected void setupUnit() {
		Log.d("Blood pressure", "no unit");
	}

	@Override
	protected void setupUnitUi() {
		Log.d("Blood pressure", "no unit");
	}

	@Override
	protected void didReceiveData(DataPoint dp) {
		super.didReceiveData(dp);
		dp.setUser(Model.getInstance().getCurrentUser());
		// Kept for save(); each later complete reading replaces it.
		dataPoint = dp;
	}

	
	@Override
	protected void onConnectionStateChange(String address, int newState,
			int status) {
		super.onConnectionStateChange(address, newState, status);
		// The status light is selected only while the state is connected; onPause also turns it
		// off.
		ivBluetoothStatus.setSelected(newState == BluetoothProfile.STATE_CONNECTED);
	}

	@Override
	protected void onDataReceived(Bundle data) {
		// A locked reading stays as it is until clear or save.
		if (ignoreData) return;
		// Missing keys read as 0.
		double systolic = data.getDouble("systolic", 0);
		double diastolic = data.getDouble("diastolic", 0);
		double pulse = data.getDouble("pulse", 0);
		
		
		// Runs for partial and complete readings alike, so the tube follows the systolic value on
		// every frame.
		tubeImageAmination((int)systolic);
		
		
		// A complete reading has non-zero diastolic and pulse values
		if (diastolic != 0 && pulse != 0){
			DataPoint dp = new DataPoint();
			dp.setType(DataPoint.TYPE_BLOOD_PRESSURE);
			dp.setDateCreate(new Date());
			dp.setSys(systolic);
			dp.setDia(diastolic);
			dp.setPulse(pulse);
			didReceiveData(dp);

			// Locking after didReceiveData enables save, starts blinking and plays the alert, and
			// later frames are then ignored.
			setIgnoreData(true);
			
			lblSys.setText(getStringFromDouble(systolic));
			lblDia.setText(getStringFromDouble(diastolic));
			lblPulse.setText(getStringFromDouble(pulse));
		} else {
			// Intermediate reading: show the current pressure
			lblSys.setText("P");
			// In a partial reading, the Sys label shows "P" and the systolic value is shown in the
			// Dia label.
			lblDia.setText(getStringFromDouble(systolic));
			lblPulse.setText(getStringFromDouble(pulse));
		}
	}

	@Override
	protected void setIgnoreData(boolean flag) {
		super.setIgnoreData(flag);
		btnSave.setEnabled(flag);
		changeUIAfterResult(flag, btnSave, shineButtonRunnable);
		// flag true plays one alert, false stops every alert player still sounding.
		playAlert(flag);
	}

	/**
	 * Last mapped pixel value; each reading moves the views by the difference from it instead of
	 * setting absolute sizes.
	 */
	private int valuePrev;

	private void tubeImageAmination(int sysValue) {
		// Maps systolic onto the tube width in pixels: with a 239 px tube, 120 gives 120; with 478
		// px, 120 gives 240. If the previous value was 0, the change is 120, so the tube narrows
		// and its end view moves left by 120.
		int value = (int)(sysValue / 239.0f * getResources().getDimension(R.dimen.measure_pulse_machine_tube_width));
		int valueChange = value - valuePrev;
		valuePrev = value;
		
		int defaultWidth = (int)getResources().getDimension(R.dimen.measure_pulse_machine_tube_width);
		int defaultLeftMargin = (int)getResources().getDimension(R.dimen.measure_pulse_machine_tube_end_margin_left);
		
		// Only the clear button passes a negative value; this resets to the dimension defaults no
		// matter what valuePrev holds.
		if (sysValue < 0) {
			// Reset value to default
			int width = tubeView.getWidth();
			ValueAnimator widthAnim = ObjectAnimator.ofObject(new WidthEvaluator(tubeView), width, defaultWidth);
			widthAnim.setDuration(500);
			widthAnim.start();			
			
			RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) tubeEndView.getLayoutParams();
			int leftMargin = params1.leftMargin;
			ValueAnimator animation = ObjectAnimator.ofObject(new LeftMarginEvaluator(tubeEndView), leftMargin, defaultLeftMargin);
			animation.setDuration(500);
			animation.start();
		}
		else if (value < (int)getResources().getDimension(R.dimen.measure_pulse_machine_tube_width)) {
			int width = tubeView.getWidth();
			// A positive change narrows the tube, and a falling reading (negative change) widens
			// it again.
			ValueAnimator widthAnim = ObjectAnimator.ofObject(new WidthEvaluator(tubeView), width, width - valueChange);
			widthAnim.setDuration(500);
			widthAnim.start();			
			
			RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) tubeEndView.getLayoutParams();
			int leftMargin = params1.leftMargin;
			ValueAnimator animation = ObjectAnimator.ofObject(new LeftMarginEvaluator(tubeEndView), leftMargin, leftMargin - valueChange);
			animation.setDuration(500);
			animation.start();			
		}
	}
	
	/**
	 * Zero and negative values show as "0"; positive values are truncated, e.g. 120.7 gives "120".
	 */
	private String getStringFromDouble(double data) {
		String info = "0";

		if (data > 0) {
			info = String.format("%d", (int) data);
		}		
		return info;
	}	
	
	protected void playAlert(boolean flag){
		// Acts only when the state changes, so a second setIgnoreData(true) does not sound the
		// alert twice.
		if(playAlert != flag){
			playAlert = flag;
			if(flag){
    			// A new player is created for each alert and added to the shared set before it
    			// starts.
    			mPlayer = MediaPlayer.create(getActivity(),R.raw.sms_received);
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

			}else{
				// Stops and releases each player still in the set, then empties it.
				for (MediaPlayer mp : mpSet) {
					if(mp!=null){
						mp.stop();
		    			mp.release();
	    			}
				}
    			mpSet.clear();
			}
		}
	}
	
	protected void changeUIAfterResult(boolean flag, Button button, Runnable shineRunnable){
		if (shining != flag) {
			shining = flag;
			if (flag) {
				// The runnable reposts itself every 500 ms until it is removed.
				fragmentHandler.post(shineButtonRunnable);
			} else {
				// Removing the pending post ends the loop; the lines that follow restore the
				// button's normal style over whatever phase it stopped on.
				fragmentHandler.removeCallbacks(shineButtonRunnable);
				
				button.setTextAppearance(getActivity(), R.style.pulseButtonStyle);
				button.setTypeface(null, Typeface.BOLD);
				button.setBackground(getResources().getDrawable(R.drawable.pulse_button));
			}
		}
	}	

	/**
	 * Each tick flips its own shining field, alternating red text with the "on" drawable and
	 * dark-blue text with the "off" drawable; with start false it removes itself instead of
	 * reposting.
	 */
	protected class shineButtonRunnable implements Runnable{
		
		Button btn;
		boolean shining;
		boolean start;
		
		shineButtonRunnable(boolean _shining, Button button, boolean _start){
			shining = _shining;
			btn = button;
			start = _start;
		}
    	
        @Override
        public void run() {
        	if (start){
	            if(shining){
	            	btn.setTextColor(Color.RED);
	            	btn.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.blood_btn_on));
	            	shining = false;
	            }else{
	            	btn.setTextColor(getResources().getColor(R.color.samico_theme_text_darkblue));
	            	btn.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.blood_btn_off));
	            	shining = true;
	            }
	            fragmentHandler.postDelayed(this,500);
        	} else {
        		fragmentHandler.removeCallbacks(this);
        	}
        }
    }
	
	/**
	 * Used with ObjectAnimator.ofObject without a target, so the evaluator itself writes each
	 * interpolated integer into the view's layout width on every frame.
	 */
	private class WidthEvaluator extends IntEvaluator {
		private View v;

		public WidthEvaluator(View v) {
			this.v = v;
		}

		@Override
		public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
			int num = super.evaluate(fraction, startValue, endValue).intValue();
			ViewGroup.LayoutParams p = v.getLayoutParams();
			p.width = num;
			v.setLayoutParams(p);
			return num;
		}
	}	
	
	/**
	 * Same approach for the left margin; the view must have RelativeLayout.LayoutParams or the
	 * cast fails.
	 */
	private class LeftMarginEvaluator extends IntEvaluator {
		private View v;

		public LeftMarginEvaluator(View v) {
			this.v = v;
		}

		@Override
		public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
			int num = super.evaluate(fraction, startValue, endValue).intValue();
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.getLayoutParams();
			p.leftMargin = num;
			v.setLayoutParams(p);
			return num;
		}
	}	
}
