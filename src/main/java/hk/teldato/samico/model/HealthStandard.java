/*
 * Classifies health measurements such as BMI, blood pressure, glucose, cholesterol, temperature
 * and body-composition values into integer result codes, and maps those codes to dot drawables,
 * colour resources and display strings. The compare methods return codes from -1 (under) through 0
 * (normal) up to 3, some choosing a table by the user's gender, age or height, or by the location
 * of the last temperature reading. The indicatorFor methods chain a compare method into a private
 * mapper, while the colorFor and stringFor mappers take a code the caller already has. The two
 * showHealthStandard overloads start the standard display screen with either a type or an anchor
 * title.
 */
package hk.teldato.samico.model;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;

import hk.teldato.samico.activity.HealthStandardActivity;
import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.User;
import hk.teldato.samicolib.R;

public class HealthStandard {

	/**
	 * Shared result scale; the per-measurement names below are aliases onto these values, so codes
	 * from different measurements map the same way in the general mappers.
	 */
	public static final int ResultUnder = -1;
	public static final int ResultNormal = 0;
	public static final int ResultOver1 = 1;
	public static final int ResultOver2 = 2;
	public static final int ResultOver3 = 3;

	public static final int ResultTypeNone = -1;

	/**
	 * Measurement type ids are a separate numbering from the result codes, although both use small
	 * ints such as -1 and 0.
	 */
	public static final int BMIResultType = 0;
	public static final int BMIResultThin = ResultUnder;
	public static final int BMIResultNormal = ResultNormal;
	public static final int BMIResultOverweight = ResultOver1;
	public static final int BMIResultObesity = ResultOver2;

	public static final int BloodPressureResultType = 1;
	public static final int BloodPressureResultNormal = ResultNormal;
	public static final int BloodPressureResultPrehypertension = ResultOver1;
	public static final int BloodPressureResultHypertension = ResultOver2;

	public static final int GlucoseResultType = 2;
	public static final int GlucoseResultNormal = ResultNormal;
	public static final int GlucoseResultImpaired = ResultOver1;
	public static final int GlucoseResultDiabetes = ResultOver2;

	public static final int CholesterolResultType = 3;
	public static final int CholesterolResultNormal = ResultNormal;
	public static final int CholesterolResultBorderline = ResultOver1;
	public static final int CholesterolResultHigh = ResultOver2;

	public static final int TemperatureResultType = 4;
	public static final int TemperatureResultLow = ResultUnder;
	public static final int TemperatureResultNormal = ResultNormal;
	public static final int TemperatureResultHigh = ResultOver1;

	public static final int HealthStdCode = 111;

	/**
	 * Resource ids of the coloured dots returned by the indicator methods.
	 */
	public static final int blueImage = R.drawable.dot_blue;
	public static final int yellowImage = R.drawable.dot_yellow;
	public static final int redImage = R.drawable.dot_red;
	public static final int greenImage = R.drawable.dot_green;

	/**
	 * Colour resource ids returned by the colorFor methods.
	 */
	public static final int highColor = R.color.hs_high;
	public static final int overColor = R.color.hs_over;
	public static final int normalColor = R.color.hs_normal;
	public static final int lowColor = R.color.hs_low;

	// Body Mass Index (BMI) Result
	public static int compareBmi(float bmi) {
		// Each lower bound belongs to the higher class: 18.5 is normal, 25.0 overweight and 30.0
		// obesity; no code above ResultOver2 is produced here.
		if (bmi < 18.5)
			return BMIResultThin; // Underweight
		else if (bmi < 25.0)
			return BMIResultNormal; // Normalweight
		else if (bmi < 30.0)
			return BMIResultOverweight; // Overweight
		else
			return BMIResultObesity; // Obesity
	}
	
	// Blood Pressure Result with Systole value
	public static int compareBloodPressureWithSys(double bpSys) {
		// Only the systolic value is used; for example 119.9 is normal, 120 prehypertension and
		// 140 hypertension.
		if (bpSys < 120.0)
			return BloodPressureResultNormal; // Normal
		else if (bpSys < 140.0)
			return BloodPressureResultPrehypertension; // Prehypertension
		else
			return BloodPressureResultHypertension; // Hypertension
	}

	
	// Fasting Blood Glucose (mmol/L) Result
	public static int compareFastingGlucose(double fbGlucose) {
		// Cut-offs are written as 100 and 130 and converted with Utils.glucoseMgdlToMmol before
		// comparing, so the input must be in that method's output unit; a value at a converted
		// cut-off falls into the higher class.
		if (fbGlucose < Utils.glucoseMgdlToMmol(100.0))
			return GlucoseResultNormal; // Normal
		else if (fbGlucose < Utils.glucoseMgdlToMmol(130.0))
			return GlucoseResultImpaired; // Impaired
		else
			return GlucoseResultDiabetes; // Diabetes
	}

	// Postprandial Blood Glucose (mmol/L) Result
	public static int comparePostprandialGlucose(double ppbGlucose) {
		// Same scheme as the fasting check, with cut-offs 140 and 180 before conversion.
		if (ppbGlucose < Utils.glucoseMgdlToMmol(140.0))
			return GlucoseResultNormal; // Normal
		else if (ppbGlucose < Utils.glucoseMgdlToMmol(180.0))
			return GlucoseResultImpaired; // Impaired
		else
			return GlucoseResultDiabetes; // Diabetes
	}

	// Cholesterol (mmol/L) Result
	public static int compareCholesterol(double Cholesterol) {
		// Cut-offs 200 and 240 are converted with Utils.cholesterolMgdlToMmol before comparing; a
		// value at a cut-off falls into the higher class.
		if (Cholesterol < Utils.cholesterolMgdlToMmol(200.0))
			return CholesterolResultNormal; // Normal
		else if (Cholesterol < Utils.cholesterolMgdlToMmol(240.0))
			return CholesterolResultBorderline; // Borderline
		else
			return CholesterolResultHigh; // High
	}

	// Temperature (°C) Result
	public static int compareTemperature(double celTemp, User u) {
		// The starting 1 is always overwritten below.
		int tempResult = 1;
		float lowerTemp;
		float upperTemp;
		// The table is chosen from the location of the user's last stored temperature point, not
		// from anything passed with celTemp; if that call returns null, the next line throws
		// NullPointerException.
		DataPoint point = u.getLastDataPoint(DataPoint.TYPE_TEMPERATURE);
		
		if (point.getTemperatureLocation()==DataPoint.TEMPERATURE_LOCATION_ORAL) {
			if (u.getAge() <= 2) {
				// The oral location has no range of its own at age two or under, so the infant range of
				// the other locations is used.
				lowerTemp = 36.4f;
				upperTemp = 38.0f;
			}
			else if (u.getAge() <= 10) {
				lowerTemp = 35.5f;
				upperTemp = 37.5f;
			}
			else if (u.getAge() <= 65) {
				lowerTemp = 36.4f;
				upperTemp = 37.6f;
			}
			else {
				lowerTemp = 35.8f;
				upperTemp = 36.9f;
			}
		}
		else {
			// Any location other than oral uses these bands, with the same age cut-offs at 2, 10
			// and 65.
			if (u.getAge() <= 2) {
				lowerTemp = 36.4f;
				upperTemp = 38.0f;
			}
			else if (u.getAge() <= 10) {
				lowerTemp = 36.1f;
				upperTemp = 37.8f;
			}
			else if (u.getAge() <= 65) {
				lowerTemp = 35.9f;
				upperTemp = 37.6f;
			}
			else {
				lowerTemp = 35.8f;
				upperTemp = 37.5f;
			}
		}
		
		// Only values strictly below the lower bound or above the upper bound leave normal; for
		// example oral at age 30 gives 37.0 normal, 36.3 low and 37.7 high.
		if (celTemp < lowerTemp)
			tempResult = TemperatureResultLow;
		else if (celTemp > upperTemp)
			tempResult = TemperatureResultHigh;
		else
			tempResult = TemperatureResultNormal;
		
		return tempResult;
	}

	// Fat Result
	public static int compareFat(float fat, User u) {
		// Male uses the first table; any other gender value uses the second. Thresholds are
		// inclusive upper bounds; for example, fat 16.0 under age 40 for a male gives 0.
		int fatResult = -1;
		if (u.getGender()== User.GENDER_MALE) {
			// Age bands are under 40, 40 to below 60, and 60 or over; each step up raises every
			// threshold by one or two points.
			if (u.getAge()<40){
				if (fat <= 10.0)
					fatResult = -1;
				else if (fat <= 16.0)
					fatResult = 0;
				else if (fat <= 21.0)
					fatResult = 1;
				else if (fat <= 26.0)
					fatResult = 2;					
				else
					fatResult = 3;									
			}
			else if (u.getAge()<60){
				if (fat <= 11.0)
					fatResult = -1;
				else if (fat <= 17.0)
					fatResult = 0;
				else if (fat <= 22.0)
					fatResult = 1;
				else if (fat <= 27.0)
					fatResult = 2;					
				else
					fatResult = 3;					
			}
			else {
				if (fat <= 13.0)
					fatResult = -1;
				else if (fat <= 19.0)
					fatResult = 0;
				else if (fat <= 24.0)
					fatResult = 1;
				else if (fat <= 29.0)
					fatResult = 2;					
				else
					fatResult = 3;					
			}
		}
		else {
			// The non-male table sits 9 to 13 points above the male one for the same age band.
			if (u.getAge()<40){
				if (fat <= 20.0)
					fatResult = -1;
				else if (fat <= 27.0)
					fatResult = 0;
				else if (fat <= 34.0)
					fatResult = 1;
				else if (fat <= 39.0)
					fatResult = 2;					
				else
					fatResult = 3;					
			}
			else if (u.getAge()<60){
				if (fat <= 21.0)
					fatResult = -1;
				else if (fat <= 28.0)
					fatResult = 0;
				else if (fat <= 35.0)
					fatResult = 1;
				else if (fat <= 40.0)
					fatResult = 2;					
				else
					fatResult = 3;					
			}
			else {
				if (fat <= 22.0)
					fatResult = -1;
				else if (fat <= 29.0)
					fatResult = 0;
				else if (fat <= 36.0)
					fatResult = 1;
				else if (fat <= 41.0)
					fatResult = 2;					
				else
					fatResult = 3;					
			}
		}
		
		
		return fatResult;
	}
	
	// Visceral fat Result
	public static int compareVisceral(float visceral) {
		// The starting -1 is never returned; every input lands in 0 to 3, with each lower bound
		// going to the higher code, so 4.9 gives 0 and 5.0 gives 1.
		int visceralResult = -1;
		if (visceral < 5.0)
			visceralResult = 0;
		else if (visceral < 10.0)
			visceralResult = 1;
		else if (visceral < 15.0)
			visceralResult = 2;
		else
			visceralResult = 3;
		
		return visceralResult;
	}

	// Bmr Result
	public static int compareBmr(float bmr, User u) {
		if (u.getGender()==User.GENDER_MALE){
			// Age 18 or younger also falls through to the next, under-50, branch. Age exactly 70
			// matches no branch and returns 0. So does any gender other than male or female.
			if (u.getAge()<29 && u.getAge()>18){
				// Only an exact match with the reference value gives 0, since bmr is a float; for
				// example 1549.9 gives -1 and 1550.5 gives 1.
				if (bmr < 1550)
					return -1;
				else if (bmr == 1550)
					return 0;
				else
					return 1;						
			}
			else if (u.getAge()<50 ){
				// Reached by ages below 50 not caught above, including 18 and younger, with the
				// same 1550 reference.
				if (bmr < 1550)
					return -1;
				else if (bmr == 1550)
					return 0;
				else
					return 1;						
			}
			else if (u.getAge()<70 ){
				if (bmr < 1350)
					return -1;
				else if (bmr == 1350)
					return 0;
				else
					return 1;						
			}
			else if (u.getAge()>70 ){
				if (bmr < 1250)
					return -1;
				else if (bmr == 1250)
					return 0;
				else
					return 1;						
			}			
		}
		else if (u.getGender()==User.GENDER_FEMALE){
			// The female table uses the same age bands and the same gaps: 18 or younger uses the
			// under-50 reference of 1170, and age 70 returns 0.
			if (u.getAge()<29 && u.getAge()>18){
				if (bmr < 1210)
					return -1;
				else if (bmr == 1210)
					return 0;
				else
					return 1;						
			}
			else if (u.getAge()<50 ){
				if (bmr < 1170)
					return -1;
				else if (bmr == 1170)
					return 0;
				else
					return 1;						
			}
			else if (u.getAge()<70 ){
				if (bmr < 1100)
					return -1;
				else if (bmr == 1100)
					return 0;
				else
					return 1;						
			}
			else if (u.getAge()>70 ){
				if (bmr < 1010)
					return -1;
				else if (bmr == 1010)
					return 0;
				else
					return 1;						
			}				
		}
		
		return 0;
	}	
	
	// Water Result
	public static int compareWater(float water, User u) {

		// Gender other than male or female always gives 0. The bounds are inclusive.
		int waterResult = 0;
		
		if (u.getGender()==User.GENDER_MALE){
			// The male normal range is 55 to 65 inclusive, so 55.0 gives 0 and 54.9 gives -1; the
			// female range below is 45 to 60.
			if (water < 55.0)
				waterResult = -1;
			else if (water > 65.0)
				waterResult = 1;
		}
		else if (u.getGender()==User.GENDER_FEMALE){
			if (water < 45.0)
				waterResult = -1;
			else if (water > 60.0)
				waterResult = 1;
		}

		return waterResult;
	}			
	
	// Muscle Mass Result
	public static int compareMuscle(float muscle, User u) {

		// Stays 0 for any gender other than male or female.
		int muscleResult = 0;
		
		if (u.getGender()==User.GENDER_MALE){
			// Male height bands are under 160, 160 to below 170, and 170 or over; range bounds are
			// inclusive, so 46.5 under 160 gives 0.
			if (u.getHeight()<160){
				if (muscle < 38.5)
					muscleResult = -1;
				else if (muscle > 46.5)
					muscleResult = 1;				
			}
			else if (u.getHeight()<170){
				if (muscle < 44.0)
					muscleResult = -1;
				else if (muscle > 52.4)
					muscleResult = 1;					
			}
			else {
				if (muscle < 49.4)
					muscleResult = -1;
				else if (muscle > 59.4)
					muscleResult = 1;					
			}
			
		}
		else if (u.getGender()==User.GENDER_FEMALE){
			// Female height bands shift down to cut-offs of 150 and 160.
			if (u.getHeight()<150){
				if (muscle < 29.1)
					muscleResult = -1;
				else if (muscle > 34.7)
					muscleResult = 1;					
			}
			else if (u.getHeight()<160){
				if (muscle < 32.9)
					muscleResult = -1;
				else if (muscle > 37.5)
					muscleResult = 1;					
			}
			else {
				if (muscle < 36.5)
					muscleResult = -1;
				else if (muscle > 42.5)
					muscleResult = 1;					
			}			
		}

		return muscleResult;
	}		
	
	// Bone Mass Result
	public static int compareBone(float bone, User u, float weight) {

		// Uses the weight argument rather than anything read from the user; each band has one
		// reference value and only a bone value equal to it gives 0, so a male under 60 gives 0 at
		// 2.5 and 1 at 2.6.
		int boneResult = 0;
		
		if (u.getGender()==User.GENDER_MALE){
			if (weight < 60){
				if (bone < 2.5)
					boneResult = -1;
				else if (bone > 2.5)
					boneResult = 1;					
			}
			else if (weight < 70){
				if (bone < 2.9)
					boneResult = -1;
				else if (bone > 2.9)
					boneResult = 1;					
			}
			else {
				if (bone < 3.2)
					boneResult = -1;
				else if (bone > 3.2)
					boneResult = 1;					
			}
			
		}
		else if (u.getGender()==User.GENDER_FEMALE){
			// Female weight bands are under 45, 45 to below 60, and 60 or over.
			if (weight < 45){
				if (bone < 1.8)
					boneResult = -1;
				else if (bone > 1.8)
					boneResult = 1;					
			}
			else if (weight < 60){
				if (bone < 2.2)
					boneResult = -1;
				else if (bone > 2.2)
					boneResult = 1;					
			}
			else {
				if (bone < 2.5)
					boneResult = -1;
				else if (bone > 2.5)
					boneResult = 1;					
			}			
		}

		return boneResult;
	}		
	
	// Resource indicator with BMI Result
	private static int indicatorForBmiResult(int bmiResult) {
		int imgResource;
		// Any code outside the four BMI results falls back to the green dot.
		switch (bmiResult) {
		case BMIResultThin:
			imgResource = blueImage;
			break;
		case BMIResultNormal:
			imgResource = greenImage;
			break;
		case BMIResultOverweight:
			imgResource = yellowImage;
			break;
		case BMIResultObesity:
			imgResource = redImage;
			break;
		default:
			imgResource = greenImage;
			break;
		}

		return imgResource;
	}
	
	// Resource indicator with BloodPressure Result with Systole value
	private static int indicatorForBloodPressureResult(int bpResult) {
		int imgResource;
		switch (bpResult) {
		case BloodPressureResultNormal:
			imgResource = greenImage;
			break;
		case BloodPressureResultPrehypertension:
			imgResource = yellowImage;
			break;
		case BloodPressureResultHypertension:
			imgResource = redImage;
			break;
		default:
			imgResource = greenImage;
			break;
		}

		return imgResource;
	}
	
	// Resource indicator with Glucose Result
	private static int indicatorForGlucoseResult(int glucose) {
		int imgResource;
		switch (glucose) {
		case GlucoseResultNormal:
			imgResource = greenImage;
			break;
		case GlucoseResultImpaired:
			imgResource = yellowImage;
			break;
		case GlucoseResultDiabetes:
			imgResource = redImage;
			break;
		default:
			imgResource = greenImage;
			break;
		}

		return imgResource;
	}
	
	// Resource indicator with Cholesterol Result
	private static int indicatorForCholesterolResult(int cholesterolResult) {
		int imgResource;
		switch (cholesterolResult) {
		case CholesterolResultNormal:
			imgResource = greenImage;
			break;
		case CholesterolResultBorderline:
			imgResource = yellowImage;
			break;
		case CholesterolResultHigh:
			imgResource = redImage;
			break;
		default:
			imgResource = greenImage;
			break;
		}

		return imgResource;
	}
	
	// Resource indicator with Temperature Result
	private static int indicatorForTemperatureResult(int tempResult) {
		int imgResource;
		// Low temperature maps to the yellow dot rather than the blue one the BMI and general
		// mappers use for -1.
		switch (tempResult) {
		case TemperatureResultNormal:
			imgResource = greenImage;
			break;
		case TemperatureResultLow:
			imgResource = yellowImage;
			break;
		case TemperatureResultHigh:
			imgResource = redImage;
			break;
		default:
			imgResource = greenImage;
			break;
		}

		return imgResource;
	}		
	
	// Resource indicator with General Result
	public static int indicatorForGeneralResult(int result) {
		int imgResource;
		// Covers the whole result scale: 1 and 2 both give yellow, and 3 or any code not listed,
		// including values below -1, gives red.
		switch (result) {
		case -1:
			imgResource = blueImage;
			break;
		case 0:
			imgResource = greenImage;
			break;
		case 1:
			imgResource = yellowImage;
			break;
		case 2:
			imgResource = yellowImage;
			break;			
		default:
			imgResource = redImage;
			break;
		}

		return imgResource;
	}		
	
	// Resource indicator with BMI value
	public static int indicatorForBmi(float bmi) {
		// Classifies first, then maps the code; the other indicatorFor methods below follow the
		// same two steps.
		return indicatorForBmiResult(compareBmi(bmi));
	}
	
	// Resource indicator with BloodPressure value with Systole value
	public static int indicatorForBloodPressureWithSys(double bpSys) {
		
		return indicatorForBloodPressureResult(compareBloodPressureWithSys(bpSys));
	}	
	
	// Resource indicator with Fasting Glucose Result
	public static int indicatorForFastingGlucose(double fbGlucose){
		return indicatorForGlucoseResult(compareFastingGlucose(fbGlucose));
	}
	
	// Resource indicator with Postprandial Glucose Result
	public static int indicatorForPostprandialGlucose(double ppbGlucose){
		return indicatorForGlucoseResult(comparePostprandialGlucose(ppbGlucose));
	}		
	
	// Resource indicator with Cholesterol Result
	public static int indicatorForCholesterol(double Cholesterol){
		return indicatorForCholesterolResult(compareCholesterol(Cholesterol));
	}
	
	// Resource indicator with Temperature Result
	public static int indicatorForTemperature(double celTemp, User u){
		// Depends on the user's stored temperature point through compareTemperature.
		return indicatorForTemperatureResult(compareTemperature(celTemp, u));
	}		
	
	// Color for BMI result
	public static int colorForBmiResult(int bmiResult) {
		int cResource;
		// Unknown codes fall back to the normal colour, as in the other per-measurement colour
		// mappers.
		switch (bmiResult) {
		case BMIResultThin:
			cResource = lowColor;
			break;
		case BMIResultNormal:
			cResource = normalColor;
			break;
		case BMIResultOverweight:
			cResource = overColor;
			break;
		case BMIResultObesity:
			cResource = highColor;
			break;
		default:
			cResource = normalColor;
			break;
		}

		return cResource;
	}		
	
	// Color for BloodPressure result
	public static int colorForBloodPressureResult(int bpResult) {
		int cResource;
		switch (bpResult) {
		case BloodPressureResultNormal:
			cResource = normalColor;
			break;
		case BloodPressureResultPrehypertension:
			cResource = overColor;
			break;
		case BloodPressureResultHypertension:
			cResource = highColor;
			break;
		default:
			cResource = normalColor;
			break;
		}

		return cResource;
	}		
	
	// Color for Glucose result
	public static int colorForGlucoseResult(int gResult) {
		int cResource;
		switch (gResult) {
		case GlucoseResultNormal:
			cResource = normalColor;
			break;
		case GlucoseResultImpaired:
			cResource = overColor;
			break;
		case GlucoseResultDiabetes:
			cResource = highColor;
			break;
		default:
			cResource = normalColor;
			break;
		}

		return cResource;
	}				
	
	// Color for Cholesterol result
	public static int colorForCholesterolResult(int cResult) {
		int cResource;
		switch (cResult) {
		case CholesterolResultNormal:
			cResource = normalColor;
			break;
		case CholesterolResultBorderline:
			cResource = overColor;
			break;
		case CholesterolResultHigh:
			cResource = highColor;
			break;
		default:
			cResource = normalColor;
			break;
		}

		return cResource;
	}								
	
	// Color for General result
	public static int colorForGeneralResult(int gResult) {
		int cResource;
		// Same split as the general indicator: 1 and 2 share overColor, and 3 or any unlisted code
		// gives highColor.
		switch (gResult) {
		case -1:
			cResource = lowColor;
			break;
		case 0:
			cResource = normalColor;
			break;
		case 1:
			cResource = overColor;
			break;
		case 2:
			cResource = overColor;
			break;			
		default:
			cResource = highColor;
			break;
		}

		return cResource;
	}
	
	// String for BMI result
	public static String stringForBmiResult(int bmiResult) {
		String bmiString;
		// Strings come from Model.applicationContext, which must be set before any stringFor
		// method is called.
		Resources r = Model.applicationContext.getResources();
		// Codes 1 and 2, and any other code above 0 or below -1, all give bmi_over.
		switch (bmiResult) {
		case -1:
			bmiString = r.getString(R.string.bmi_under);
			break;
		case 0:
			bmiString = r.getString(R.string.bmi_normal);
			break;
		default:
			bmiString = r.getString(R.string.bmi_over);
			break;
		}

		return bmiString;
	}
	
	// String for Fat result
	public static String stringForFatResult(int fatResult) {
		String fatString;
		Resources r = Model.applicationContext.getResources();
		// 0 and any unlisted code give fat_normal.
		switch (fatResult) {
		case -1:
			fatString = r.getString(R.string.fat_under);
			break;
		case 1:
			fatString = r.getString(R.string.fat_over_1);
			break;
		case 2:
			fatString = r.getString(R.string.fat_over_2);
			break;
		case 3:
			fatString = r.getString(R.string.fat_over_3);
			break;
		default:
			fatString = r.getString(R.string.fat_normal);
			break;
		}

		return fatString;
	}	
	
	// String for Visceral result
	public static String stringForVisceralResult(int visceralResult) {
		String visceralString;
		Resources r = Model.applicationContext.getResources();
		// Codes 0 and -1 and any unlisted value give visceral_normal.
		switch (visceralResult) {
		case 1:
			visceralString = r.getString(R.string.visceral_over_1);
			break;
		case 2:
			visceralString = r.getString(R.string.visceral_over_2);
			break;
		case 3:
			visceralString = r.getString(R.string.visceral_over_3);
			break;
		default:
			visceralString = r.getString(R.string.visceral_normal);
			break;
		}

		return visceralString;
	}		
	
	// String for General result
	public static String stringForGeneralResult(int result) {
		String generalString;
		Resources r = Model.applicationContext.getResources();
		// Only -1 and 1 have their own text; 0, 2, 3 and anything else give general_normal.
		switch (result) {
		case -1:
			generalString = r.getString(R.string.general_under);
			break;
		case 1:
			generalString = r.getString(R.string.general_over_1);
			break;
		default:
			generalString = r.getString(R.string.general_normal);
			break;
		}

		return generalString;
	}
	
	// Launch HealthStandard Display
	public static void showHealthStandard(Activity activity, int type){
		 Intent intent = new Intent(activity,HealthStandardActivity.class);
		 // Sends the int under the extra key type; the other overload sends a title under anchor
		 // instead, so the screen gets only one of the two keys from these methods.
		 intent.putExtra("type", type);
		 activity.startActivity(intent);				
	}
	// Launch HealthStandard Display
	public static void showHealthStandard(Activity activity, String title){
		 Intent intent = new Intent(activity,HealthStandardActivity.class);
		 intent.putExtra("anchor", title);
		 activity.startActivity(intent);				
	}	

}
