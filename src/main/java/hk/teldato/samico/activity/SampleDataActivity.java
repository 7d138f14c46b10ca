/*
 * Fills the database with demo users and months of random health readings, then closes itself.
 * onCreate starts the CreateData background task. For each demo user, the task creates the user
 * and their default records, then walks day by day from a set number of months ago up to now. On
 * each day it asks generateSampleDataPoint for one to three readings. That method picks a type
 * from the configured list and fills in type-specific values, or saves child rows such as oximeter
 * samples, toothbrush sessions or tape measurements. Progress is reported per user and per day
 * until onPostExecute finishes the activity.
 */
package hk.teldato.samico.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.FloatMath;
import android.util.Log;
import android.view.Menu;
import android.widget.ProgressBar;
import android.widget.TextView;

import hk.teldato.samico.database.model.BodyPart;
import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.OximeterData;
import hk.teldato.samico.database.model.TapeMeasurement;
import hk.teldato.samico.database.model.ToothbrushMode;
import hk.teldato.samico.database.model.ToothbrushSession;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.model.Model;
import hk.teldato.samico.model.Utils;
import hk.teldato.samicolib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class SampleDataActivity extends BaseActivity {

    private static final String TAG = "SampleDataActivity";
    /**
     * Both counts are read from resources when the class loads, so Model.applicationContext must
     * already be set before this activity class is first used.
     */
    private static final int totalSampleUsers = Model.applicationContext.getResources().getInteger(R.integer.total_sample_users);
    private static final int totalSampleMonths = Model.applicationContext.getResources().getInteger(R.integer.total_sample_months);

    /**
     * A format string with two integer placeholders, filled with the one-based user number and the
     * total user count.
     */
    private String format;
    private ProgressBar progressBar;
    private TextView txtView;
    /**
     * Built lazily by getAllowedDataPointTypes and then reused for every generated point.
     */
    private List<Integer> allowedTypes = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sample_data);

        progressBar = (ProgressBar) findViewById(R.id.sample_progress_bar);
        txtView = (TextView) findViewById(R.id.sample_label);
        format = getResources().getString(R.string.creating_demo_user);

        // Generation starts as soon as the activity is created, and the activity closes itself
        // when the task ends.
        new CreateData().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sample_data, menu);
        return true;
    }

    private class CreateData extends AsyncTask<Void, Integer, Void>{

        @Override
        protected void onPreExecute() {
            txtView.setText("");
            progressBar.setProgress(0);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Taken once, before any user is generated, and used as the cutoff so no reading is
            // dated in the future.
            Calendar now = Calendar.getInstance();

            // Users are numbered from 1, so user 1 is never locked (see generateSampleUser).
            for(int i=0; i<totalSampleUsers; i ++){
                User u = generateSampleUser(i+1);
                Model.createDefaultPartsForUser(u);
                Model.createDefaultToothBrushModesForUser(u);
                Model.createDefaultTargetForUser(u);

                Date toDate = new Date();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(toDate);
                // The window runs backwards from now, so a setting of 12 months starts the walk
                // one year ago at the current time of day.
                calendar.add(Calendar.MONTH, -totalSampleMonths);
                Date fromDate = calendar.getTime();

                Date date = fromDate;
                // The same calendar is reused: each attempt overwrites the hour, minute and
                // second, and the date is advanced once per day after the attempts.
                while (date.compareTo(toDate) < 0){
                    int numOfDp = (new Random()).nextInt(3)+1;
                    for(int j=0; j<numOfDp; j++){
                        Random r = new Random();
                        calendar.set(Calendar.HOUR_OF_DAY, r.nextInt(24));
                        calendar.set(Calendar.MINUTE, r.nextInt(60));
                        calendar.set(Calendar.SECOND, r.nextInt(60));

                        // On the last day a random time can land after the cutoff; that attempt is
                        // skipped, not retried, so the day may get fewer readings.
                        if(calendar.after(now)){
                            continue;
                        }

                        DataPoint dp = generateSampleDataPoint(u, calendar.getTime());
                        // toothbrush data points cover the whole day
                        if(dp.getType() == DataPoint.TYPE_TOOTHBRUSH){ break; }
                    }
                    // Taking the date after this step means the loop stops once the next day, with
                    // whatever time the last attempt set, reaches or passes toDate.
                    calendar.add(Calendar.DATE, 1);
                    date = calendar.getTime();

                    // The fraction of the window covered so far, rounded up to a whole percent.
                    // For example, halfway through a 360-day span the value is 0.5 * 100 = 50.
                    int progress = (int) FloatMath.ceil((float)(date.getTime()-fromDate.getTime())/(float)(toDate.getTime()-fromDate.getTime())*100F);
                    // The zero-based user index is sent, and onProgressUpdate adds 1 for display.
                    publishProgress(i, totalSampleUsers, progress);
                }

            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            txtView.setText(String.format(format, values[0]+1, values[1]));
            progressBar.setProgress(values[2]);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            finish();
        }
    }

    /**
     * Saves a demo user with a numbered name and email and a random gender. Height is 160 for
     * female and 170 otherwise. Users after the first have an even chance of being locked with a
     * password.
     */
    private User generateSampleUser(int userNo){
        User u = new User();
        Random r = new Random();
        u.setName(getString(R.string.demo_user)+" "+userNo);
        u.setUserNo(userNo);
        u.setEmail("demouser"+userNo+"@demo.com");
        u.setGender(r.nextBoolean() ? User.GENDER_MALE : User.GENDER_FEMALE);
        u.setHeight(u.getGender() == User.GENDER_FEMALE ? 160F : 170F);
        if(userNo > 1 && r.nextBoolean()){
            u.setPassword("demo");
            u.setLocked(true);
        }

        // Sets the birthday to 1 January of the year twenty years before the current year.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.YEAR, -20);
        cal.set(Calendar.MONTH, 0);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        u.setBirthday(cal.getTime());

        u.save();
        return u;
    }

    /**
     * Data point types: 0 weight, 1 pulse, 2 glucose, 3 cholesterol,
     * 4 temperature, 5 oximeter, 6 toothbrush, 7 tape measurement.
     */
    protected List<Integer> getAllowedDataPointTypes(){
        // If every flag is false, the list stays empty, and generateSampleDataPoint would then
        // call nextInt(0), which throws IllegalArgumentException.
        if(allowedTypes == null){
            allowedTypes = new ArrayList<Integer>();
            if(getResources().getBoolean(R.bool.should_gen_weight)){ allowedTypes.add(DataPoint.TYPE_WEIGHT); }
            if(getResources().getBoolean(R.bool.should_gen_pulse)){ allowedTypes.add(DataPoint.TYPE_PULSE); }
            if(getResources().getBoolean(R.bool.should_gen_glu)){ allowedTypes.add(DataPoint.TYPE_GLUCOSE); }
            if(getResources().getBoolean(R.bool.should_gen_chol)){ allowedTypes.add(DataPoint.TYPE_CHOLESTEROL); }
            if(getResources().getBoolean(R.bool.should_gen_temp)){ allowedTypes.add(DataPoint.TYPE_TEMPERATURE); }
            if(getResources().getBoolean(R.bool.should_gen_oxim)){ allowedTypes.add(DataPoint.TYPE_OXIMETER); }
            if(getResources().getBoolean(R.bool.should_gen_toothbrush)){ allowedTypes.add(DataPoint.TYPE_TOOTHBRUSH); }
            if(getResources().getBoolean(R.bool.should_gen_tape_measurement)){ allowedTypes.add(DataPoint.TYPE_TAPE_MEASUREMENT); }
        }

        return allowedTypes;
    }

    /**
     * Creates and saves one sample reading of a random allowed type, dated dateCreate. Types that
     * own child rows save the point first so the children can refer to its id.
     */
    protected DataPoint generateSampleDataPoint(User u, Date dateCreate){
        DataPoint dp = new DataPoint();
        Random r = new Random();
        dp.setSample(true);
        dp.setUser(u);
        dp.setDateCreate(dateCreate);
        List<Integer> allowedTypes = getAllowedDataPointTypes();
        int type = allowedTypes.get(r.nextInt(allowedTypes.size()));
        dp.setType(type);

        if(type == DataPoint.TYPE_WEIGHT) {

            dp.setWeight(randomWeightByGender(u.getGender()));
            dp.setWeightLb(Utils.kilogramToPound(dp.getWeight()));
            Log.d(TAG, "kg: "+dp.getWeight()+", lb: "+dp.getWeightLb());
            dp.setBmi(u.calculateBmi(dp.getWeight()));

            //set body composition measurement value randomly
            if ((r.nextInt() % 3) > 0) {
                dp.setWeightType(DataPoint.WEIGHT_TYPE_WEIGHT_ONLY);
            } else {
                dp.setWeightType(DataPoint.WEIGHT_TYPE_BODY_FAT);
                float fat = 0, water = 0, muscle = 0, bone = 0;
                if (u.getGender() == User.GENDER_FEMALE) {
                    // Each value is its base plus a symmetric random offset. For example, female
                    // fat is 28 ± 3 (25 to 31) and bone is 2.4 ± 0.5.
                    fat = 28F + ((r.nextFloat() * 6) - 3);
                    water = 60F + ((r.nextFloat() * 6) - 3);
                    muscle = 27.3F + ((r.nextFloat() * 10) - 5);
                    bone = 2.4F + ((r.nextFloat() * 1) - 0.5F);
                } else {
                    fat = 21F + ((r.nextFloat() * 6) - 3);
                    water = 50F + ((r.nextFloat() * 6) - 3);
                    muscle = 36.3F + ((r.nextFloat() * 10) - 5);
                    bone = 3.29F + ((r.nextFloat() * 1) - 0.5F);
                }
                dp.setFat(fat);
                dp.setWater(water);
                dp.setMuscle(muscle);
                dp.setBone(bone);
            }
        } else if(type == DataPoint.TYPE_PULSE){
            // One random value drives all three readings, so they rise and fall together: systolic
            // 112 to 132, diastolic 75 to 83, and pulse 60 to 100 (41 * v truncates to 0..40).
            float v = r.nextFloat();
            float sys =122 + (20*v - 10);
            float dia =79 + ((v*8) - 4);
            float pulse =(int)(41*v)+60;
            dp.setSys(sys);
            dp.setDia(dia);
            dp.setPulse(pulse);
        } else if(type == DataPoint.TYPE_GLUCOSE){
            // Yields 1 or 2. The fasting range is 7.2222 ± 3.33, the other range is 7.7777 ± 2.22.
            int glucoseType = r.nextInt(2)+1;
            float glucose;
            if(glucoseType == DataPoint.GLUCOSE_TYPE_FASTING) {
                glucose = 7.2222F + ((6.66F * r.nextFloat()) - 3.33F);
            } else {
                glucose = 7.7777F + ((4.44F * r.nextFloat()) - 2.22F);
            }
            dp.setGlucoseType(glucoseType);
            dp.setGlucose(glucose);
        } else if(type == DataPoint.TYPE_CHOLESTEROL){
            // Cholesterol ranges from 4.18 to 6.18, and temperature (below) from 36.5 to 37.5.
            float cholesterol = 5.18F + (2.0F * r.nextFloat() - 1.0F);
            dp.setCholesterol(cholesterol);
        } else if(type == DataPoint.TYPE_TEMPERATURE){
            float temperature = 37.0F + (1.0F * r.nextFloat() - 0.5F);
            dp.setTemperature(temperature);
        } else if(type == DataPoint.TYPE_OXIMETER) {
            dp.save();
            //generating oximeter data points
            generateOximDatas(dp);
            dp.updateOximValues();
        } else if(type == DataPoint.TYPE_TOOTHBRUSH){
            // A toothbrush point is moved to the start of its day, so its sessions, which are
            // offset from this time, all fall within that day.
            dp.setDateCreate(Utils.moveToStart(dp.getDateCreate(), Utils.TimeConstant.START_OF_DAY));
            dp.save();
            generateToothbrushSessions(dp);
            dp.updateToothbrushValues(u);
            dp.save();
        } else if(type == DataPoint.TYPE_TAPE_MEASUREMENT){
            dp.save();
            generateTapeMeasurements(dp);
        }

        // The final save runs for every type, including ones already saved above, so values set
        // after the earlier saves are persisted.
        dp.save();
        return dp;
    }

    /**
     * Saves one to three centimetre measurements, each for a different body part. The chosen part
     * is removed from the local list, so at least as many parts as the count must exist.
     */
    private void generateTapeMeasurements(DataPoint dp){
        Random r = new Random();
        r.setSeed(new Date().getTime());

        List<BodyPart> parts = BodyPart.getAllParts();
        int count = r.nextInt(3) + 1;
        for(int i=0; i<count; i++) {
            TapeMeasurement measurement = new TapeMeasurement();
            measurement.setDatapointId(dp.getId());
            BodyPart part = parts.remove(r.nextInt(parts.size()));
            measurement.setPartsId(part.getId());
            measurement.setUnit(TapeMeasurement.TapeUnit.CentiMeter);
            // The -30 and +30 cancel, so the value lies between 0 and 60.
            measurement.setValue((r.nextFloat() * 60F) - 30F + 30F);
            measurement.save();
        }
    }

    /**
     generate 1 to 3 toothbrush sessions within a single day, each with a random mode
     */
    private void generateToothbrushSessions(DataPoint dp){
        Random r = new Random();
        User user = dp.getUser();
        // modes.get(r.nextInt(3)) below only picks from the first three modes, so the user needs
        // at least three toothbrush modes.
        List<ToothbrushMode> modes = user.toothbrushModes();
        r.setSeed(new Date().getTime());

        int count = r.nextInt(3)+1;
        for(int i=0; i<count; i++){

            ToothbrushSession ts = new ToothbrushSession();
            Calendar c = Calendar.getInstance();
            c.setTime(dp.getDateCreate());
            // The offset is 0 to 1438 minutes after the start of the day, so the session stays
            // within that day.
            c.add(Calendar.MINUTE, r.nextInt(23*60+59));
            ts.setDateCreated(c.getTime());
            // The duration ranges from 20 to 179.
            ts.setDuration(r.nextInt(160)+20);
            ts.setTargetedDuration(dp.getUser().target().getDuration());
            ts.setMode(modes.get(r.nextInt(3)).getName());
            ts.setDpId(dp.getId());
            ts.save();
        }
    }

    private void generateOximDatas(DataPoint dp){
        Random r = new Random();
        r.setSeed(new Date().getTime());
        // Each of the three signals is smoothed with weight 0.5 toward a new random value in 0 to
        // 0.99, so v stays in [0, 1) and drifts instead of jumping.
        float kAlpha = 0.5F;
        float vSpo2 = 0.5F, vBpm = 0.5F, vPi = 0.5F;
        // The cast applies before the division, so this adds 0.0 to 2.4, giving a base of 95.0 to
        // 97.4.
        float tempSpo2 = 95F + (float) r.nextInt(25) / 10;
        float tempBpm = 70F + r.nextInt(15);
        float tempPi = 5F + r.nextInt(5);
        float stepSpo2 = 5F;
        float stepBpm = 5F + r.nextInt(10);
        float stepPi = 2F + r.nextInt(2);
        //one reading per second, 30 to 49 readings
        int totalCount = 30 + r.nextInt(20);
        Calendar c = Calendar.getInstance();
        c.setTime(dp.getDateCreate());

        for(int i=0; i<totalCount; i++){
            // The time advances before each sample, so the first reading is one second after the
            // data point's time.
            c.add(Calendar.SECOND, 1);
            OximeterData data = new OximeterData();
            vSpo2 = (1 - kAlpha)*vSpo2 + (kAlpha*r.nextInt(100))/100;
            vBpm = (1 - kAlpha)*vBpm + (kAlpha*r.nextInt(100))/100;
            vPi = (1 - kAlpha)*vPi + (kAlpha*r.nextInt(100))/100;
            // A value maps to base ± step/2. For example, v = 0.5 * 0.5 + 0.5 * 0.8 = 0.65 with
            // base 96 gives 0.65 * 5 - 2.5 + 96 = 96.75, floored to 96.
            float spo2 = vSpo2*stepSpo2 - stepSpo2/2 + tempSpo2;
            float bpm = vBpm*stepBpm - stepBpm/2 + tempBpm;
            float pi = vPi*stepPi - stepPi/2 + tempPi;
            data.setSpo2(Math.floor(spo2));
            data.setBpm(Math.floor(bpm));
            data.setPi(pi);
            data.setDateCreate(c.getTime());
            data.setDataPoint(dp);
            data.save();
        }
    }

    /* default : Male 58, Female 48 */
    protected float randomWeightByGender(int gender){
        int minWeight, maxWeight;
        if(gender == User.GENDER_FEMALE){
            minWeight = 48;
        } else {
            minWeight = 58;
        }

        /* default : Male 73, Female 61 */
        if(gender == User.GENDER_FEMALE){
            maxWeight = 61;
        } else {
            maxWeight = 73;
        }
        // Female: floor(48 * 0.85) = 40 and ceil(61 * 1.3) = 80, so 40 to 80. Male: floor(58 *
        // 0.85) = 49 and ceil(73 * 1.3) = 95, so 49 to 95.
        minWeight = (int) FloatMath.floor(minWeight * 0.85F);
        maxWeight = (int) FloatMath.ceil(maxWeight * 1.3F);

        return new Random().nextInt((maxWeight-minWeight) + 1) + minWeight;
    }
}
