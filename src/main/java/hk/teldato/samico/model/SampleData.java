/*
 * Builds one DataPoint flagged as sample data, carrying the given user, date and type, and fills
 * only the fields of that type with random values around fixed centres. When the user is null a
 * gender is picked at random, and that gender chooses the weight range and body-composition
 * centres.
 */
package hk.teldato.samico.model;

import android.util.FloatMath;

import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.User;

import java.util.Date;
import java.util.Random;

/**
 * 
 * Generates sample data points.
 * 
 */
public class SampleData {

	public static DataPoint sampleDataPoint(User u, Date d, int dataType){

		DataPoint dp = new DataPoint();

		// The generator is seeded with the current time in milliseconds. randomWeightByGender
		// creates its own generator seeded the same way, so both start from the same seed when
		// created in the same millisecond.
		Random random = new Random(new Date().getTime());
		int gender;

		dp.setSample(true);
		dp.setType(dataType);
		dp.setDateCreate(d);
		dp.setUser(u);

		// Any gender value other than GENDER_FEMALE falls through to the male ranges below.
		if(u == null) {
			if(random.nextBoolean())
				gender = User.GENDER_MALE;	
			else  
				gender = User.GENDER_FEMALE;	
		}
		else
			gender = u.getGender();


		if (dataType == DataPoint.TYPE_WEIGHT){

			dp.setWeight(randomWeightByGender(gender));

			// nextInt() can be negative, so x % 3 ranges from -2 to 2. Only 1 and 2 give
			// weight-only; 0, -1 and -2 go to the body-fat branch. For example, -7 % 3 is -1,
			// which produces a body-fat point.
			if(random.nextInt() % 3 > 0)
				dp.setWeightType(DataPoint.WEIGHT_TYPE_WEIGHT_ONLY);
			else {

				dp.setWeightType(DataPoint.WEIGHT_TYPE_BODY_FAT);

				float fat, water, muscle, bone;

				if(gender == User.GENDER_FEMALE){

					// Each value is centre plus an offset in [-3, 3) (muscle [-5, 5), bone [-0.5,
					// 0.5)), so female fat falls in [25, 31).
					fat = 28 + (random.nextFloat() *6 - 3);
					water = 60 + (random.nextFloat() *6 - 3);
					muscle = (27.3F + (random.nextFloat()*10 - 5));
					bone = (2.4f + (random.nextFloat() - .5f));	

				} else {

					fat = 21 + (random.nextFloat() *6 - 3);
					water = 50 + (random.nextFloat() *6 - 3);
					muscle = (36.3F + (random.nextFloat()*10 - 5));
					bone = (3.29f + (random.nextFloat()*1 -.5f));

				}

				dp.setFat(fat);
				dp.setWater(water);
				dp.setMuscle(muscle);
				dp.setBone(bone);

			}

		} else if (dataType == DataPoint.TYPE_PULSE) {

			float sys, dia, pulse;

			// A single draw drives systolic, diastolic and pulse, so all three rise and fall
			// together. With bd = 0.5, sys is 122, dia is 79, pr is 20 and pulse is 80. Pulse
			// always lies in 60..100.
			float bd = random.nextFloat();
			
			sys = 122 + (bd*20 - 10);
			dia = 79 + (bd*8 - 4);

			int pr = (int) (bd * 41);

			pulse = (60 + pr);

			dp.setSys(sys);
			dp.setDia(dia);
			dp.setPulse(pulse);

		} else if (dataType == DataPoint.TYPE_GLUCOSE) {

			float glucose;
			int glucoseType;

			// Fasting gives 7.2222 ± 3.33, about 3.89..10.55. Postprandial gives 7.7777 ± 2.22, about
			// 5.56..10.00.
			if(random.nextInt(2) == 0) {
				glucoseType = DataPoint.GLUCOSE_TYPE_FASTING;
				glucose = 7.2222F + (random.nextFloat()*(6.66F) - 3.33F);
			} else {
				glucoseType = DataPoint.GLUCOSE_TYPE_POSTPRANDIAL;
				glucose = 7.7777F + (random.nextFloat()*(4.44F) - 2.22F);
			}

			dp.setGlucoseType(glucoseType);
			dp.setGlucose(glucose);

		} else if (dataType == DataPoint.TYPE_CHOLESTEROL) {
			
			float cholesterol = 5.18F + (random.nextFloat()*2 - 1);
			dp.setCholesterol(cholesterol);

		} else if (dataType == DataPoint.TYPE_TEMPERATURE) {
			float temperature = (37 + (random.nextFloat()*1 - .5f));
			dp.setTemperature(temperature);
		}

		// Types not matched above return a point with only the sample flag, type, date and user
		// set.
		return dp;

	}

	/**
	 * Widens the base range by a factor of 0.85 at the bottom and 1.3 at the top. Female:
	 * floor(40.8) = 40, ceil(79.3) = 80, giving nextInt(41) + 40, i.e. 40..80 kg inclusive. Male
	 * gives 49..95.
	 */
	private static float randomWeightByGender(int gender){

		int minWeight, maxWeight;

		if(gender == User.GENDER_FEMALE){
			minWeight = 48;
			maxWeight = 61;
		} else {
			minWeight = 58;
			maxWeight = 73;
		}

		minWeight = (int) FloatMath.floor(minWeight*0.85F);
		maxWeight = (int) FloatMath.ceil(maxWeight*1.3F);

		Random random = new Random(new Date().getTime());
		int randomWeightInt = random.nextInt((maxWeight - minWeight)+1)+minWeight;

		return randomWeightInt;
	}
}
