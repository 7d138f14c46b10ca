/*
 * Shows live and final readings from a Bluetooth scale and turns a finished reading into a weight
 * and body-composition DataPoint that the user can save. Each packet goes through onDataReceived.
 * First, shouldHandleScaleData caches the kg and lb weights and can drop the packet. Then the
 * device type selects handleScaleData, which updates the labels and returns a point only for a
 * finished error-free reading, or handleScaleResistorData, which sends the user profile once.
 * After a result, setIgnoreData(true) freezes input, enables Save, flashes the button and plays a
 * sound until clear or save re-arms it.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.model.Model;
import hk.teldato.samico.model.SamicoPeripheral;
import hk.teldato.samico.model.SampleData;
import hk.teldato.samico.model.Utils;
import hk.teldato.samicolib.R;

import java.util.Date;
import java.util.HashSet;

public class MeasureWeightFragment extends MeasureBaseFragment {

    private static final String TAG = "MeasureWeightFragment";
    /**
     * Static, so it is shared by every instance; it holds players that are still sounding so that
     * turning the alert off can stop and release them, while each player's completion listener
     * removes itself.
     */
    private static HashSet<MediaPlayer> mpSet = new HashSet<>();


    // Views
    private Animation AnimationMovepos2;
    private Animation AnimationMovepos1;
    private ImageView weightMark;

    /**
     * -1 means no value received yet for this measurement; shouldHandleScaleData tests the sign to
     * tell the first finished packet from later ones.
     */
    private float mCurrentWeightKg = -1;
    private float mCurrentWeightLb = -1;

    // Views
    protected Button btnSave;
    protected Button btnUnit;
    protected Button btnClear;
    protected ImageView ivBluetoothStatus;
    protected TextView lblWeight;
    protected TextView lblFat;
    protected TextView lblMuscle;
    protected TextView lblWater;
    protected TextView lblBone;
    protected TextView lblKCal;
    protected TextView lblBMI;

    // Weight
    protected float displayedWeight;
    protected float displayedBone;

    // Sound
    protected MediaPlayer mPlayer;
    protected Runnable shineButtonRunnable;
    protected Handler fragmentHandler;
    /**
     * Whether the Save button is currently flashing; changeUIAfterResult posts or removes the
     * runnable only when this differs from the requested state.
     */
    protected boolean shining;
    /**
     * Last state handed to playAlert, so the sound starts once per transition into the result
     * state rather than once per call.
     */
    protected boolean playAlert;
    protected boolean shineButton = false;
    /**
     * Makes the profile go out once per measurement; clear resets it but save does not, so after a
     * save the next resistor packet is ignored until clear runs.
     */
    protected boolean firstResistor = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_measure_weight, container, false);

        ivBluetoothStatus = (ImageView) view.findViewById(R.id.measure_weight_light);

        btnUnit = (Button) view.findViewById(R.id.measure_weight_button_unit);
        btnSave = (Button) view.findViewById(R.id.measure_weight_button_save);
        btnClear = (Button) view.findViewById(R.id.measure_weight_button_clear);

        btnUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleUnit();
                Button b = (Button) v;
                b.setText(displayUnit == 0 ? "kg" : "lb");
            }
        });

        btnClear.setOnClickListener(clearClickListener);
        btnSave.setOnClickListener(saveClickListener);

        // Runs before setupHandler creates fragmentHandler, which works only because shining and
        // playAlert start false, so nothing here touches the handler or a player.
        setIgnoreData(false);

        lblWeight = (TextView) view.findViewById(R.id.measure_weight_label_weight);
        lblFat = (TextView) view.findViewById(R.id.measure_weight_label_fat);
        lblMuscle = (TextView) view.findViewById(R.id.measure_weight_label_muscle);
        lblWater = (TextView) view.findViewById(R.id.measure_weight_label_water);

        lblBone = (TextView) view.findViewById(R.id.measure_weight_label_bone);
        weightMark = (ImageView) view.findViewById(R.id.measure_weight_marks);
        // Must follow the findViewById for btnSave, because the runnable keeps the button
        // reference it is given.
        setupHandler();
        reset();

        view.setKeepScreenOn(true);
        return view;
    }

    protected void setupHandler() {
        // Starts from shineButton (false), so the first run draws the off look and then
        // alternates.
        shineButtonRunnable = new shineButtonRunnable(shineButton, btnSave, true);
        fragmentHandler = new Handler();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops pending flashes so the runnable does not keep touching the button after its view
        // is gone.
        fragmentHandler.removeCallbacks(shineButtonRunnable);
    }

    @Override
    protected void setupUnit() {
        // displayUnit 0 is shown as "kg" and 1 as "lb", as the unit button text shows.
        displayUnit = Model.getInstance().getMassUnit();
    }

    @Override
    protected void setupUnitUi() {
        btnUnit.setText(displayUnit == 0 ? "kg" : "lb");

    }

    @Override
    protected void clear() {
        dataPoint = null;
        setIgnoreData(false);
        mCurrentWeightKg = -1;
        mCurrentWeightLb = -1;
        firstResistor = false;
        reset();
    }

    @Override
    protected void save() {
        super.save();
        // The point was stored by didReceiveData; save is reached through saveClickListener, and
        // Save is enabled only after a finished reading has set dataPoint.
        dataPoint.save();
        setIgnoreData(false);
        mCurrentWeightKg = -1;
        mCurrentWeightLb = -1;
    }

    protected void reset() {
        lblWeight.setText("0.0");
        lblFat.setText("-");
        lblMuscle.setText("-");
        lblWater.setText("-");
        lblBone.setText("-");
        displayedBone = 0;
        displayedWeight = 0;
    }

    protected void toggleUnit() {
        displayUnit = displayUnit == 0 ? 1 : 0;
        displayMassValues();
    }

    /**
     * In lb, a pound value reported by the scale is shown directly, rounded up to one decimal.
     * Otherwise displayedWeight, the raw "weight" (kg) value, is converted for the current unit.
     * The bone label is always converted from kg.
     */
    protected void displayMassValues() {
        if (displayUnit == 1 && mCurrentWeightLb >= 0) {
            lblWeight.setText(Utils.roundUpString(mCurrentWeightLb, 1));
        } else {
            lblWeight.setText(String.format("%.1f", Utils.convertedMass(displayedWeight, displayUnit)));
        }
        lblBone.setText((Utils.convertedMassWithUnitString(displayedBone, displayUnit)));
    }

    @Override
    protected DataPoint generateReceivedData() {
        return SampleData.sampleDataPoint(Model.getInstance().getCurrentUser(), new Date(), DataPoint.TYPE_WEIGHT_BMI);
    }

    @Override
    protected String getServiceType() {
        return "Samico Scale";
    }

    @Override
    protected void onConnectionStateChange(String deviceAddress, int state, int status) {
        super.onConnectionStateChange(deviceAddress, state, status);
        // lit only while connected
        ivBluetoothStatus.setSelected(state == BluetoothProfile.STATE_CONNECTED);
    }

    @Override
    protected void onDataReceived(Bundle data) {
        // Ignored packets are dropped before shouldHandleScaleData, so the cached weights stop
        // changing once a result is held.
        if (ignoreData) return;
        if (!shouldHandleScaleData(data)) return;
        weightImageAmination();
        // The device type travels under the key "type string" but is read as an int.
        int deviceType = data.getInt("type string");
        DataPoint dp = null;
        switch (deviceType) {
            case SamicoPeripheral.DEVICE_TYPE_WEIGHT_16:
                dp = handleScaleData(data, true);
                break;
            case SamicoPeripheral.DEVICE_TYPE_WEIGHT_4:
                dp = handleScaleData(data, false);
                break;
            case SamicoPeripheral.DEVICE_TYPE_WEIGHT_6:
                dp = handleScaleData(data, false);
                break;
            case SamicoPeripheral.DEVICE_TYPE_WEIGHT_TESTDATA:
                dp = handleScaleData(data, false);
                break;
            case SamicoPeripheral.DEVICE_TYPE_WEIGHT_RESISTOR:
                // Resistor packets build no point; they only show the weight and trigger the
                // profile upload.
                handleScaleResistorData(data);
                break;
            case SamicoPeripheral.DEVICE_TYPE_WEIGHT_MEASURE_RESULT:
                dp = handleScaleData(data, true);
                break;
            default:
                Log.d(TAG, "the received data is not sent from a scale");
                break;
        }
        if (dp != null) {
            didReceiveData(dp);
        }
    }

    private void handleScaleResistorData(Bundle data) {
        // On a resistor error the weight is stored but not shown and firstResistor stays false, so
        // the next resistor packet tries again.
        if (!firstResistor) {
            displayedWeight = data.getFloat("weight");
            boolean hasResiErr = data.getBoolean("resitor_err");
            if (hasResiErr) {
                Log.d(TAG,"resistor has error");
                return;
            }
            float w = Utils.convertedMass(displayedWeight, displayUnit);
            lblWeight.setText(String.format("%.1f", w));
            sendUserProfile();
            firstResistor = true;
        } else {
            Log.d(TAG,"resistor data has been received");
        }

    }

    /**
     * Returns true when the packet should be parsed, false when it only fed the cache. Any nonzero
     * error passes, so handleScaleData can show "ERR". A non-negative lb value is cached and the
     * packet dropped. For a finished kg packet, the first one only fills the cache and is dropped;
     * a later one updates it and passes. Example: finished 70.0 with the cache at -1 is stored and
     * dropped, and the next finished 70.0 passes, deriving the lb value if none arrived.
     */
    protected boolean shouldHandleScaleData(Bundle data) {
        boolean isFinished = data.getBoolean("finished");
        float weightKg = data.getFloat("weight");
        float weightLb = data.getFloat("weightlb");
        int error = data.getInt("err");
        if (error != 0x00) return true;
        if (weightLb >= 0
                ) {
            mCurrentWeightLb = weightLb;
            return false;
        } else if (weightKg >= 0 && isFinished) {
            if (mCurrentWeightKg < 0) {
                mCurrentWeightKg = weightKg;
                return false;
            } else {
                mCurrentWeightKg = weightKg;
            }
            // A pound value sent by the scale takes precedence; conversion is used only when none
            // was cached.
            if (mCurrentWeightLb < 0) {
                mCurrentWeightLb = Utils.kilogramToPound(mCurrentWeightKg);
            }
        }
        return true;

    }

    /**
     * Builds a seven-byte frame: five fixed leading bytes, then gender and age packed into one
     * byte, then height.
     */
    protected void sendUserProfile() {
        User user = Model.getInstance().getCurrentUser();
        int gender = user.getGender();
        int age = user.getAge();
        float height = user.getHeight();
        //send user profiles
        byte[] userProfialesData;

        // Any gender other than 1 is sent as 0.
        byte genderbyte = (byte) ((gender == 1 ? 1 : 0) & 0xFF);
        byte age0 = (byte) (age & 0xFF);
        // Height is truncated to whole units and only its low 8 bits are kept, so 175.6 becomes
        // 175 (0xAF), and values above 255 wrap.
        byte height0 = (byte) (((int) height) & 0xFF);

        // gender in the top bit, age in the lower bits
        userProfialesData = new byte[]{(byte) 0xFD, 0x53, 0x00, 0x00, 0x40, (byte) ((genderbyte << 7) + age0 & 0xFF),
                height0};
        Log.d(TAG,"send user profiles");
        mService.prepareSettingUserProfiles(userProfialesData);
    }

    protected DataPoint handleScaleData(Bundle data, boolean isFatScale) {

        if (isFatScale) {
            Log.d(TAG,"data received is from fat scale");
        } else {
            Log.d(TAG,"data received is from normal/baby scale");
        }
        boolean isFinished = data.getBoolean("finished");

        int error = data.getInt("err");
        // On error the labels are cleared and "ERR" shown, and no point is built, so ignoreData
        // stays false and later packets are still read.
        if (error != 0x00) {
            reset();
            lblWeight.setText("ERR");
            Log.d(TAG,"error received, abort parsing into datapoint");
            return null;
        }

        displayedWeight = data.getFloat("weight");
        float w = 0;
        // Live packets show the converted raw weight. Finished ones show the cached value that
        // shouldHandleScaleData has already set for the current unit.
        if (!isFinished) {
            w = Utils.convertedMass(displayedWeight, displayUnit);
        } else if (displayUnit == 1) {
            w = mCurrentWeightLb;
        } else {
            w = mCurrentWeightKg;
        }
        lblWeight.setText(String.format("%.1f", w));
        if (isFinished == false) return null;

        float fat = 0;
        float muscle = 0;
        float water = 0;
        float visceral = 0;
        float bmr = 0;
        float height = 0;
        float bmi = 0;
        if (isFinished) {
            fat = data.getFloat("fat");
            muscle = data.getFloat("muscle");
            water = data.getFloat("water");
            visceral = data.getFloat("visceral");
            bmr = data.getFloat("bmr");
            height = data.getFloat("height2");
            // BMI uses the cached kg weight and a height in metres: the scale's height2 over 100
            // when it is positive, else the user's height over 100. Example: height2 175 gives
            // 1.75.
            bmi = Utils.calculateBmi(mCurrentWeightKg, height > 0 ? height / 100 : Model.getInstance().getCurrentUser().getHeight() / 100);
        }
        displayedBone = data.getFloat("bone");
        lblBone.setText(Utils.convertedMassWithUnitString(displayedBone, displayUnit));

        setTextWithFloatData(lblFat, fat, 1, "%");
        setTextWithFloatData(lblMuscle, muscle, 1, "%");
        setTextWithFloatData(lblWater, water, 1, "%");
        setTextWithFloatData(lblKCal, bmr, 0);
        // lblKCal and lblBMI are never looked up in onCreateView, so these two calls reach the
        // null check and write nothing.
        setTextWithFloatData(lblBMI, bmi);

        DataPoint dp = new DataPoint();
        dp.setType(DataPoint.TYPE_WEIGHT_BMI);
        dp.setWeight(mCurrentWeightKg);
        dp.setWeightLb(mCurrentWeightLb);

        if (isFatScale) {

            dp.setHeight(height);
            dp.setFat(fat);
            dp.setMuscle(muscle);
            dp.setWater(water);
            dp.setBone(displayedBone);
            dp.setVisceral(visceral);
            dp.setBmr(bmr);
            // Example: a fat scale reporting 0 for fat, muscle, water and bone is stored as weight
            // only, because no composition value is positive.
            if (water <= 0 && muscle <= 0 && fat <= 0 && displayedBone <= 0) {
                dp.setWeightType(DataPoint.WEIGHT_TYPE_WEIGHT_ONLY);
            } else {
                dp.setWeightType(DataPoint.WEIGHT_TYPE_BODY_FAT);
            }
        } else {
            dp.setWeightType(DataPoint.WEIGHT_TYPE_WEIGHT_ONLY);
        }

        dp.setDateCreate(new Date());

        if (isFinished) {
            // Freezing input here keeps the point from being overwritten by later packets; it also
            // enables Save, starts the flashing and plays the alert.
            setIgnoreData(true);
        }
        return dp;
    }

    @Override
    public void onPause() {
        // Turns the status light off on pause; onConnectionStateChange turns it back on at the
        // next connected state.
        ivBluetoothStatus.setSelected(false);
        super.onPause();
    }

    @Override
    protected void didReceiveData(DataPoint dp) {
        dp.setUser(Model.getInstance().getCurrentUser());
        // Only fat-scale points have a height set here; for other points the BMI comes from the
        // no-argument updateBmi on the point, which now carries the user.
        float h = dp.getHeight() ;
        if (h > 0) {
            dp.updateBmi(h);
        } else {
            dp.updateBmi();
        }
        this.dataPoint = dp;
    }

    protected void setTextWithFloatData(TextView tv, float data) {
        setTextWithFloatData(tv, data, 1);
    }

    protected void setTextWithFloatData(TextView tv, float data, int significantDigit) {
        setTextWithFloatData(tv, data, significantDigit, null);
    }

    /**
     * A null TextView is skipped. Example: 23.456 with 1 digit and suffix "%" gives "23.5%";
     * String.format follows the default locale's decimal separator.
     */
    protected void setTextWithFloatData(TextView tv, float data, int significantDigit, String suffix) {
        if (tv != null) {
            String s = suffix == null ? "" : suffix;
            tv.setText(String.format("%." + significantDigit + "f", data) + s);
        }
    }

    @Override
    protected void setIgnoreData(boolean ignoreData) {
        super.setIgnoreData(ignoreData);
        // Save is enabled only while incoming data is ignored, that is, while a finished result is
        // held.
        btnSave.setEnabled(ignoreData);
        changeUIAfterResult(ignoreData, btnSave, shineButtonRunnable);
        playAlert(ignoreData);
    }

    /**
     * Runs for every packet that passes the filter, including live and resistor packets, so the
     * marks animate while weighing.
     */
    protected void weightImageAmination() {

        Animation AnimationMovepos1 = AnimationUtils.loadAnimation(getActivity(), R.anim.weight_image_anim1);
        Animation AnimationMovepos2 = AnimationUtils.loadAnimation(getActivity(), R.anim.weight_image_anim2);


        weightMark.startAnimation(AnimationMovepos1);

        boolean isFinished =true;

        if (isFinished) {
            weightMark.startAnimation(AnimationMovepos2);
        }
    }


    /**
     * Acts only on a change of state. Turning on creates a player, registers it in mpSet and
     * starts it; the completion listener later removes and releases it. Turning off stops and
     * releases every player still in the set and empties it.
     */
    protected void playAlert(boolean playAlert) {
        if (this.playAlert != playAlert) {
            this.playAlert = playAlert;
            if (playAlert) {
                mPlayer = MediaPlayer.create(getActivity(), R.raw.sms_received);

                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        mpSet.remove(mediaPlayer);
                        mediaPlayer.stop();
                        mediaPlayer.release();
                    }
                });
                mpSet.add(mPlayer);
                mPlayer.start();
            } else {
                for (MediaPlayer m : mpSet) {
                    if (m != null) {
                        m.stop();
                        m.release();
                    }
                }
                mpSet.clear();
            }


        }
    }

    /**
     * Posts the field shineButtonRunnable rather than the runnable argument. When flashing stops
     * it removes pending runs and restores the normal text style, bold typeface and background,
     * because the last flash may have left the button in either look.
     */
    protected void changeUIAfterResult(boolean change, Button btn, Runnable runnable) {
        Log.d(TAG, "check isShine");
        if (shining != change) {
            shining = change;
            if (shining) {
                fragmentHandler.post(shineButtonRunnable);
            } else {
                fragmentHandler.removeCallbacks(shineButtonRunnable);
                Log.d(TAG, "STOP shine");
                btn.setTextAppearance(getActivity(), R.style.buttonStyle);


                btn.setTypeface(null, Typeface.BOLD);
                btn.setBackground(getResources().getDrawable(R.drawable.weight_button));

            }
        }
    }


    /**
     * Flips the button between a red, highlighted look and a dark-blue, plain look every 500 ms by
     * reposting itself. Its own shining field tracks which look comes next and is separate from
     * the fragment's field of the same name.
     */
    protected class shineButtonRunnable implements Runnable {

        boolean shining;
        Button btn;
        boolean start;

        shineButtonRunnable(boolean shining, Button btn, boolean start) {
            this.shining = shining;
            this.btn = btn;
            this.start = start;
        }

        public void run() {
            if (start) {
                if (shining) {
                    btn.setTextColor(Color.RED);
                    btn.setBackground(getResources().getDrawable(R.drawable.weight_btn_on));
                    Log.d(TAG, "t: shineButton = true;");
                    shining = false;
                } else {
                    btn.setTextColor(getResources().getColor(R.color.samico_theme_text_darkblue));
                    btn.setBackground(getResources().getDrawable(R.drawable.weight_btn_off));
                    Log.d(TAG, "t: shineButton = false;");
                    shining = true;
                }
                // Reposting keeps the loop going until changeUIAfterResult or onDestroyView
                // removes the callbacks.
                fragmentHandler.postDelayed(this, 500);
            } else {
                fragmentHandler.removeCallbacks(this);
                Log.d(TAG, "t: stop");

            }

        }
    }
}
