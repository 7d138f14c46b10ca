/*
 * Builds a chart bitmap with one or more series for the current user. It describes each series to
 * SamicoChartBitmapGenerator and passes the finished bitmap to a callback. generateBitmap picks a
 * series count and up to two unit strings from the chart type. It then creates one prepare-method
 * object per series index, and each object answers unit, data, color, title, point-style and
 * Y-axis-limit queries from the captured type and index. For the multi-series types that share a
 * scale, the first such series computes the Y range and stores it in the static tempYMax/tempYMin,
 * and later series of the same call read it back, so the loop must run in ascending index order. A
 * second callback object supplies the X range, sets per-series visibility and alignment in
 * postResume, and relays the bitmap.
 */
package hk.teldato.samico.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.ViewGroup;

import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.fragment.chart.SamicoChart;
import hk.teldato.samico.model.Model;
import hk.teldato.samico.model.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.chart.PointStyle;

public class SamicoChartBitmapGeneratorLazy {
	
	/**
	 * Y-axis maximum and minimum computed by the range-setting series in generateBitmap and copied
	 * by the later series of the same call. Being static, they are shared by every call into this
	 * class.
	 */
	private static double tempYMax;
	private static double tempYMin;
	
	/**
	 * Series colors. Several share a value: BMI and fat are both (255, 9, 125), systolic matches
	 * muscle, diastolic matches water and pulse matches bone.
	 */
	private static final int COLOR_WEIGHT = Color.rgb(222, 73, 0);
	private static final int COLOR_BMI = Color.rgb(255, 9, 125);
	private static final int COLOR_BONE = Color.rgb(99, 96, 210);
	private static final int COLOR_FAT =  Color.rgb(255, 9, 125);
	private static final int COLOR_MUSCLE =  Color.rgb(13, 154, 159); 
	private static final int COLOR_WATER =  Color.rgb(107, 55, 13); 
	private static final int COLOR_SYS = Color.rgb(13, 154, 159);
	private static final int COLOR_DIA = Color.rgb(107, 55, 13);
	private static final int COLOR_PULSE = Color.rgb(99, 96, 210);
	private static final int COLOR_GLUCOSE = Color.rgb(237, 31, 255);
	private static final int COLOR_FASTING = Color.rgb(168, 87, 92);
	private static final int COLOR_POST = Color.rgb(111, 93, 23);
	private static final int COLOR_CHOLESTEROL = Color.rgb(74, 140, 85);
	private static final int COLOR_TEMPERATURE = Color.rgb(13, 118, 210);
	protected static final int COLOR_BPM = Color.rgb(187, 39, 207);
	protected static final int COLOR_SPO2 = Color.rgb(247, 170, 15);
	protected static final int COLOR_PI = Color.rgb(42, 176, 21);

	
	/**
	 * This class invokes it only from the generator's onComplete.
	 */
	public interface LazyGeneratorCallback {
		void onComplete(Bitmap bitmap);
	}
	
	/**
	 * Chart type codes accepted by generateBitmap. Each one picks a series count in the first
	 * switch there, from 1 (cholesterol, glucose, temperature) to 5 (weight detail).
	 */
	public class BitmapType {
		public static final int WEIGHT = 0, WEIGHT_DETAIL = 1, BLOOD_PRESSURE = 2, CHOLESTROL = 3, 
				GLUCOSE = 4, GLUCOSE_DETAIL = 5, TEMPERATURE = 6, OXIMETER = 7;
	}
	
	/**
	 * fromTime and toTime reach only setXAxisRange. The series fetch their records without them.
	 */
	public static void generateBitmap(Context context, ViewGroup base, final int type, final Date fromTime, 
			final Date toTime, final LazyGeneratorCallback callback){
		// A type outside BitmapType leaves chartnum at 0 and both units empty, so no series is
		// built and the generator receives an empty list.
		int chartnum = 0;
		String tempUnit1 = new String();
		String tempUnit2 = new String();
		switch(type){
			case BitmapType.WEIGHT:
				chartnum = 2;
				tempUnit1 = "Weight";
				tempUnit2 = "BMI";
				break;
				
			case BitmapType.WEIGHT_DETAIL:
				// Only indices 0 and 1 ever read a unit. So the mass unit goes to the weight
				// series, "%" goes to bone, and the fat, muscle and water series get an empty
				// unit.
				chartnum = 5;
				tempUnit1 = Utils.massUnitString();
				tempUnit2 = "%";
				break;
				
			case BitmapType.BLOOD_PRESSURE:
				chartnum = 3;
				tempUnit1 = "";
				tempUnit2 = "";
				break;
				
			case BitmapType.OXIMETER:
				chartnum = 3;
				tempUnit1 = "";
				tempUnit2 = "";
				break;
				
			case BitmapType.CHOLESTROL:
				chartnum = 1;
				tempUnit1 = Utils.concentrationUnitString();
				tempUnit2 = "";
				break;
				
			case BitmapType.GLUCOSE:
				chartnum = 1;
				tempUnit1 = Utils.concentrationUnitString();
				tempUnit2 = "";
				break;
				
			case BitmapType.GLUCOSE_DETAIL:
				chartnum = 2;
				tempUnit1 = Utils.concentrationUnitString();
				tempUnit2 = "";
				break;
				
			case BitmapType.TEMPERATURE:
				chartnum = 1;
				tempUnit1 = Utils.temperatureUnitString();
				tempUnit2 = "";
				break;
		}
		
		// Final copies so the anonymous classes below can capture them; the temp variables are
		// reassigned in the switch and cannot be captured as they are.
		final String unit1 = tempUnit1;
		final String unit2 = tempUnit2;
		
		// Series descriptors in index order; each object's position in this list matches the index
		// it captured.
		ArrayList<SamicoChartBitmapGenerator.SamicoChartPrepareMethod> method = new ArrayList<SamicoChartBitmapGenerator.SamicoChartPrepareMethod>();
		
		for(int i=0; i<chartnum; i++){
			// Captured copy of the loop counter; every callback below switches on it to pick its
			// series.
			final int index = i;
			
			//allocate yAxisLimit
			Double[] tempYAxisLimit = new Double[]{-1.0, -1.0};
			
			// Fetched once per series and captured, so setDateAndValueForChart queries this same
			// user whenever it is called.
			final User user = Model.getInstance().getCurrentUser();
			// Every series starts from {-1.0, -1.0}. Single-series types, WEIGHT and the first
			// weight-detail series keep that default. The range series of the other multi-series
			// types overwrite both entries with the observed max and min, or keep the default when
			// the record list is empty.
			switch(type){
				case BitmapType.WEIGHT:
					tempYAxisLimit[0] = -1.0;
					break;
					
				case BitmapType.WEIGHT_DETAIL:
					// Weight detail: index 0 (weight) keeps the default. Index 1 computes one
					// range over bone, fat, muscle and water, and indices 2 to 4 reuse it so those
					// four series share one scale.
					switch(i){
						case 0:
							tempYAxisLimit[0] = -1.0;
							break;
						
						case 1:
						{
							String bodyType = "weight_type = 1";
							ArrayList<Integer> weightType = new ArrayList<Integer>();
							weightType.add(0);
							List<DataPoint> alldp = user.getAllDataPoints(weightType, bodyType, null, null, true, -1, -1);
							
							int sum = alldp.size();
							
							for(int j=0; j<sum; j++){
								DataPoint thisdp = alldp.get(j);
								double value = thisdp.getBone();
								double value2 = thisdp.getFat();
								double value3 = thisdp.getMuscle();
								double value4 = thisdp.getWater();
								
								// The first record seeds both bounds from bone alone, and the
								// max/min calls that follow still fold in the other three.
								// Example: bone 3, fat 20, muscle 40, water 55 gives max 55 and
								// min 3.
								if(j==0){
									tempYAxisLimit[0] = tempYAxisLimit[1] = value;
								}
								tempYAxisLimit[0] = Math.max(tempYAxisLimit[0], value);
								tempYAxisLimit[0] = Math.max(tempYAxisLimit[0], value2);
								tempYAxisLimit[0] = Math.max(tempYAxisLimit[0], value3);
								tempYAxisLimit[0] = Math.max(tempYAxisLimit[0], value4);
								
								tempYAxisLimit[1] = Math.min(tempYAxisLimit[1], value);
								tempYAxisLimit[1] = Math.min(tempYAxisLimit[1], value2);
								tempYAxisLimit[1] = Math.min(tempYAxisLimit[1], value3);
								tempYAxisLimit[1] = Math.min(tempYAxisLimit[1], value4);
							}
							// Saved for indices 2 to 4 of this same call, which run next in the
							// loop.
							tempYMax = tempYAxisLimit[0];
							tempYMin = tempYAxisLimit[1];
						}
						break;
						
						case 2:
						case 3:
						case 4:
							// These hold this call's range only because index 1 ran earlier in the
							// same loop; otherwise they would hold whatever the last call stored.
							tempYAxisLimit[0] = tempYMax;
							tempYAxisLimit[1] = tempYMin;
							break;
					}
					break;
					
				case BitmapType.BLOOD_PRESSURE:
				{
					// Blood pressure: index 0 spans systolic, diastolic and pulse together, and
					// indices 1 and 2 copy that range. Example: readings (120, 80, 65) and (135,
					// 88, 72) give max 135 and min 65.
					switch(i){
						case 0:
						{
							List<DataPoint> alldp = user.getAllDataPoints(1);
							int sum = alldp.size();
							
							for(int j=0; j<sum; j++){
								DataPoint thisdp = alldp.get(j);
								double value = thisdp.getSys();
								double value2 = thisdp.getDia();
								double value3 = thisdp.getPulse();
								
								if(j==0){
									tempYAxisLimit[0] = tempYAxisLimit[1] = value;
								}
								tempYAxisLimit[0] = Math.max(tempYAxisLimit[0], value);
								tempYAxisLimit[0] = Math.max(tempYAxisLimit[0], value2);
								tempYAxisLimit[0] = Math.max(tempYAxisLimit[0], value3);
								
								tempYAxisLimit[1] = Math.min(tempYAxisLimit[1], value);
								tempYAxisLimit[1] = Math.min(tempYAxisLimit[1], value2);
								tempYAxisLimit[1] = Math.min(tempYAxisLimit[1], value3);
							}
							tempYMax = tempYAxisLimit[0];
							tempYMin = tempYAxisLimit[1];
						}
						break;
						
						case 1:
						case 2:
							tempYAxisLimit[0] = tempYMax;
							tempYAxisLimit[1] = tempYMin;
							break;
					}
					break;
				}
					
				case BitmapType.OXIMETER:
				{
					// Oximeter follows the same pattern over the averaged pulse rate, SpO2 and PI
					// values of record type 5.
					switch(i){
						case 0:
						{
							List<DataPoint> alldp = user.getAllDataPoints(5);
							int sum = alldp.size();
							
							for(int j=0; j<sum; j++){
								DataPoint thisdp = alldp.get(j);
								double value = thisdp.getBpmAvg();
								double value2 = thisdp.getSpo2Avg();
								double value3 = thisdp.getPiAvg();
								
								if(j==0){
									tempYAxisLimit[0] = tempYAxisLimit[1] = value;
								}
								tempYAxisLimit[0] = Math.max(tempYAxisLimit[0], value);
								tempYAxisLimit[0] = Math.max(tempYAxisLimit[0], value2);
								tempYAxisLimit[0] = Math.max(tempYAxisLimit[0], value3);
								
								tempYAxisLimit[1] = Math.min(tempYAxisLimit[1], value);
								tempYAxisLimit[1] = Math.min(tempYAxisLimit[1], value2);
								tempYAxisLimit[1] = Math.min(tempYAxisLimit[1], value3);
							}
							tempYMax = tempYAxisLimit[0];
							tempYMin = tempYAxisLimit[1];
						}
						break;
						
						case 1:
						case 2:
							tempYAxisLimit[0] = tempYMax;
							tempYAxisLimit[1] = tempYMin;
							break;
					}
					break;
				}
					
				case BitmapType.CHOLESTROL:
					tempYAxisLimit[0] = -1.0;
					break;
					
				case BitmapType.GLUCOSE:
					tempYAxisLimit[0] = -1.0;
					break;
					
				case BitmapType.GLUCOSE_DETAIL:
				{
					switch(i){
						case 0:
						{
							// Glucose detail: the range covers every type-2 record after unit
							// conversion, fasting and postprandial alike, so both series get the
							// same scale.
							List<DataPoint> alldp = user.getAllDataPoints(2);
							int sum = alldp.size();
							
							for(int j=0; j<sum; j++){
								DataPoint thisdp = alldp.get(j);
								double value = Utils.convertedGlucose(thisdp.getGlucose());
								
								if(j==0){
									tempYAxisLimit[0] = tempYAxisLimit[1] = value;
								}
								tempYAxisLimit[0] = Math.max(tempYAxisLimit[0], value);
								
								tempYAxisLimit[1] = Math.min(tempYAxisLimit[1], value);
							}
							tempYMax = tempYAxisLimit[0];
							tempYMin = tempYAxisLimit[1];
						}
						break;
						
						case 1:
							tempYAxisLimit[0] = tempYMax;
							tempYAxisLimit[1] = tempYMin;
						break;
					}
					break;
				}
					
				case BitmapType.TEMPERATURE:
					tempYAxisLimit[0] = -1.0;
					break;
			}
			
			// Final alias captured by setYAxisLimit; each series gets its own array.
			final Double[] yAxisLimit = tempYAxisLimit;
			
			method.add(new SamicoChartBitmapGenerator.SamicoChartPrepareMethod(){

				@Override
				public String setUnitForChart() {
					// Only the first two series receive a unit; index 2 and above return an empty
					// string.
					String unit = new String();
					switch(index){
						case 0:
							unit = unit1;
							break;
							
						case 1:
							unit = unit2;
							break;
					}
					return unit;
				}

				@Override
				public void setDateAndValueForChart(ArrayList<Double> date,
						ArrayList<Double> value) {
					// alldp stays null only for a type outside BitmapType, and such a type never
					// builds a series.
					List<DataPoint> alldp = null;
					// record types: 0 weight, 1 blood pressure, 2 glucose, 3 cholesterol, 4 temperature, 5 oximeter
					switch(type){
						case BitmapType.WEIGHT:
							alldp = user.getAllDataPoints(0);
							break;
							
						case BitmapType.WEIGHT_DETAIL:
							String bodyType = "weight_type = 1";
							ArrayList<Integer> weightType = new ArrayList<Integer>();
							weightType.add(0);
							alldp = user.getAllDataPoints(weightType, bodyType, null, null, true, -1, -1);
							break;
							
						case BitmapType.BLOOD_PRESSURE:
							alldp = user.getAllDataPoints(1);
							break;
							
						case BitmapType.CHOLESTROL:
							alldp = user.getAllDataPoints(3);
							break;
							
						case BitmapType.GLUCOSE:
							alldp = user.getAllDataPoints(2);
							break;
							
						case BitmapType.GLUCOSE_DETAIL:
							alldp = user.getAllDataPoints(2);
							break;
							
						case BitmapType.TEMPERATURE:
							alldp = user.getAllDataPoints(4);
							break;
							
						case BitmapType.OXIMETER:
							alldp = user.getAllDataPoints(5);
							break;
					}
				
					int sum = alldp.size();
					for(int j=0; j<sum; j++){
						DataPoint thisdp = alldp.get(j);
						// Dates go in as epoch milliseconds widened to double, to fit the Double
						// lists the generator supplies.
						double d = thisdp.getDateCreate().getTime();
						double v = 0.;
						
						switch(type){
							
							case BitmapType.WEIGHT:
							{
								date.add(d);
								// Index 0 is mass converted through Utils.convertedMass; index 1
								// is BMI as stored.
								switch(index){
									case 0:
										v = Utils.convertedMass(thisdp.getWeight());
										break;
										
									case 1:
										v = thisdp.getBmi();
										break;
								}
								break;
								}
								
							case BitmapType.WEIGHT_DETAIL:
							{
								date.add(d);
								switch(index){
									case 0:
										v = Utils.convertedMass(thisdp.getWeight());
										break;
										
									case 1:
										v = thisdp.getBone();
										break;
										
									case 2:
										v = thisdp.getFat();
										break;
										
									case 3:
										v = thisdp.getMuscle();
										break;
										
									case 4:
										v = thisdp.getWater();
										break;
								}
								break;
								}
								
								
							case BitmapType.BLOOD_PRESSURE:
							{
								date.add(d);
								switch(index){
									case 0:
										v = thisdp.getSys();
										break;
										
									case 1:
										v = thisdp.getDia();
										break;
										
									case 2:
										v = thisdp.getPulse();
										break;
								}
								break;
								}
								
								
							// Single-series types take one converted value per record, so index is
							// not consulted here.
							case BitmapType.CHOLESTROL:
							{
								date.add(d);
								v = Utils.convertedCholesterol(thisdp.getCholesterol());
								
								break;
								}
							case BitmapType.GLUCOSE:
							{
								date.add(d);
								v = Utils.convertedGlucose(thisdp.getGlucose());
								
								break;
								}
								
							// Glucose detail splits one record list into two series by glucose
							// type. A record goes only to the series whose type it matches, with
							// its date added alongside, so each series keeps its date and value
							// lists the same length. A record that does not match sets v to -1 and
							// adds no date.
							case BitmapType.GLUCOSE_DETAIL:
							{
								double glu = Utils.convertedGlucose(thisdp.getGlucose());
								
								switch(index){
									case 0:
										// fasting readings
										if(thisdp.getGlucoseType() == 1){
											date.add(d);
											v = glu;
										}
										else {
											v = -1.0;
										}
										break;
										
									case 1:
										// postprandial readings
										if(thisdp.getGlucoseType() == 2){
											date.add(d);
											v = glu;
										}
										else {
											v = -1.0;
										}
										break;
								}
								break;
								}
								
							case BitmapType.TEMPERATURE:
							{
								date.add(d);
								v = Utils.convertedTemperature(thisdp.getTemperature());
								
								break;
								}
								
							case BitmapType.OXIMETER:
							{
								date.add(d);
								switch(index){
									case 0:
										v = thisdp.getBpmAvg();
										break;
										
									case 1:
										v = thisdp.getSpo2Avg();
										break;
										
									case 2:
										v = thisdp.getPiAvg();
										break;
								}	
								break;
								
								}
							}
						
						// -1 is the skip marker set by the glucose-detail branch for records that
						// do not match, whose date was not added either.
						if(v != -1){
							value.add(v);
						}
						
					}
				}

				@Override
				public int setColorForChart() {
					// An unmatched type or index returns 0.
					int color = 0;
					
					switch(type){
						case BitmapType.WEIGHT:
							switch(index){
								case 0:
									color = COLOR_WEIGHT;
									break;
									
								case 1:
									color = COLOR_BMI;
									break;
							}
							break;
							
						case BitmapType.WEIGHT_DETAIL:
							switch(index){
								case 0:
									color = COLOR_WEIGHT;
									break;
									
								case 1:
									color = COLOR_BONE;
									break;
									
								case 2:	
									color = COLOR_FAT;
									break;
									
								case 3:
									color = COLOR_MUSCLE;
									break;
									
								case 4:
									color = COLOR_WATER;
									break;
							}
							break;
							
						case BitmapType.BLOOD_PRESSURE:
							switch(index){
								case 0:
									color = COLOR_SYS;
									break;
									
								case 1:
									color = COLOR_DIA;
									break;
									
								case 2:
									color = COLOR_PULSE;
									break;
							}
							break;
							
						case BitmapType.CHOLESTROL:
							color = COLOR_CHOLESTEROL;
							break;
							
						case BitmapType.GLUCOSE:
							color = COLOR_GLUCOSE;
							break;
							
						case BitmapType.GLUCOSE_DETAIL:
							switch(index){
								case 0:
									color = COLOR_FASTING;
									break;
									
								case 1:
									color = COLOR_POST;
									break;
							}
							break;	
							
						case BitmapType.TEMPERATURE:
							color = COLOR_TEMPERATURE;
							break;	
							
						case BitmapType.OXIMETER:
							switch(index){
								case 0:
									color = COLOR_BPM;
									break;
									
								case 1:
									color = COLOR_SPO2;
									break;
									
								case 2:
									color = COLOR_PI;
									break;
							}
							break;
					}
							
					return color;
				}

				@Override
				public String setTitleForChart() {
					// WEIGHT has no case here, so both weight series get an empty title.
					String title = new String();
					
					switch(type){	
						case BitmapType.WEIGHT_DETAIL:
							switch(index){
								case 0:
									title = "Weight";
									break;
									
								case 1:
									title = "Bone";
									break;
									
								case 2:	
									title = "Fat";
									break;
									
								case 3:
									title = "Muscle";
									break;
									
								case 4:
									title = "Water";
									break;
							}
							break;
							
						case BitmapType.BLOOD_PRESSURE:
							switch(index){
								case 0:
									title = "SYS";
									break;
									
								case 1:
									title = "DIA";
									break;
									
								case 2:
									title = "Pulse";
									break;
							}
							break;
							
						case BitmapType.CHOLESTROL:
							title = "Cholestrol";
							break;
							
						case BitmapType.GLUCOSE:
							title = "Glucose";
							break;
							
						case BitmapType.GLUCOSE_DETAIL:
							switch(index){
								case 0:
									title = "Fasting";
									break;
									
								case 1:
									title = "Postprandial";
									break;
							}
							break;	
							
						case BitmapType.TEMPERATURE:
							title = "Temperature";
							break;	
							
						case BitmapType.OXIMETER:
							switch(index){
								case 0:
									title = "PR BPM";
									break;
									
								case 1:
									title = "SPO2";
									break;
									
								case 2:
									title = "PI";
									break;
							}
							break;
					}

					return title;
				}

				@Override
				public PointStyle setPointStyle() {
					// Styles go by index alone, except that WEIGHT forces POINT on both its
					// series; an index above 4 would return null.
					PointStyle style = null;
					switch(index){
						case 0:
							style = PointStyle.TRIANGLE;
							break;
							
						case 1:
							style = PointStyle.DIAMOND;
							break;
							
						case 2:
							style = PointStyle.CIRCLE;
							break;
							
						case 3:
							style = PointStyle.SQUARE;
							break;
						
						case 4:
							style = PointStyle.POINT;
							break;
					}
					
					if(type == BitmapType.WEIGHT)
						style = PointStyle.POINT;
					
					return style;
				}

				@Override
				public Double[] setYAxisLimit() {
					// Returns the array built in the loop for this series, not a copy.
					return yAxisLimit;
				}
				
			});
					
		}
		// Final copy for postResume, which loops over every series.
		final int cnum = chartnum;
		
		try {
			SamicoChartBitmapGenerator.generateBitmap(context, base, chartnum, method, new SamicoChartBitmapGenerator.SamicoChartMethod(){
				
				@Override
				public Date[] setXAxisRange() {
					return new Date[]{
							fromTime, toTime
					};
				}

				@Override
				public void postResume(SamicoChart chart) {

					// Each series is first forced invisible, then made visible again with its
					// alignment and axis flag. Series 0 aligns left with an axis. Series 1 aligns
					// right with an axis, except left for glucose detail and blood pressure.
					// Series 2 to 4 align right without an axis.
					for(int i=0; i<cnum; i++){
						
						chart.setChartInvisibleForce(i);
						
						Paint.Align align = Paint.Align.LEFT;
						boolean showAxis = true;
						
						switch(i){
							case 0:
								align = Paint.Align.LEFT;
								showAxis = true;
								break;
								
							case 1:
								align = Paint.Align.RIGHT;
								if(type == BitmapType.GLUCOSE_DETAIL || type == BitmapType.BLOOD_PRESSURE){
									align = Paint.Align.LEFT;
								}
								showAxis = true;
								break;
								
							case 2:
							case 3:
							case 4:
								align = Paint.Align.RIGHT;
								showAxis = false;
								break;
						}
						chart.setChartVisibleForce(i, align, showAxis);
					}
					// Called once, after all series have been set.
					chart.updateTimeLabel();
					
				}	
				
				@Override
				public void onComplete(Bitmap bitmap) {
					callback.onComplete(bitmap);
				}	
				
			});
		} catch (Exception e) {
			// Failures are printed and swallowed, and this method then does not invoke callback
			// itself.
			e.printStackTrace();
		}
	}
}
