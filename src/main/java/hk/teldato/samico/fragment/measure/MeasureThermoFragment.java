/*
 * Shows one thermometer reading, freezes it once it arrives, and lets the user save or clear it.
 * onDataReceived stores the Celsius value, builds a DataPoint and calls setIgnoreData(true). That
 * flag enables Save, starts a Handler loop that flashes Save, and plays an alert sound. clear and
 * save both call setIgnoreData(false), which unfreezes the screen, stops the flashing and releases
 * the sounds. degreeCelsius is the one stored value and is converted only for display, while
 * onResume feeds simulated packets from the byte table.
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

public class MeasureThermoFragment extends MeasureBaseFragment {

	/**
	 * Static, so the players started by any instance of this fragment are stopped together when
	 * any instance unfreezes; each player also removes itself from the set when it finishes.
	 */
	private static HashSet<MediaPlayer> mpSet = new HashSet<MediaPlayer>();
	protected MediaPlayer mPlayer;
	/**
	 * Holds the last requested alert state, so playAlert acts only when the state changes.
	 */
	protected boolean playAlert;
	protected Handler fragmentHandler;
	protected Runnable shineButtonRunnable;
	/**
	 * Tracks whether the flash loop is posted; the runnable keeps its own separate flag of the
	 * same name.
	 */
	protected boolean shining;
	/**
	 * Always in Celsius whatever the display unit; zero or below displays as "0.0".
	 */
	private double degreeCelsius = 0;
	private boolean shineButton = false;


	private ImageView ivBluetoothStatus;
	private TextView lblTemperature;

	private Button btnUnit;
	private Button btnSave;
	private Button btnClear;
	
	/**
	 * Sample packets passed to startSimulateData in onResume for the thermometer device type.
	 */
	private byte[][] thermoTestData = {{0x04, 0x79, 0x09, 0x00, (byte) 0xFE, 0x09},{0x04, 0x33, 0x09, 0x00, (byte) 0xFE, 0x09}, {0x04, 0x7D, 0x09, 0x00, (byte) 0xFE, 0x09},
		{0x04, 0x7F, 0x0D, 0x00, (byte) 0xFE, 0x09}, {0x04, 0x41, 0x0E, 0x00, (byte) 0xFE, 0x09},
		{0x04, 0x2D, 0x0E, 0x00, (byte) 0xFE, 0x09}, {0x04, 0x3C, 0x0E, 0x00, (byte) 0xFE, 0x09},
		{0x04, 0x3D, 0x0E, 0x00, (byte) 0xFE, 0x09}, {0x04, 0x32, 0x09, 0x00, (byte) 0xFE, 0x09}, {0x04, 0x7E, 0x0D, 0x00, (byte) 0xFE, 0x09},
		{0x04, 0x64, 0x0E, 0x00, (byte) 0xFE, 0x09}, {0x04, 0x33, 0x09, 0x00, (byte) 0xFE, 0x09}, {0x04, 0x7F, 0x0D, 0x00, (byte) 0xFE, 0x09}, {0x04, 0x65, 0x0E, 0x00, (byte) 0xFE, 0x09}};

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.frag_measure_temperature, container, false);

		ivBluetoothStatus = (ImageView) v
				.findViewById(R.id.measure_temperature_light);
		lblTemperature = (TextView) v
				.findViewById(R.id.measure_temperature_label);

		btnUnit = (Button) v.findViewById(R.id.measure_temperature_button_unit);
		btnSave = (Button) v.findViewById(R.id.measure_temperature_button_save);
		btnClear = (Button) v.findViewById(R.id.measure_temperature_button_clear);
		
		btnUnit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleUnit();
			}
		});
		// Runs after the label and Save button are found, since both are touched. On first
		// creation shining and playAlert are still false, so the not-yet-created handler is not
		// used.
		clear();
		btnSave.setOnClickListener(saveClickListener);
		btnClear.setOnClickListener(clearClickListener);
		//keep screen on for the vitals reading page
		v.setKeepScreenOn(true);
		
		// to shine Save button
		shineButtonRunnable = new shineButtonRunnable(shineButton, btnSave, true);
		// Created on the thread running onCreateView, so the posted flash steps run on that same
		// thread and can change the button.
		fragmentHandler = new Handler();
		
		return v;
	}
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// Stops the self-reposting flash loop so it does not keep running after the views are
    	// gone.
    	fragmentHandler.removeCallbacks(shineButtonRunnable);
    }
    @Override
    public void onResume() {
    	super.onResume();
    	//simulate data
    	startSimulateData(thermoTestData, SamicoPeripheral.DEVICE_TYPE_THERMOMETER);
    }
    @Override
    public void onPause() {
		// The status light goes off while paused; onSetNotified turns it on again.
		ivBluetoothStatus.setSelected(false);
    	super.onPause();
    }
	private void toggleUnit() {
		// Switches between 0 (Celsius) and 1 (Fahrenheit). The label is rebuilt from the stored
		// Celsius value, so repeated toggles do not build up rounding.
		displayUnit = displayUnit == 0 ? 1
				: 0;
		btnUnit.setText(displayUnit == 0 ? R.string._c
				: R.string._f);
		lblTemperature.setText(getDisplayedTemperature());
	}
	@Override
	protected void clear() {
		setIgnoreData(false);
		degreeCelsius = 0;
		lblTemperature.setText("0.0");
		dataPoint = null;
	}
	@Override
	protected void save() {
		// The base save runs first, then the kept point is persisted and the screen is unfrozen
		// for the next reading.
		super.save();
		dataPoint.save();
		setIgnoreData(false);
	}
	@Override
	protected void setupUnit() {
		displayUnit = Model.getInstance().getTemperatureUnit();
	}
	@Override
	protected void setupUnitUi() {
		btnUnit.setText(displayUnit == 0 ? R.string._c
				: R.string._f);
	}
	@Override
	protected DataPoint generateReceivedData() {
		return SampleData.sampleDataPoint(Model
				.getInstance().getCurrentUser(), new Date(),
				DataPoint.TYPE_THERMOMETER);
	}
		@Override
    	protected String getServiceType() {
		return "thermometer";
	}
	
	@Override
	protected void onConnectionStateChange(String address, int newState, int status) {
		super.onConnectionStateChange(address, newState, status);
		// Any state other than connected turns the status light off; it is turned on again only
		// when notification is set.
		if(newState != BluetoothProfile.STATE_CONNECTED)
			ivBluetoothStatus.setSelected(false);
	}
	
	@Override
	protected void onSetNotified(Bundle b) {
		super.onSetNotified(b);
		ivBluetoothStatus.setSelected(true);
	}
	@Override
	protected void onDataReceived(Bundle b) {
		// A frozen reading stays as it is until clear or save.
		if (ignoreData) return;
		DataPoint dp = new DataPoint();
		dp.setType(DataPoint.TYPE_THERMOMETER);
		// Bundle.getDouble returns 0.0 when "temp" is absent, which displays as "0.0".
		degreeCelsius = b.getDouble("temp");
		dp.setTemperature(degreeCelsius);
		lblTemperature.setText(getDisplayedTemperature());
		dp.setDateCreate(new Date());
		dp.setTemperatureLocation(b.getInt("tempLocation"));
		// Freezing enables Save, starts the flashing and plays the alert. didReceiveData then
		// attaches the current user and keeps the point for save.
		setIgnoreData(true);
		didReceiveData(dp);
	}
	@Override
    protected void didReceiveData(DataPoint dataPoint) {
		dataPoint.setUser(Model.getInstance().getCurrentUser());
		this.dataPoint = dataPoint;
    }
	protected String getDisplayedTemperature() {
		// For example, 37.0 in Celsius mode shows as "37.0". In Fahrenheit mode the value goes
		// through Utils.celsiusToFahrenheit and is then rounded to one decimal place.
		return degreeCelsius > 0 ? Utils.roundUpString(
				displayUnit == 0 ? degreeCelsius
						: Utils.celsiusToFahrenheit(degreeCelsius), 1) : "0.0";
	}

	@Override
	protected void setIgnoreData(boolean ignore) {
		super.setIgnoreData(ignore);
		// Save is enabled only while a reading is frozen.
		btnSave.setEnabled(ignore);
		changeUIAfterResult(ignore, btnSave, shineButtonRunnable);
		playAlert(ignore);
	}

	protected void playAlert(boolean playAlert) {
		if (this.playAlert != playAlert) {
			this.playAlert = playAlert;
			if (playAlert) {
				mPlayer = MediaPlayer.create(getActivity(), R.raw.sms_received);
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
			} else {
				// Unfreezing stops and releases every player still in the shared set, then empties
				// it.
				for (MediaPlayer mp : mpSet) {
					if (mp != null) {
						mp.stop();
						mp.release();
					}
				}
				mpSet.clear();
			}

		}
	}
	
	protected void changeUIAfterResult(boolean enable, Button btnSave, Runnable runnable) {
		// Only a change of state acts, so the loop is posted just once per freeze.
		if(shining != enable) {
			shining = enable;
			
			if(enable) {
				fragmentHandler.post(shineButtonRunnable);
			} else {
				// Pending flash steps are removed before the default style is restored, so a
				// queued step cannot repaint the button afterwards.
				fragmentHandler.removeCallbacks(shineButtonRunnable);
				//set style to default color
				btnSave.setTextAppearance(getActivity(), R.style.temperatureButtonStyle);
				btnSave.setTypeface(null, Typeface.BOLD);
				btnSave.setBackground(getResources().getDrawable(R.drawable.thermo_button));
			}
		}
	}
		
	/**
	 * Alternates Save between a red "on" look and the shine-colour "off" look by reposting itself
	 * every 500 ms. Its flag picks the next look; it starts false here, so the first run shows the
	 * "off" look. With start false, run only removes itself.
	 */
	protected class shineButtonRunnable implements Runnable {
		boolean shining, start;
		Button btn;
		shineButtonRunnable(boolean shine, Button button, boolean start) {
			this.shining = shine;
			this.btn = button;
			this.start = start;
		}
		@Override
		public void run() {
			if(start) {
				if (shining) {
					//set red text and "on" background
					btn.setTextColor(Color.RED);
					btn.setBackground(getResources().getDrawable(R.drawable.thermo_btn_on));
					shining = false;
				} else {
					//set shine text color and "off" background
					btn.setTextColor(getResources().getColor(R.color.measure_temperature_btn_shine));
					btn.setBackground(getResources().getDrawable(R.drawable.thermo_btn_off));
					shining = true;
				}
				fragmentHandler.postDelayed(this, 500);
			} else {
				fragmentHandler.removeCallbacks(this);
			}
		}
	}
}
